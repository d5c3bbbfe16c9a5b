/*
 * Blocks the calling thread for the given number of milliseconds.
 */
package ru.privemex.utils;

public class TimeServices {
	public static void wait(int timeOut) {
		try {
			Thread.sleep(timeOut);
	    } catch (InterruptedException e) {
	        // Re-sets the interrupt flag so callers can still detect the interruption.
	        Thread.currentThread().interrupt();
	    }
	}
}
