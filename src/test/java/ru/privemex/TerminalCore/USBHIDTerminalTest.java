/*
 * Drives the main window on a USB HID connection against a virtual device that lists itself with
 * vendor 0x16C0, product 0x05DF and serial VIRTUAL01, and echoes back each report written to it.
 * Each test gets a fresh WindowDriver from start and has it disposed in stop. The tests click
 * named components and poll the log with waitFor until the expected text appears. They cover
 * listing the device, opening and closing, escapes, CR and hex modes, timed and file sending, and
 * settings that survive a switch to another connection type.
 */
package ru.privemex.TerminalCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.privemex.Terminal.WindowDriver.TIME;
import static ru.privemex.Terminal.WindowDriver.onEdt;
import static ru.privemex.Terminal.WindowDriver.waitFor;

import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.privemex.Terminal.WindowDriver;
import ru.privemex.TerminalCore.Constants.Constants;

/**
 * The USB HID terminal as the main window joins it, on the echoing device of stubs/.
 */
public class USBHIDTerminalTest {
	/**
	 * The combo box entry for the one listed device: product id 0x05DF as 5df, then vendor id
	 * 0x16C0 as 16c0, then the serial, joined by colons.
	 */
	private static final String DEVICE = "5df:16c0:VIRTUAL01";
	private WindowDriver driver;

	@Before
	public void start() {
		WindowDriver.clearParams();
		driver = new WindowDriver(Constants.CONNTYPES[3]);
	}

	@After
	public void stop() {
		driver.dispose();
	}

	@Test
	public void listsTheDeviceAtStartOnRefreshAndInTheLabelDialog() {
		JComboBox<?> devices = driver.get("initComboDevice");
		assertEquals(1, devices.getItemCount());
		assertEquals(DEVICE, devices.getItemAt(0));
		// A refresh must replace the list rather than add to it, so the count stays at 1.
		driver.click("initUpdateBtnPorts");
		assertEquals(1, devices.getItemCount());
		assertEquals(DEVICE, devices.getItemAt(0));

		JLabel label = driver.get("initLblDevice");
		// Posted with invokeLater and not waited for, because a modal dialog opened by the click
		// would hold a waiting call until the dialog closed; the test thread polls for the dialog
		// instead.
		SwingUtilities.invokeLater(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
		waitFor("the device list dialog", () -> WindowDriver.messageDialog("VIRTUAL01") != null);
		JDialog dialog = WindowDriver.messageDialog("VIRTUAL01");
		assertEquals("Available USB devices", dialog.getTitle());
		// The listing shows each device after its index, and the device's toString begins with
		// HIDDeviceInfo.
		assertTrue(String.valueOf(WindowDriver.find(JOptionPane.class, dialog).getMessage()).contains("[0] HIDDeviceInfo"));
		onEdt(() -> dialog.dispose());
	}

	@Test
	public void opensSendsReceivesTheEchoAndCloses() {
		driver.click("initBtnOpenClose");
		assertTrue(driver.<JToggleButton>get("initBtnOpenClose").isSelected());
		driver.click("initBtnAddCr");
		// Two backslashes followed by two hex digits go out as one byte, so the escape 41 echoes
		// back as A, with the CR added because the toggle is on; the sent line in the log still
		// shows the text as typed.
		driver.send("ab\\\\41", 0);
		waitFor("the echo", () -> driver.log().contains(">>abA\r"));
		assertTrue(driver.log(), driver.log().matches(TIME + "<<ab\\\\\\\\41\n" + TIME + ">>abA\r"));

		driver.click("initBtnAddCr");
		// With CR off again, a single backslash followed by letters is not an escape, and it comes
		// back unchanged with nothing added.
		driver.send("a\\bcd", 0);
		waitFor("the echo with its single backslash", () -> driver.log().endsWith(">>a\\bcd"));
		driver.click("initBtnHex");
		driver.send("Z", 0);
		// In hex mode the echoed byte of Z is shown as two hex digits and a trailing space.
		waitFor("the echo of one byte in hex", () -> driver.log().endsWith(">>5A "));

		driver.click("initBtnOpenClose");
		assertFalse(driver.<JToggleButton>get("initBtnOpenClose").isSelected());
		assertEquals(DEVICE, driver.<JComboBox<?>>get("initComboDevice").getItemAt(0));
		// The receiving thread may outlive the button click, so its end is polled for.
		waitFor("the receiver stops", () -> !WindowDriver.running(USBHID_TerminalCore.DataReceiver.class));
		driver.click("initBtnClear");
		assertEquals("", driver.log());
	}

	@Test
	public void sendsCyclicallyOnTheTimerAndFromAFile() throws Exception {
		driver.click("initBtnOpenClose");
		driver.setText("initTxtPeriod", "50");
		onEdt(() -> {
			JTextField period = driver.get("initTxtPeriod");
			// Only the field's text was set, so a focus-lost event is dispatched on the event
			// thread to make the field act on the new value, as it would when the user leaves it.
			period.dispatchEvent(new FocusEvent(period, FocusEvent.FOCUS_LOST));
		});
		driver.click("initBtnCycleSend");
		onEdt(() -> driver.<JTextArea>get("initTxtSendMultiple").setText("A\nB"));
		driver.click("initBtnTimer");
		// The pattern needs A, B and then A again, which shows that cyclic sending wraps to the
		// first line; (.|\n) is used because a dot alone does not match line breaks.
		waitFor("A, B and A again", () -> driver.log().matches("(.|\n)*<<A(.|\n)*<<B(.|\n)*<<A(.|\n)*"));
		driver.click("initBtnTimer");
		waitFor("the echo of B", () -> driver.log().contains(">>B"));

		File file = File.createTempFile("send", ".txt");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The log must show second after its own >> marker, so the CRLF has to split the file
			// into two separate sends.
			out.write("first\r\nsecond".getBytes("cp1251"));
		}
		new FileSenderThread(file, (USBHID_TerminalCore) driver.window.core).join(5000);
		waitFor("the echo of the file", () -> driver.log().contains(">>first") && driver.log().contains(">>second"));
	}

	@Test
	public void settingsAreSavedAndRestoredAtTheNextStart() {
		driver.click("initBtnAddCr");
		driver.click("initBtnHex");
		driver.setText("initTxtPeriod", "250");
		driver.switchTo(Constants.CONNTYPES[0]);
		// Switching away writes the settings to USBHIDParams.ini in the working directory, and
		// switching back reads them again.
		assertTrue(new File("USBHIDParams.ini").exists());
		driver.switchTo(Constants.CONNTYPES[3]);
		assertTrue(driver.<JToggleButton>get("initBtnAddCr").isSelected());
		assertFalse(driver.<JToggleButton>get("initBtnAddLF").isSelected());
		assertTrue(driver.<JToggleButton>get("initBtnHex").isSelected());
		assertEquals("250", driver.<JTextField>get("initTxtPeriod").getText());
		// With the saved period of 250, the third send comes at about 1000 + 2 × 250 = 1500 ms; a
		// period of 750 ms or more would put it at 2500 ms or later and fail the check.
		driver.click("initBtnOpenClose");
		// 1000 ms to the first send, then 250 ms apart
		assertTrue("the timer runs at the saved period", driver.millisForThreeTimerSends() < 2500);
	}
}
