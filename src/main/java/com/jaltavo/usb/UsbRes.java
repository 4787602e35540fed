/*
 * Carries an outcome: resultCode set to RESULT_OK or RESULT_FAIL, plus a message in msgStr.
 */
package com.jaltavo.usb;

public class UsbRes {
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAIL = 1;
	public int resultCode;
	public String msgStr;
	public static final String RESULT_DESC_DEVICE_FOUND = "已找到设备.";
	public static final String RESULT_DESC_DEVICE_NOT_FOUND = "未找到设备.";

}
