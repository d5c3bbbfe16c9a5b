/*
 * Links two pseudo-terminals under target/ with socat: the terminal opens port, and this class
 * reads and writes the other end, collecting all that arrives in a buffer. Text goes both ways as
 * cp1251, and stop ends socat.
 */
package ru.privemex.TerminalCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import ru.privemex.Terminal.WindowDriver;

/**
 * A socat pty pair: the terminal opens port, the test plays the device on the other end.
 */
public class VirtualSerial {
	public final String port;
	private final Process socat;
	private final OutputStream out;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public VirtualSerial(String portName, String deviceName) throws IOException {
		port = new File("target", portName).getAbsolutePath();
		String device = new File("target", deviceName).getAbsolutePath();
		// raw and echo=0 pass bytes through unchanged and send nothing back, and inheritIO puts
		// socat's messages on the test's console.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device).inheritIO().start();
		// socat makes the links only after it starts, so opening them before both exist would
		// fail.
		WindowDriver.waitFor("socat makes " + device, () -> new File(port).exists() && new File(device).exists());
		final InputStream in = new FileInputStream(device);
		out = new FileOutputStream(device);
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[1024];
			try {
				// The loop ends at end of stream, and the thread is a daemon, so it never keeps
				// the JVM running.
				for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
					// The lock on received is shared with received() and clear(), so they never
					// see a chunk that is only half written.
					synchronized (received) {
						received.write(buf, 0, n);
					}
				}
			} catch (IOException e) {
				// socat stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public String received() {
		synchronized (received) {
			try {
				return received.toString("cp1251");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void clear() {
		synchronized (received) {
			received.reset();
		}
	}

	public void write(String data) throws IOException {
		out.write(data.getBytes("cp1251"));
		out.flush();
	}

	public void stop() {
		socat.destroy();
	}
}
