/*
 * Stand-in for the USB HID device: a manager that lists and opens one virtual device
 * (HIDDevice), which echoes each report written to it. Not the hidapi library.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManager {
	private static HIDManager instance;
	private final HIDDeviceInfo device = new HIDDeviceInfo(0x16C0, 0x05DF, "VIRTUAL01");

	public static HIDManager getInstance() throws IOException {
		if (instance == null) {
			instance = new HIDManager();
		}
		return instance;
	}

	public HIDDeviceInfo[] listDevices() throws IOException {
		return new HIDDeviceInfo[] { device };
	}

	/**
	 * A null serial matches any; returns null when no device matches.
	 */
	public HIDDevice openById(int vendor, int product, String serial) throws IOException {
		if (vendor == device.getVendor_id() && product == device.getProduct_id()
				&& (serial == null || serial.equals(device.getSerial_number()))) {
			return new HIDDevice();
		}
		return null;
	}

	/**
	 * The virtual device needs no system resources, so listing and opening still work afterwards.
	 */
	public void release() {
	}
}
