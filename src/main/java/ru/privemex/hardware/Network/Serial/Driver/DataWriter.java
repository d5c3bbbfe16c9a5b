/*
 * Sends one outbound packet on its own thread. Each constructor stores either a string or a byte
 * slice and calls start() at once, so creating the object is what sends the data. run() holds the
 * stream's monitor through the write and flush, so packets from writers sharing a stream do not
 * interleave.
 */
package ru.privemex.hardware.Network.Serial.Driver;

import java.io.OutputStream;

public class DataWriter extends Thread {
	
	OutputStream out;
	String send;
	boolean isBytePacket = false;
	int offset = 0;
	int len = 0;
	byte[] pctBytes;
	/**
	 * Флаг посылки 
	 */
	private volatile boolean sending = true;
	
	public DataWriter(OutputStream out, String send) {
		this.isBytePacket = false;
		this.out = out;
		this.send = send;
		start();
	}

	public DataWriter(OutputStream out, byte[] b, int offset, int len) {
		this.pctBytes = b;
		this.offset = offset;
		this.len = len;
		this.isBytePacket = true;
		this.out = out;
		start();
	}

	@Override
	public void run() {
		 try {	        
			 sending = true;
			 synchronized (out) {
				if (isBytePacket) {
					out.write(pctBytes, offset, len);
					out.flush();
				} else {
					// Each char goes through OutputStream.write(int), which keeps only its low 8
					// bits.
					for (int i=0; i<send.length(); i++)
						out.write(send.charAt(i));
					out.flush();
				}
				sending = false;
			}
	     } catch (NullPointerException nul) {
	     	Driver.LOG.error("Null pointer exception: ", nul);  	
	     } catch (Exception e) {
	     	Driver.LOG.error("Error: ", e);  
	     }
	}
	public boolean isSending(){
		return sending;
	}
}
