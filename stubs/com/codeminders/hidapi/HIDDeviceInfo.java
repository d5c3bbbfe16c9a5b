/*
 * Stand-in for the USB HID device: the description of the virtual device that HIDManager
 * lists. Not the hidapi library.
 */
package com.codeminders.hidapi;

public class HIDDeviceInfo {
	private final int vendor_id;
	private final int product_id;
	private final String serial_number;

	HIDDeviceInfo(int vendor_id, int product_id, String serial_number) {
		this.vendor_id = vendor_id;
		this.product_id = product_id;
		this.serial_number = serial_number;
	}

	public int getVendor_id() {
		return vendor_id;
	}

	public int getProduct_id() {
		return product_id;
	}

	public String getSerial_number() {
		return serial_number;
	}

	public String toString() {
		return "HIDDeviceInfo [vendor_id=" + vendor_id + ", product_id=" + product_id + ", serial_number=" + serial_number + "]";
	}
}
