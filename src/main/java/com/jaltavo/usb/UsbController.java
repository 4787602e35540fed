/*
 * Finds a USB device with a fixed vendor and product ID through Android's UsbManager, then sends
 * fixed six-byte open and close commands for two modules over its bulk endpoints. open() only asks
 * for permission; the connection is built later in mReceiver when the permission broadcast
 * arrives, and the outcome goes to the DeviceStateChangeListener. Until then mUsbDevice stays null
 * and sendCmd() returns null, so every module command reports failure. Each command is written to
 * endpoint 1 OUT, and the first five bytes of a 64-byte reply from 0x81 are checked. close()
 * releases the connection and state so open() can start over.
 */
package com.jaltavo.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class UsbController {
	Context mContext;
	Usb usbstates;

	/**
	 * The Usb object is built with this controller and its registerReceiver() is called here.
	 * mUsbReceiver is registered only for the permission action; the receiver that sets up the
	 * device, mReceiver, is registered later by open().
	 */
	public UsbController(Activity context, DeviceStateChangeListener deviceStateChangeListener){
		mContext = context;
		this.deviceStateChangeListener = deviceStateChangeListener;

		// Created with the no-argument Handler constructor, so handleMessage() runs on the thread
		// that builds this controller, and that thread needs a Looper.
		mHandler=new UsbHandler();
		usbstates = new Usb(context,this);
		usbstates.registerReceiver();

		mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		context.registerReceiver(mUsbReceiver, filter);
	}

	public UsbRes openZhiwen(){
		String startDesc = "";
		String sendCmdOkDesc = null;
		UsbRes res = new UsbRes();
		try {
			// Byte 3 keeps its default zero, while the matching close command sets it to 0x01.
			byte[] openCell = new byte[6];
			openCell[0] = 0x0a;
			openCell[1] = 0x15;
			openCell[2] = 0x01;
			openCell[4] = 0x20;
			openCell[5] = 0x0b;
			byte[] bRbuf = sendCmd(openCell, startDesc, sendCmdOkDesc);
			// A null reply (no device) fails, as does a reply whose first five bytes differ from
			// 0x0b 0x00 0x00 0x0b 0x0a; a read that returned nothing leaves the zero-filled
			// buffer, which fails at byte 0.
			if (bRbuf != null && bRbuf[0] == 0x0b && bRbuf[1] == 0x00
					&& bRbuf[2] == 0x00 && bRbuf[3] == 0x0b && bRbuf[4] == 0x0a) {
				res.resultCode = UsbRes.RESULT_OK;
				res.msgStr = "指纹打开成功.";
			} else {
				res.resultCode = UsbRes.RESULT_FAIL;
				res.msgStr = "指纹打开失败.";
			}
		}catch (Exception ex){
			res.resultCode = UsbRes.RESULT_FAIL;
			res.msgStr = "设备需要复位";
		}
		return res;
	}

	public UsbRes closeZhiwen(){
		String startDesc = "";
		String sendCmdOkDesc = null;
		UsbRes res = new UsbRes();
		byte[] closeCell = { 0x0a, 0x15, 0x01, 0x01, 0x21, 0x0b };

		// Unlike the open commands, there is no try block here, so exceptions from the transfer
		// reach the caller.
		byte[] bRbuf = sendCmd(closeCell, startDesc, sendCmdOkDesc);
		if (bRbuf != null && bRbuf[0] == 0x0b && bRbuf[1] == 0x00
				&& bRbuf[2] == 0x00 && bRbuf[3] == 0x0b && bRbuf[4] == 0x0a) {
			res.resultCode = UsbRes.RESULT_OK;
			res.msgStr = "指纹关闭成功.";
		} else {
			res.resultCode = UsbRes.RESULT_FAIL;
			res.msgStr = "指纹关闭失败.";
		}
		return res;
	}

	public UsbRes openIDCard(){
		String startDesc = "";
		String sendCmdOkDesc = null;
		UsbRes res = new UsbRes();
		try {
			// Same layout as the other open command, with 0x13 and 0x1e in place of 0x15 and 0x20;
			// byte 3 stays zero.
			byte[] openCell = new byte[6];
			openCell[0] = 0x0a;
			openCell[1] = 0x13;
			openCell[2] = 0x01;
			openCell[4] = 0x1e;
			openCell[5] = 0x0b;
			byte[] bRbuf = sendCmd(openCell, startDesc, sendCmdOkDesc);
			if (bRbuf != null && bRbuf[0] == 0x0b && bRbuf[1] == 0x00
					&& bRbuf[2] == 0x00 && bRbuf[3] == 0x0b && bRbuf[4] == 0x0a) {
				res.resultCode = UsbRes.RESULT_OK;
				res.msgStr = "身份证打开成功.";
			} else {
				res.resultCode = UsbRes.RESULT_FAIL;
				res.msgStr = "身份证打开失败.";
			}
		}catch (Exception ex){
			res.resultCode = UsbRes.RESULT_FAIL;
			// Here the exception's message is appended to the reset text.
			res.msgStr = "设备需要复位"+ex.getMessage();
		}
		return res;
	}

	public UsbRes closeIDCard(){
		String startDesc = "";
		String sendCmdOkDesc = "已发送关闭身份证模块供电指令";
		UsbRes res = new UsbRes();
		byte[] closeCell = { 0x0a, 0x13, 0x01, 0x01, 0x1f, 0x0b };
		byte[] bRbuf = sendCmd(closeCell, startDesc, sendCmdOkDesc);
		if (bRbuf != null && bRbuf[0] == 0x0b && bRbuf[1] == 0x00
				&& bRbuf[2] == 0x00 && bRbuf[3] == 0x0b && bRbuf[4] == 0x0a) {
			res.resultCode = UsbRes.RESULT_OK;
			res.msgStr = "身份证关闭成功.";
		} else {
			res.resultCode = UsbRes.RESULT_FAIL;
			res.msgStr = "身份证关闭失败.";
		}
		return res;
	}

	/**
	 * Returns null when no device has been accepted. Otherwise it writes sendbuf to endpoint 1
	 * OUT, reads up to 64 bytes from 0x81 with a one-second timeout each way, and returns the
	 * buffer whatever the read count was.
	 */
	private byte[] sendCmd(byte[] sendbuf, String startDesc, String sendCmdOkDesc){
		if(mUsbDevice==null){
			return null;
		}

		USBWriteData(Config.EP1_OUT, sendbuf, sendbuf.length, 1000);
		byte[] readData = new byte[64];
		USBReadData(Config.EP1_IN, readData, 64, 1000);
		return readData;
	}

	/**
	 * open() only requests permission, so after a reset the device is usable again only once
	 * mReceiver handles the new grant.
	 */
	public void resetUsb(){
		close();
		open();
	}

	private static final String ACTION_USB_PERMISSION = "com.jaltavo.usb.USB_PERMISSION";
	UsbManager mUsbManager;
	/**
	 * Non-null once mReceiver has accepted a permission grant; sendCmd() returns null while it is
	 * null, and mReceiver takes no further device while it is set.
	 */
	UsbDevice mUsbDevice;
	PendingIntent pendingIntent;
	private UsbInterface mUsbInterface;
	/**
	 * Two slots per direction, filled in endpoint order from interface 0 and cleared by close();
	 * setup fails unless all four are found.
	 */
	private UsbEndpoint[] BulkInEndpoint = new UsbEndpoint[2];
	private UsbEndpoint[] BulkOutEndpoint = new UsbEndpoint[2];
	private UsbDeviceConnection connection;
	private DeviceStateChangeListener deviceStateChangeListener = null;

	public UsbHandler mHandler;

	public class UsbHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 33: reset request, 34: device attached
			if(msg.arg1==33){
				// Runs close() then open() on the handler's thread.
				resetUsb();
				Log.d("UsbController", "USB 已连接.");
			}else if(msg.arg1==34){
				Log.d("UsbController", "USB 已连接.");
			}
		}
	}

	/**
	 * Only logs the permission result; mReceiver does the device setup and also gets this action
	 * once open() registers it.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						System.out.println("Authorization");
					}
					else
					{
						System.out.println("不给权限");
					}
				}

			}
		}
	};

	/**
	 * Keeps registerReceiver and unregisterReceiver paired, since unregistering a receiver that is
	 * not registered throws IllegalArgumentException.
	 */
	private boolean mReceiverRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ATTACHED and DETACHED broadcasts also reach this receiver but fall through, since
			// only the permission action is handled.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// Only the first granted device is taken; later grants are ignored until
						// close() or a failed setup clears mUsbDevice.
						if (device != null && mUsbDevice == null) {
							mUsbDevice = device;
							int count = mUsbDevice.getInterfaceCount();
							if (count > 0) {
								mUsbInterface = mUsbDevice.getInterface(0);

								// bulk_out and bulk_in count the endpoints found so far, so the
								// first bulk endpoint in each direction lands in slot 0 and the
								// next in slot 1.
								int tEndpointCnt = 0;
								int bulk_in = 0;
								int bulk_out = 0;
								// sort the bulk endpoints of the first interface by direction
								for (tEndpointCnt = 0; tEndpointCnt < mUsbInterface.getEndpointCount(); tEndpointCnt++){
									UsbEndpoint ep = mUsbInterface.getEndpoint(tEndpointCnt);
									if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
										if (ep.getDirection()== UsbConstants.USB_DIR_OUT)
										{
											BulkOutEndpoint[bulk_out++] = ep;
										}
										else
										{
											BulkInEndpoint[bulk_in++] = ep;
										}

									}
								}

								// Needs two bulk endpoints in each direction; otherwise mUsbDevice
								// is cleared so a later grant can try again.
								if (BulkOutEndpoint[0] == null || BulkInEndpoint[0] == null||BulkOutEndpoint[1] == null || BulkInEndpoint[1] == null)
								{
									UsbRes res = new UsbRes();
									res.msgStr = "获取数据端口失败" ;
									res.resultCode = UsbRes.RESULT_FAIL;
									if (deviceStateChangeListener != null) {
										deviceStateChangeListener.onDeviceOpenFail(res);
									}
									mUsbDevice = null;
									return;
								}
							}

							UsbDeviceConnection conn = mUsbManager.openDevice(mUsbDevice);

							if (conn != null)
							{
								// Claims interface 0 with force set to true, which detaches any
								// kernel driver bound to it.
								if (conn.claimInterface(mUsbInterface, true))
								{
									connection = conn;
								}else{
									conn.close();
									mUsbDevice = null;

									UsbRes res = new UsbRes();
									res.resultCode = UsbRes.RESULT_FAIL;
									res.msgStr = "打开设备连接失败.";
									deviceStateChangeListener.onDeviceOpenFail(res);
									return;
								}
							}else {
								// A null connection clears mUsbDevice without notifying the
								// listener.
								mUsbDevice = null;
								return;
							}
							if (deviceStateChangeListener != null) {
								UsbRes res = new UsbRes();
								res.resultCode = UsbRes.RESULT_OK;
								res.msgStr = "打开设备成功.";
								deviceStateChangeListener.onDeviceOpenSuccess(res);
							}
						}
					}
					else
					{
						// A denied permission is reported as a failure, and mUsbDevice is left as
						// it was.
						UsbRes res = new UsbRes();
						res.msgStr = "没有权限" ;
						res.resultCode = UsbRes.RESULT_FAIL;
						if (deviceStateChangeListener != null) {
							deviceStateChangeListener.onDeviceOpenFail(res);
						}
						return;
					}

				}
			}
		}
	};

	/**
	 * @return the supported USB device
	 */
	private HashMap<String, UsbDevice> getSupportedDevice() {
		HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
		HashMap<String, UsbDevice> supportedDeviceMap = new HashMap<String, UsbDevice>();
		Iterator<String> deviceIterator = deviceMap.keySet().iterator();
		UsbDevice tmpDevice;
		String tmpDeviceName;
		while (deviceIterator.hasNext()) {
			tmpDeviceName = deviceIterator.next();
			tmpDevice = deviceMap.get(tmpDeviceName);
			// Only devices matching this vendor and product ID pair are kept; the map may be empty
			// but is never null.
			if ((tmpDevice.getVendorId() == 0x1483) && (tmpDevice.getProductId() == 0x5751)) {
				supportedDeviceMap.put(tmpDeviceName, tmpDevice);
			}
		}
		return supportedDeviceMap;
	}

	/**
	 * open usb device
	 */
	public void open(){

		HashMap<String, UsbDevice> supportedDeviceMap = getSupportedDevice();
		if ((supportedDeviceMap == null) || (supportedDeviceMap.isEmpty())) {
			UsbRes res = new UsbRes();
			res.resultCode = UsbRes.RESULT_FAIL;
			res.msgStr = UsbRes.RESULT_DESC_DEVICE_NOT_FOUND;
			if (deviceStateChangeListener != null) {
				deviceStateChangeListener.onDeviceOpenFail(res);
			}
			return;
		}

		if (mReceiverRegistered == false) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			mContext.registerReceiver(mReceiver, filter);

			mReceiverRegistered = true;
		}

		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
		// When several devices match, the one asked for depends on HashMap iteration order.
		mUsbManager.requestPermission(supportedDeviceMap.entrySet().iterator().next().getValue(), mPermissionIntent);
	}

	/**
	 * Each step checks its own state first, so a second call only clears mUsbDevice again;
	 * clearing it lets mReceiver accept the next grant.
	 */
	public void close() {
		if (mReceiverRegistered == true) {
			mContext.unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}

		if (connection != null) {
			if (mUsbInterface != null) {
				connection.releaseInterface(mUsbInterface);
				mUsbInterface = null;
				BulkInEndpoint[0] = null;
				BulkInEndpoint[1] = null;
				BulkOutEndpoint[0] = null;
				BulkOutEndpoint[1] = null;
			}
			connection.close();
			connection = null;
		}

		mUsbDevice = null;
	}


	/**
	 * write data to the bulk OUT endpoint with the given number
	 * @param epNum
	 * @param writebuffer
	 * @param length
	 * @param timeout
	 * @return number of bytes sent
	 */
	public int USBWriteData(int epNum,byte[] writebuffer, int length, int timeout){
		int send = 0;

		// epNum is matched against the endpoint number without the direction bit, so
		// Config.EP1_OUT (1) picks the OUT endpoint numbered 1. Returns bulkTransfer's count,
		// negative on failure, or 0 if no endpoint matches.
		if (epNum == BulkOutEndpoint[0].getEndpointNumber())
		{
			send = connection.bulkTransfer(BulkOutEndpoint[0], writebuffer, length, timeout);
			// With 64 taken as the packet size, a length that is a multiple of 64 is followed by a
			// zero-length packet to mark the end of the transfer. A 6-byte command sends none; a
			// 64-byte write sends one.
			if (length%64==0)
			{
				connection.bulkTransfer(BulkOutEndpoint[0], writebuffer, 0, timeout);
			}
		}

		if (epNum == BulkOutEndpoint[1].getEndpointNumber())
		{
			send = connection.bulkTransfer(BulkOutEndpoint[1], writebuffer, length, timeout);
			if (length%64==0)
			{
				connection.bulkTransfer(BulkOutEndpoint[1], writebuffer, 0, timeout);
			}
		}
		return send;
	}


	/**
	 * read data from the bulk IN endpoint with the given address
	 * @param epNum
	 * @param readbuffer
	 * @param length
	 * @param timeout
	 * @return number of bytes read
	 */
	public  int USBReadData(int epNum, byte[] readbuffer, int length,  int timeout){
		// Here the direction bit is OR'd in: an IN endpoint numbered 1 gives 1 | 0x80 = 0x81,
		// matching Config.EP1_IN. Returns bulkTransfer's count, negative on failure, or 0 if
		// neither endpoint matches.
		if (epNum == (BulkInEndpoint[0].getEndpointNumber()|UsbConstants.USB_DIR_IN))
		{
			return connection.bulkTransfer(BulkInEndpoint[0], readbuffer, length, timeout);
		}
		else  if (epNum == (BulkInEndpoint[1].getEndpointNumber()|UsbConstants.USB_DIR_IN))
		{
			return connection.bulkTransfer(BulkInEndpoint[1], readbuffer, length, timeout);
		}
		return 0;
	}
}
