/*
 * Checks that a new USB device does not report itself working, and that opening it without an HID
 * manager throws IOException and leaves it not working.
 */
package ru.privemex.hardware.Network.USB;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

/**
 * The USB driver on the echoing device of stubs/.
 */
public class USBDriverTest {

	@Test
	public void aDeviceWorksOnlyOnceOpenedAndAnOpenWithoutManagerThrows() {
		USBDriver.USBDevice device = new USBDriver().createUSBDevice();
		assertFalse(device.isWorking());
		device.hidManager = null;
		// The ids and serial match the listed virtual device, so the failure can come only from
		// the null manager.
		assertThrows(IOException.class, () -> device.openById(0x16C0, 0x05DF, "VIRTUAL01"));
		assertFalse(device.isWorking());
	}
}
