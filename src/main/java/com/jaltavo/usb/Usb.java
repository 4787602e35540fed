package com.jaltavo.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;

/**
 * Watches for USB devices being attached and tells the UsbController through its mHandler:
 * arg1 33 for the supported device, so the controller resets and opens it again, 34 for any other.
 */
public class Usb {
	Context mContext;
	UsbController mUsbController;

	public Usb(Context context, UsbController usbController){
		mContext = context;
		mUsbController = usbController;
	}

	private final BroadcastReceiver mAttachReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			Message msg = Message.obtain();
			// A null device extra counts as any other device and sends 34. Only vendor 0x1483 with
			// product 0x5751 sends 33.
			if (device != null && (device.getVendorId() == 0x1483) && (device.getProductId() == 0x5751)) {
				msg.arg1 = 33;
			} else {
				msg.arg1 = 34;
			}
			mUsbController.mHandler.sendMessage(msg);
		}
	};

	public void registerReceiver(){
		// The receiver listens only for attach broadcasts, so a device plugged in before this call
		// is never reported.
		mContext.registerReceiver(mAttachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
	}
}
