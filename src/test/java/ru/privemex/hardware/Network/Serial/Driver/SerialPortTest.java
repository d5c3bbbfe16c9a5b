/*
 * Opens a socat pseudo-terminal as a serial port with parameters it refuses, then checks that the
 * failed open left the port free for a valid one.
 */
package ru.privemex.hardware.Network.Serial.Driver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.privemex.Terminal.WindowDriver.waitFor;

import org.junit.Test;

import ru.privemex.TerminalCore.VirtualSerial;

public class SerialPortTest {

	@Test
	public void aPortThatRefusesItsParametersIsReleased() throws Exception {
		VirtualSerial line = new VirtualSerial("ttyP0", "ttyP1");
		// RXTX opens only names it knows as serial ports, and this property adds the pty link; it
		// is cleared in finally so that later tests see the default list.
		System.setProperty("gnu.io.rxtx.SerialPorts", line.port);
		try {
			SerialPort port = new SerialPort();
			assertFalse("nine data bits", port.openPort(line.port, 9600, 9, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
			assertFalse(port.isOpened());
			assertTrue("the port is free again", port.openPort(line.port, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
			port.closePort(line.port);
			// Closing may finish after closePort returns, so the state is polled for.
			waitFor("the port is closed", () -> !port.isOpened());
		} finally {
			line.stop();
			System.clearProperty("gnu.io.rxtx.SerialPorts");
		}
	}
}
