/*
 * Receives UsbController's result for each attempt to open the device.
 */
package com.jaltavo.usb;

public interface DeviceStateChangeListener {
	void onDeviceOpenSuccess(UsbRes res);
	void onDeviceOpenFail(UsbRes res);
}
