/*
 * Tests the TCP/IP client and server terminal types through the main window, with plain loopback
 * sockets as their peers. In the client tests the test owns a ServerSocket that the terminal
 * connects to. In the server test two plain Sockets connect to the terminal. Each test deletes the
 * saved parameter files first and disposes the window afterwards. Data is checked by reading peer
 * bytes as cp1251 and by matching the log pane.
 */
package ru.privemex.TerminalCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.privemex.Terminal.WindowDriver.TIME;
import static ru.privemex.Terminal.WindowDriver.onEdt;
import static ru.privemex.Terminal.WindowDriver.waitFor;

import java.awt.event.FocusEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.privemex.Terminal.WindowDriver;
import ru.privemex.TerminalCore.Constants.Constants;

/**
 * The TCP/IP client and server terminals as the main window joins them, with plain sockets on
 * the loopback as their peers.
 */
public class TCPIPTerminalTest {
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
	private WindowDriver driver;

	@Before
	public void clear() {
		WindowDriver.clearParams();
	}

	@After
	public void stop() {
		driver.dispose();
	}

	/**
	 * Binding port 0 makes the OS pick an unused port; the socket is closed so the terminal under
	 * test can bind that number.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Reads until the text read ends with expected.
	 */
	private static String read(Socket socket, String expected) throws IOException {
		// A 5 s timeout turns a missing byte into a SocketTimeoutException instead of a hang.
		socket.setSoTimeout(5000);
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The whole buffer is decoded after each byte, so a multi-byte expected ending is found as
		// soon as it is complete.
		while (!data.toString("cp1251").endsWith(expected)) {
			int b = in.read();
			if (b < 0) {
				// At end of stream the text read so far is returned even if it lacks expected.
				break;
			}
			data.write(b);
		}
		return data.toString("cp1251");
	}

	private void connectClient(ServerSocket server) {
		driver = new WindowDriver(Constants.CONNTYPES[1]);
		driver.setText("initTxtAddress", LOOPBACK);
		driver.setText("initTxtPort", String.valueOf(server.getLocalPort()));
		// Does not wait for the connection; callers accept it on server.
		driver.click("initBtnOpenClose");
	}

	@Test
	public void clientConnectsSendsReceivesAndClosesItsSocket() throws IOException {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			driver = new WindowDriver(Constants.CONNTYPES[1]);
			driver.setText("initTxtPort", String.valueOf(server.getLocalPort()));
			driver.click("initBtnOpenClose");
			assertFalse("an empty address only releases the button", driver.<JToggleButton>get("initBtnOpenClose").isSelected());

			driver.setText("initTxtAddress", LOOPBACK);
			driver.click("initBtnAddCr");
			driver.click("initBtnAddLF");
			driver.click("initBtnOpenClose");
			try (Socket peer = server.accept()) {
				// The text is hi followed by \\21, which is sent as "!" followed by the CR and LF
				// from the two toggles.
				driver.send("hi\\\\21", 0);
				assertEquals("hi!\r\n", read(peer, "\r\n"));
				assertTrue(driver.log(), driver.log().matches(TIME + "<<hi\\\\\\\\21"));
				// A lone backslash before b is sent as typed.
				driver.send("a\\b\\\\21", 0);
				assertEquals("a\\b!\r\n", read(peer, "\r\n"));

				peer.getOutputStream().write("Привет".getBytes("cp1251"));
				waitFor("the received text", () -> driver.log().endsWith(">>Привет"));
				driver.click("initBtnHex");
				peer.getOutputStream().write("Ж".getBytes("cp1251"));
				waitFor("the hex of the received byte", () -> driver.log().endsWith(">>C6 "));

				driver.click("initBtnOpenClose");
				peer.setSoTimeout(5000);
				try {
					// Closing the terminal's connection must close its socket, which the peer sees
					// as end of stream.
					assertEquals("the server sees end of stream", -1, peer.getInputStream().read());
				} catch (SocketTimeoutException e) {
					throw new AssertionError("the client socket stays open after closing", e);
				}
				waitFor("the receiver stops", () -> !WindowDriver.running(TCPIP_clientTerminalCore.DataReceiver.class));
			}
		}
	}

	@Test
	public void clientReportsConnectionLostWhenTheServerCloses() throws IOException {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			connectClient(server);
			// The connection is accepted and closed at once, which makes the client report a lost
			// connection.
			server.accept().close();
			waitFor("the connection lost message", () -> WindowDriver.messageDialog("Connection lost!") != null);
			JDialog dialog = WindowDriver.messageDialog("Connection lost!");
			onEdt(() -> dialog.dispose());
			// After the loss the button is released and multi-line sending is disabled.
			assertFalse(driver.<JToggleButton>get("initBtnOpenClose").isSelected());
			assertFalse(driver.<JToggleButton>get("initBtnSendMultiple").isEnabled());
		}
	}

	@Test
	public void clientSendsCyclicallyOnTheTimerAndFromAFile() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			connectClient(server);
			try (Socket peer = server.accept()) {
				driver.click("initBtnAddLF");
				JTextField period = driver.get("initTxtPeriod");
				onEdt(() -> {
					period.setText("50");
					// Here the period is committed by losing focus rather than by Enter.
					period.dispatchEvent(new FocusEvent(period, FocusEvent.FOCUS_LOST));
				});
				driver.click("initBtnCycleSend");
				onEdt(() -> driver.<JTextArea>get("initTxtSendMultiple").setText("A\nB"));
				driver.click("initBtnTimer");
				// Cycling with LF appended sends A, B, A for three ticks.
				assertEquals("A\nB\nA\n", read(peer, "A\nB\nA\n"));
				driver.click("initBtnTimer");

				File file = File.createTempFile("send", ".txt");
				file.deleteOnExit();
				try (FileOutputStream out = new FileOutputStream(file)) {
					// Two lines; \\2E in the second is an escape and is sent as ".".
					out.write("first\r\nsecond\\\\2E".getBytes("cp1251"));
				}
				new FileSenderThread(file, (TCPIP_clientTerminalCore) driver.window.core);
				// File lines go out with LF from the toggle, not with the file's CRLF.
				assertTrue(read(peer, "second.\n").endsWith("first\nsecond.\n"));
				driver.click("initBtnClear");
				assertEquals("", driver.log());
			}
		}
	}

	@Test
	public void serverServesSeveralClientsAndFreesItsPortOnClose() throws IOException {
		int port = freePort();
		driver = new WindowDriver(Constants.CONNTYPES[2]);
		driver.setText("initTxtAddress", LOOPBACK);
		driver.setText("initTxtPort", "port");
		driver.click("initBtnOpenClose");
		// A port that is not a number, like an empty client address, leaves the button released.
		assertFalse("a port that is not a number only releases the button", driver.<JToggleButton>get("initBtnOpenClose").isSelected());
		driver.setText("initTxtPort", String.valueOf(port));
		driver.click("initBtnAddCr");
		driver.click("initBtnOpenClose");
		assertTrue(driver.<JToggleButton>get("initBtnOpenClose").isSelected());
		try (Socket one = new Socket(LOOPBACK, port); Socket two = new Socket(LOOPBACK, port)) {
			TCPIP_serverTerminalCore core = (TCPIP_serverTerminalCore) driver.window.core;
			// Polled because accepting clients happens on the terminal's side.
			waitFor("both clients are served", () -> core.server.clients.size() == 2);
			one.getOutputStream().write("one".getBytes());
			waitFor("the first client's data", () -> driver.log().contains(">>one"));
			two.getOutputStream().write("two".getBytes());
			waitFor("the second client's data", () -> driver.log().contains(">>two"));
			// "." does not match a newline, so the entry for one must be on the log's first line,
			// tagged with that client's address and local port.
			assertTrue(driver.log(), driver.log().matches(".*\\[" + LOOPBACK + ":" + one.getLocalPort() + "\\]" + TIME + ">>one(.|\n)*"));
			// The entry for two must be at the very end of the log.
			assertTrue(driver.log(), driver.log().matches("(.|\n)*\\[" + LOOPBACK + ":" + two.getLocalPort() + "\\]" + TIME + ">>two"));

			// A single send reaches every connected client, with the CR from AddCr.
			driver.send("all", 0);
			assertEquals("all\r", read(one, "\r"));
			assertEquals("all\r", read(two, "\r"));
			driver.send("a\\bcd", 0);
			assertEquals("a\\bcd\r", read(one, "\r"));
			assertEquals("a\\bcd\r", read(two, "\r"));

			driver.click("initBtnOpenClose");
			assertEquals(-1, one.getInputStream().read());
			assertEquals(-1, two.getInputStream().read());
		}
		// Polled until the port can be bound again.
		waitFor("the port is free again once the closed connections drain", () -> {
			try (ServerSocket again = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@Test
	public void clientAndServerSettingsAreSavedAndRestored() throws IOException {
		driver = new WindowDriver(Constants.CONNTYPES[1]);
		driver.setText("initTxtAddress", LOOPBACK);
		driver.setText("initTxtPort", "5000");
		driver.setText("initTxtPeriod", "300");
		driver.click("initBtnAddLF");
		// Switching types calls SaveParams on the core being left, so the client settings are
		// written here.
		driver.switchTo(Constants.CONNTYPES[2]);
		driver.setText("initTxtAddress", "localhost");
		driver.setText("initTxtPort", "5001");
		driver.setText("initTxtPeriod", "200");
		driver.click("initBtnHex");
		// This switch saves the server settings, so both files exist.
		driver.switchTo(Constants.CONNTYPES[1]);
		assertTrue(new File("TCPClientParams.ini").exists() && new File("TCPServerParams.ini").exists());

		assertEquals(LOOPBACK, driver.<JTextField>get("initTxtAddress").getText());
		assertEquals("5000", driver.<JTextField>get("initTxtPort").getText());
		assertEquals("300", driver.<JTextField>get("initTxtPeriod").getText());
		assertTrue(driver.<JToggleButton>get("initBtnAddLF").isSelected());
		// Each type restores only its own file: hex was set for the server only, and LF for the
		// client only.
		assertFalse(driver.<JToggleButton>get("initBtnHex").isSelected());
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			driver.setText("initTxtPort", String.valueOf(server.getLocalPort()));
			driver.click("initBtnOpenClose");
			try (Socket peer = server.accept()) {
				// 1000 ms to the first send, then 300 ms apart
				assertTrue("the client's timer runs at its saved period", driver.millisForThreeTimerSends() < 2500);
				driver.click("initBtnOpenClose");
			}
		}
		driver.switchTo(Constants.CONNTYPES[2]);
		assertEquals("localhost", driver.<JTextField>get("initTxtAddress").getText());
		assertEquals("5001", driver.<JTextField>get("initTxtPort").getText());
		assertTrue(driver.<JToggleButton>get("initBtnHex").isSelected());
		assertFalse(driver.<JToggleButton>get("initBtnAddLF").isSelected());
		driver.setText("initTxtPort", String.valueOf(freePort()));
		driver.click("initBtnOpenClose");
		// At the server's saved 200 ms period, about 1000 + 2 * 200 = 1400 ms; the sends are
		// counted from the log even with no client connected.
		assertTrue("the server's timer runs at its saved period", driver.millisForThreeTimerSends() < 2500);
	}
}
