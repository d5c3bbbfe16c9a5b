/*
 * Tests the serial terminal end to end through the main window against pty pairs made by
 * VirtualSerial. Before the class, two pairs are started and RXTX is told through
 * gnu.io.rxtx.SerialPorts which paths to list, including one path that does not exist yet. Each
 * test deletes the saved parameter files, clears the line, opens a new window on the serial type
 * and selects the first pair's port. After each test the window is disposed and the test waits for
 * the port to close. Results are checked through what VirtualSerial reports as received and
 * through the log pane, matched against TIME-stamped patterns.
 */
package ru.privemex.TerminalCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.privemex.Terminal.WindowDriver.TIME;
import static ru.privemex.Terminal.WindowDriver.onEdt;
import static ru.privemex.Terminal.WindowDriver.waitFor;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.privemex.Terminal.WindowDriver;
import ru.privemex.TerminalCore.Constants.Constants;
import ru.privemex.hardware.Network.Serial.Driver.SerialPort;

/**
 * The serial terminal as the main window joins it, against socat pty pairs.
 */
public class COMTerminalTest {
	private static VirtualSerial line;
	private static VirtualSerial second;
	private static String later;
	private WindowDriver driver;

	@BeforeClass
	public static void startLines() throws IOException {
		line = new VirtualSerial("ttyT0", "ttyT1");
		second = new VirtualSerial("ttyT2", "ttyT3");
		// Listed up front but only created later, by the refresh test.
		later = new File("target", "ttyT4").getAbsolutePath();
		// Set before any window exists, so port listing sees all three paths, joined with the
		// platform path separator.
		System.setProperty("gnu.io.rxtx.SerialPorts", line.port + File.pathSeparator + second.port + File.pathSeparator + later);
	}

	@AfterClass
	public static void stopLines() {
		line.stop();
		second.stop();
		// Cleared so later test classes do not see these ports.
		System.clearProperty("gnu.io.rxtx.SerialPorts");
	}

	@Before
	public void start() {
		WindowDriver.clearParams();
		line.clear();
		driver = new WindowDriver(Constants.CONNTYPES[0]);
		driver.select("initComboPortName", line.port);
	}

	@After
	public void stop() {
		driver.dispose();
		// dispose presses OpenClose when it is selected; the port closes afterwards.
		waitFor("the port is closed", () -> !core().COMPort.isOpened());
	}

	private COMTerminalCore core() {
		return (COMTerminalCore) driver.window.core;
	}

	/**
	 * The test polls instead of assuming the port is open once the click returns.
	 */
	private void open() {
		driver.click("initBtnOpenClose");
		waitFor("the port opens", () -> core().COMPort.isOpened());
	}

	private void awaitReceived(String expected) {
		// Compares the whole text received since the last clear, not just the latest send.
		waitFor("the device receives " + expected, () -> line.received().equals(expected));
	}

	private List<String> items(String init) {
		JComboBox<?> combo = driver.get(init);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < combo.getItemCount(); i++) {
			items.add(combo.getItemAt(i).toString());
		}
		return items;
	}

	@Test
	public void listsTheVirtualPortsAtStartAndOnRefresh() throws IOException {
		// Only the listed ports that already exist appear at start; later is left out until its
		// pty exists.
		assertTrue(items("initComboPortName").contains(line.port));
		assertTrue(items("initComboPortName").contains(second.port));
		assertFalse(items("initComboPortName").contains(later));
		VirtualSerial third = new VirtualSerial("ttyT4", "ttyT5");
		try {
			driver.click("initUpdateBtnPorts");
			assertTrue(items("initComboPortName").contains(later));
			// The refresh toggle is released again once the list is updated.
			assertFalse(driver.<JToggleButton>get("initUpdateBtnPorts").isSelected());
		} finally {
			third.stop();
		}
	}

	@Test
	public void opensWithTheChosenSettingsAndCloses() throws Exception {
		driver.select("initComboBaud", "9600");
		driver.select("initComboParity", "Even");
		driver.select("initComboDataBits", "7");
		driver.select("initComboStopBits", "2");
		open();
		assertEquals(9600, core().COMPort.getBaudRate());
		assertEquals(SerialPort.PARITY_EVEN, core().COMPort.getParity());
		assertEquals(7, core().COMPort.getDataBits());
		assertEquals(2, core().COMPort.getStopBits());
		// The port combo is locked while the port is open.
		assertFalse(driver.<JComboBox<?>>get("initComboPortName").isEnabled());

		driver.click("initBtnOpenClose");
		waitFor("the port is closed", () -> !core().COMPort.isOpened());
		assertTrue(driver.<JComboBox<?>>get("initComboPortName").isEnabled());
		assertFalse(driver.<JToggleButton>get("initBtnSendMultiple").isEnabled());
		// Closing the port also ends the receiver thread.
		waitFor("the receiver stops", () -> !WindowDriver.running(COMTerminalCore.DataReceiver.class));
	}

	/**
	 * Parity and data bits are left out: a pty refuses to change them alone.
	 */
	@Test
	public void settingsChangedWhileOpenReachThePort() throws Exception {
		open();
		driver.select("initComboBaud", "19200");
		driver.select("initComboStopBits", "2");
		driver.select("initComboFlowControl", "RTS/In");
		// Checked right after the selections because select waits for the event thread.
		assertEquals(19200, core().COMPort.getBaudRate());
		assertEquals(2, core().COMPort.getStopBits());
		assertEquals(SerialPort.FLOWCONTROL_RTSCTS_IN, core().COMPort.getFlowControlMode());
	}

	@Test
	public void sendsTheCaretLineWithCrLfAndEscapesAndEchoesIt() {
		open();
		driver.click("initBtnAddCr");
		driver.click("initBtnAddLF");
		// The text is first, newline, then second followed by two-backslash escapes. The caret at
		// 8 lies in "second", since "first\n" takes 0 to 5. \\41 gives A, \\0D gives CR, and then
		// CR and LF are appended, giving "secondA\r\r\n".
		driver.send("first\nsecond\\\\41\\\\0D", 8);
		awaitReceived("secondA\r\r\n");
		// The echo keeps the escapes as typed and drops the appended CR and LF.
		assertTrue(driver.log(), driver.log().matches(TIME + "<<second\\\\\\\\41\\\\\\\\0D"));
		assertEquals(core().TransmitColor, driver.logColorAt("<<second"));
	}

	@Test
	public void sendsSelectedLinesOnePerPressThenTheSingleLineFieldWhenTheLineIsEmpty() {
		open();
		JTextArea lines = driver.get("initTxtSendMultiple");
		onEdt(() -> {
			lines.setText("a\nb\nc");
			// Selecting 0 to 3 covers the lines a and b. Each press sends one line and wraps back,
			// so three presses send a, b, a.
			lines.select(0, 3);
		});
		for (int i = 0; i < 3; i++) {
			driver.click("initBtnSendMultiple");
		}
		awaitReceived("aba");
		driver.setText("initTxtSend", "up");
		// With the multi-line field empty, its Send button sends the single-line field instead.
		driver.send("", 0);
		awaitReceived("abaup");
		driver.click("initBtnSend");
		awaitReceived("abaupup");
	}

	@Test
	public void hexModeShowsSentAndReceivedBytesInHex() throws IOException {
		open();
		driver.click("initBtnHex");
		driver.send("A\\\\0D", 0);
		awaitReceived("A\r");
		// Written in cp1251; the log is expected to show the byte as C6.
		line.write("Ж");
		waitFor("the hex of the received byte", () -> driver.log().contains(":>>C6 "));
		// Hex lines use two upper-case digits and a trailing space per byte.
		assertTrue(driver.log(), driver.log().matches(TIME + "<<41 0D \n" + TIME + ">>C6 "));
	}

	@Test
	public void receivedDataAppearsWithTimeStampDecodedFromCp1251() throws IOException {
		open();
		line.write("Привет");
		waitFor("the received text", () -> driver.log().contains("Привет"));
		assertTrue(driver.log(), driver.log().matches(TIME + ">>Привет"));
		// Received text is coloured with ReceiveColor and sent text with TransmitColor.
		assertEquals(core().ReceiveColor, driver.logColorAt(">>Привет"));
	}

	@Test
	public void rtsSwitchingHoldsTheSendForTheTransmissionTime() {
		open();
		String text = "0123456789012345678";
		// 2 + (1000000 / 1200) * 19 / 100 + (1000000 / 1200) * 19 / 1000 ms at 1200 baud
		long sendTime = 2 + 833 * 19 / 100 + 833 * 19 / 1000;
		String expected = "";
		for (Constants.comSwitchSend mode : new Constants.comSwitchSend[] { Constants.comSwitchSend.RTS_ON_OFF, Constants.comSwitchSend.RTS_OFF_ON }) {
			core().setSwitchInSend(mode);
			long begin = System.currentTimeMillis();
			driver.send(text, 0);
			assertTrue(mode + " holds the send", System.currentTimeMillis() - begin >= sendTime);
			// Each mode's text follows the previous one, because received text accumulates.
			expected += text;
			awaitReceived(expected);
		}
	}

	@Test
	public void timerSendsEvery50msAtLeastAndCyclesThroughTheLines() {
		open();
		JTextField period = driver.get("initTxtPeriod");
		onEdt(() -> {
			period.setText("20");
			// The period is committed with an Enter key release; 20 is raised to the minimum of
			// 50.
			period.dispatchEvent(new KeyEvent(period, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		assertEquals("50", period.getText());
		driver.click("initBtnCycleSend");
		onEdt(() -> driver.<JTextArea>get("initTxtSendMultiple").setText("X\nY\nZ"));
		long begin = System.currentTimeMillis();
		driver.click("initBtnTimer");
		waitFor("seven cyclic sends", () -> line.received().length() >= 7);
		// Seven sends at 50 ms apart take well under 3 s.
		assertTrue("sent every 50 ms", System.currentTimeMillis() - begin < 3000);
		assertTrue(line.received(), line.received().startsWith("XYZXYZX"));

		// Position 2 is the start of Y, since "X\n" takes 0 and 1. With cycling turned off, each
		// tick sends the caret line Y.
		onEdt(() -> driver.<JTextArea>get("initTxtSendMultiple").setCaretPosition(2));
		driver.click("initBtnCycleSend");
		onEdt(() -> line.clear());
		waitFor("the caret line is sent on each tick", () -> line.received().endsWith("YYY"));
		driver.click("initBtnTimer");
	}

	private static File textFile(String... lines) throws IOException {
		File file = File.createTempFile("send", ".txt");
		file.deleteOnExit();
		// Lines are joined with CRLF and written in Cp1251, with no line break after the last one.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "Cp1251")) {
			writer.write(String.join("\r\n", lines));
		}
		return file;
	}

	@Test
	public void sendsAFileLineByLinePausingByBaudRate() throws Exception {
		open();
		driver.click("initBtnAddCr");
		long begin = System.currentTimeMillis();
		FileSenderThread sender = new FileSenderThread(textFile("line one", "line two", "строка три"), core());
		sender.join(10000);
		// 8, 8 and 10 characters at 1200 baud: 15000 / 1200 ms a character
		assertTrue(System.currentTimeMillis() - begin >= 100 + 100 + 125);
		// Each line arrives with the CR from AddCr and without the file's CRLF.
		awaitReceived("line one\rline two\rстрока три\r");
	}

	@Test
	public void stopButtonEndsTheFileSending() throws Exception {
		open();
		String[] lines = new String[40];
		Arrays.fill(lines, "0123456789012345678901234567890123456789");
		FileSenderThread sender = new FileSenderThread(textFile(lines), core());
		// Forty lines of 40 characters; the test waits until the first line has arrived.
		waitFor("the first line is sent", () -> line.received().length() >= 40);
		SendFileProcessing progress = null;
		for (Window window : Window.getWindows()) {
			if (window instanceof SendFileProcessing && window.isVisible()) {
				progress = (SendFileProcessing) window;
			}
		}
		JButton stop = WindowDriver.find(JButton.class, progress);
		assertEquals("Stop", stop.getText());
		onEdt(() -> stop.doClick(0));
		sender.join(5000);
		assertFalse(sender.isAlive());
		// Stopping leaves at most three of the forty lines sent.
		assertTrue(line.received().length() <= 3 * 40);
	}

	@Test
	public void clearEmptiesTheLog() {
		open();
		driver.send("abc", 0);
		awaitReceived("abc");
		assertFalse(driver.log().isEmpty());
		driver.click("initBtnClear");
		assertEquals("", driver.log());
	}

	@Test
	public void settingsAreSavedAndRestoredAtTheNextStart() {
		// The second listed port, so that restoring differs from the port chosen in start.
		String port = items("initComboPortName").get(1);
		driver.select("initComboPortName", port);
		driver.select("initComboBaud", "57600");
		driver.select("initComboParity", "Even");
		driver.select("initComboDataBits", "7");
		driver.select("initComboStopBits", "2");
		driver.select("initComboDTR", "OFF");
		driver.select("initComboFlowControl", "Xon/Xoff in");
		driver.click("initBtnAddCr");
		driver.click("initBtnHex");
		driver.setText("initTxtPeriod", "200");
		core().setSwitchInSend(Constants.comSwitchSend.RTS_OFF_ON);
		// Closing dispatches WINDOW_CLOSING, which makes the core write COMparams.ini.
		driver.close();
		assertTrue(new File("COMparams.ini").exists());

		driver = new WindowDriver(Constants.CONNTYPES[0]);
		assertEquals(port, driver.<JComboBox<?>>get("initComboPortName").getSelectedItem());
		assertEquals("57600", driver.<JComboBox<?>>get("initComboBaud").getSelectedItem());
		assertEquals("Even", driver.<JComboBox<?>>get("initComboParity").getSelectedItem());
		assertEquals("7", driver.<JComboBox<?>>get("initComboDataBits").getSelectedItem());
		assertEquals("2", driver.<JComboBox<?>>get("initComboStopBits").getSelectedItem());
		assertEquals("OFF", driver.<JComboBox<?>>get("initComboDTR").getSelectedItem());
		assertEquals("Xon/Xoff in", driver.<JComboBox<?>>get("initComboFlowControl").getSelectedItem());
		assertTrue(driver.<JToggleButton>get("initBtnAddCr").isSelected());
		assertFalse(driver.<JToggleButton>get("initBtnAddLF").isSelected());
		assertTrue(driver.<JToggleButton>get("initBtnHex").isSelected());
		assertEquals("200", driver.<JTextField>get("initTxtPeriod").getText());
		assertEquals(Constants.comSwitchSend.RTS_OFF_ON, core().switchInSend);
		open();
		// 1000 ms to the first send, then 200 ms apart
		assertTrue("the timer runs at the saved period", driver.millisForThreeTimerSends() < 2500);
	}

	@Test
	public void escapesDecodeHexPairsAndLeaveOtherTextAlone() {
		open();
		// \\41 gives A, the lower-case \\4a gives J and \\0d gives CR. \\zz is not hex and \\4 has
		// one digit, so both are sent as typed.
		driver.send("\\\\41\\\\4a\\\\0d\\\\zz\\\\4", 0);
		awaitReceived("AJ\r\\\\zz\\\\4");
		// A single backslash before b is not an escape and passes through; \\41 still gives A.
		driver.send("a\\b\\\\41", 0);
		awaitReceived("AJ\r\\\\zz\\\\4a\\bA");
	}

	@Test
	public void echoTrimsOnlyTheAppendedCrAndLf() {
		open();
		driver.click("initBtnAddCr");
		// The three sends append CR, then CR and LF, then LF alone once CR is turned off.
		driver.send("ab", 0);
		driver.click("initBtnAddLF");
		driver.send("ab", 0);
		driver.click("initBtnAddCr");
		driver.send("ab", 0);
		awaitReceived("ab\rab\r\nab\n");
		// Every echo shows "<<ab" with the appended characters trimmed, one log line per send.
		assertTrue(driver.log(), driver.log().matches("(" + TIME + "<<ab\n){2}" + TIME + "<<ab"));
	}
}
