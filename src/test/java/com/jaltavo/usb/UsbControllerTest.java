/*
 * Tests UsbController under Robolectric with a shadow of UsbDeviceConnection. The shadow records
 * each bulk OUT transfer as "address [bytes]" and copies a fixed answer into each bulk IN buffer.
 * A test attaches a fake device to the shadow UsbManager and calls open(). It then delivers the
 * permission broadcast by hand and idles the main looper, and the listener adds each open result
 * to events as "code message". Module calls are checked both by their result codes and by the
 * exact bytes written.
 */
package com.jaltavo.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbControllerTest.ShadowModuleConnection.class)
public class UsbControllerTest {
	/**
	 * Every module call treats this answer as success; modulesFailWithoutDeviceOrOnAnotherAnswer
	 * changes its second byte from 0x00 to 0x01, and every module then fails.
	 */
	private static final byte[] OK_ANSWER = { 0x0b, 0x00, 0x00, 0x0b, 0x0a };

	/** Plays the device's modules: records each bulk OUT transfer and answers each bulk IN one. */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowModuleConnection {
		/**
		 * Both fields are static so tests can read and set them without reaching the shadow
		 * instance; setUp resets them, since static values outlive each test.
		 */
		static final List<String> written = new ArrayList<>();
		static byte[] answer;

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			return true;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface intf) {
			return true;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// For IN transfers the answer is copied into the caller's buffer, so that buffer must
			// hold at least answer.length bytes or arraycopy throws.
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				System.arraycopy(answer, 0, buffer, 0, answer.length);
				return answer.length;
			}
			// Only the first length bytes are recorded, so a zero-length transfer shows up as "2
			// []".
			written.add(endpoint.getAddress() + " " + Arrays.toString(Arrays.copyOf(buffer, length)));
			return length;
		}
	}

	private final List<String> events = new ArrayList<>();
	private Activity activity;
	private UsbManager usbManager;
	private UsbController controller;

	@Before
	public void setUp() {
		ShadowModuleConnection.written.clear();
		ShadowModuleConnection.answer = OK_ANSWER;
		activity = Robolectric.buildActivity(Activity.class).create().get();
		usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		controller = new UsbController(activity, new DeviceStateChangeListener() {
			public void onDeviceOpenSuccess(UsbRes res) {
				events.add(res.resultCode + " " + res.msgStr);
			}

			public void onDeviceOpenFail(UsbRes res) {
				events.add(res.resultCode + " " + res.msgStr);
			}
		});
	}

	private static UsbEndpoint bulk(int address) {
		// The 64-byte maximum packet size is what makes a 64-byte write a full packet in
		// writeOfFullPacketsEndsWithZeroLengthTransfer.
		return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
	}

	private UsbDevice attach(String name, int vendorId, UsbEndpoint... endpoints) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "data", 0xff, 0, 0);
		usbInterface.setEndpoints(endpoints);
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		// The product id is fixed at 0x5751, so vendorId alone decides whether Usb's attach
		// receiver reports the device as supported (0x1483).
		UsbDevice device = new UsbDevice.Builder(name, vendorId, 0x5751, 0, 0, 0, "maker", "reader", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		// Lists the device in the shadow UsbManager with permission held, so controller.open() can
		// find it.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** Attaches the supported device, opens it and grants the permission. */
	private UsbDevice openSupported() {
		// Two OUT/IN pairs: module commands go to address 1, and Config.EP2_OUT writes show up as
		// address 2.
		UsbDevice device = attach("/dev/bus/usb/001/002", 0x1483, bulk(0x01), bulk(0x81), bulk(0x02), bulk(0x82));
		controller.open();
		answerPermission(device, true);
		return device;
	}

	private void broadcast(String action, UsbDevice device, boolean granted) {
		activity.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		// sendBroadcast only queues delivery on the main looper; idle() runs the receivers before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void answerPermission(UsbDevice device, boolean granted) {
		broadcast("com.jaltavo.usb.USB_PERMISSION", device, granted);
	}

	@Test
	public void openGrantedDeviceSucceeds() {
		openSupported();
		assertEquals(List.of("0 打开设备成功."), events);
	}

	@Test
	public void openReportsMissingDeviceRefusalAndMissingEndpoints() {
		// The three events come, in order, from open() with no device attached, the refused
		// permission, and a granted device that lacks the second endpoint pair.
		controller.open();
		UsbDevice device = attach("/dev/bus/usb/001/003", 0x1483, bulk(0x01), bulk(0x81));
		controller.open();
		answerPermission(device, false);
		answerPermission(device, true);
		assertEquals(List.of("1 未找到设备.", "1 没有权限", "1 获取数据端口失败"), events);
		// After a failed open there is no connection, so a module call fails.
		assertEquals(UsbRes.RESULT_FAIL, controller.closeZhiwen().resultCode);
	}

	private List<Supplier<UsbRes>> modules() {
		// The written list is compared in this exact order, so reordering it breaks
		// modulesSendTheirCommandToEndpointOne.
		return List.of(controller::openZhiwen, controller::closeZhiwen, controller::openIDCard, controller::closeIDCard);
	}

	@Test
	public void modulesSendTheirCommandToEndpointOne() {
		openSupported();
		List<String> messages = new ArrayList<>();
		for (Supplier<UsbRes> module : modules()) {
			UsbRes res = module.get();
			messages.add(res.resultCode + " " + res.msgStr);
		}
		assertEquals(List.of("0 指纹打开成功.", "0 指纹关闭成功.", "0 身份证打开成功.", "0 身份证关闭成功."), messages);
		assertEquals(List.of("1 [10, 21, 1, 0, 32, 11]", "1 [10, 21, 1, 1, 33, 11]",
				"1 [10, 19, 1, 0, 30, 11]", "1 [10, 19, 1, 1, 31, 11]"), ShadowModuleConnection.written);
	}

	@Test
	public void modulesFailWithoutDeviceOrOnAnotherAnswer() {
		for (Supplier<UsbRes> module : modules()) {
			assertEquals(UsbRes.RESULT_FAIL, module.get().resultCode);
		}
		openSupported();
		ShadowModuleConnection.answer = new byte[] { 0x0b, 0x01, 0x00, 0x0b, 0x0a };
		for (Supplier<UsbRes> module : modules()) {
			assertEquals(UsbRes.RESULT_FAIL, module.get().resultCode);
		}
	}

	@Test
	public void writeOfFullPacketsEndsWithZeroLengthTransfer() {
		openSupported();
		// 64 bytes equals the endpoint's maximum packet size, so the controller follows the write
		// with a zero-length transfer; the 3-byte write gets none.
		controller.USBWriteData(com.jaltavo.usb.Config.EP2_OUT, new byte[64], 64, 1000);
		controller.USBWriteData(com.jaltavo.usb.Config.EP2_OUT, new byte[3], 3, 1000);
		assertEquals(List.of("2 " + Arrays.toString(new byte[64]), "2 []", "2 [0, 0, 0]"),
				ShadowModuleConnection.written);
	}

	@Test
	public void attachOfSupportedDeviceResetsController() {
		UsbDevice device = openSupported();

		// Attaching a device with another vendor id leaves the open connection alone, so
		// openIDCard still succeeds.
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, attach("/dev/bus/usb/001/009", 0x1234), false);
		assertEquals(UsbRes.RESULT_OK, controller.openIDCard().resultCode);

		// Re-attaching the supported device resets the controller. openIDCard fails until
		// permission is granted again, and that grant adds a second success event.
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
		assertEquals(UsbRes.RESULT_FAIL, controller.openIDCard().resultCode);
		answerPermission(device, true);
		assertEquals(List.of("0 打开设备成功.", "0 打开设备成功."), events);
		assertEquals(UsbRes.RESULT_OK, controller.openIDCard().resultCode);
	}
}
