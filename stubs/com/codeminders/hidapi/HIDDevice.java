/*
 * Stand-in for the USB HID device: a virtual device that echoes each written report back,
 * without a leading report number 0. Not the hidapi library.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class HIDDevice {
	private final LinkedBlockingDeque<byte[]> reports = new LinkedBlockingDeque<byte[]>();
	private boolean open = true;

	public int write(byte[] data) throws IOException {
		checkOpen();
		int from = data.length > 0 && data[0] == 0 ? 1 : 0;
		reports.add(Arrays.copyOfRange(data, from, data.length));
		return data.length;
	}

	/**
	 * Waits up to milliseconds for a report and returns its length, 0 when none came. A report
	 * longer than buf is returned over several reads.
	 */
	public int readTimeout(byte[] buf, int milliseconds) {
		byte[] report;
		try {
			report = reports.poll(milliseconds, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 0;
		}
		if (report == null) {
			return 0;
		}
		int n = Math.min(report.length, buf.length);
		System.arraycopy(report, 0, buf, 0, n);
		if (n < report.length) {
			reports.addFirst(Arrays.copyOfRange(report, n, report.length));
		}
		return n;
	}

	public void enableBlocking() throws IOException {
		checkOpen();
	}

	public void disableBlocking() throws IOException {
		checkOpen();
	}

	public void close() throws IOException {
		open = false;
	}

	private void checkOpen() throws IOException {
		if (!open) {
			throw new IOException("Device is closed");
		}
	}
}
