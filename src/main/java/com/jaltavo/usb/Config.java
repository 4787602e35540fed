/*
 * Endpoint selectors for bulk transfers; IN values carry the 0x80 direction bit.
 */
package com.jaltavo.usb;

public class Config {
	public static final int EP1_OUT = 1;
	public static final int EP1_IN = 0x81;
	public static final int EP2_OUT = 2;
	public static final int EP2_IN = 0x82;
}
