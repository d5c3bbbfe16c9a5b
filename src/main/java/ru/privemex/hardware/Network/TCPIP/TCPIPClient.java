/*
 * Opens an outbound TCP connection and reads it on a daemon thread. Each constructor connects
 * first, optionally within a timeout; on failure it logs, leaves working false and never starts
 * the thread. run copies each byte it reads into TCPClientReceivedQueue until the connection ends,
 * a socket error occurs or closeClient is set, then closes the socket through
 * closeTCPClientConnect. send and sendPacket hand bytes to a DataWriter and set the sending flag,
 * which a SendController started by send clears once that writer is done.
 */
package ru.privemex.hardware.Network.TCPIP;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import ru.privemex.hardware.Network.Serial.Driver.DataWriter;
import ru.privemex.hardware.Network.Serial.Driver.Queue;
import ru.privemex.utils.Systems;
import ru.privemex.utils.TimeServices;

public class TCPIPClient extends Thread {
	Socket s;
	public static boolean connection_closed = false;
	/**
	 * True only after a successful connect and until closeTCPClientConnect runs; callers check
	 * isWorking before relying on the socket.
	 */
	private boolean working = false;
	public Queue TCPClientReceivedQueue = new Queue(66000);
	public Socket TCPClient;
	public boolean closeClient=false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private volatile boolean grabInputStream = false;
  	/**
  	 * Set by the timeout constructors to the value they pass to connect, in milliseconds.
  	 */
  	private int timeout = 1000;
  	private boolean sending = false;
  	
  	DataWriter dataWriter;

	public TCPIPClient(String host, int port) {
    	try {
    		// If the name lookup or the connect throws, s is never assigned and stays null.
    		s = new Socket(InetAddress.getByName(host),port);
    	} catch(Exception e) {
    		e.printStackTrace();
    		
    		TCPIP.LOG.error("Socket Exception: ", e);
    		
    		working = false;
    		TimeServices.wait(500);

    		return;
    	}
		setDaemon(true);
	    setPriority(NORM_PRIORITY);
	    working = true;
	    start();
	}
	
	public TCPIPClient(String host, int port, int timeout) {
		this.timeout = timeout;
	
    	try {
    		// An unconnected socket is created first so that connect can apply the timeout; a
    		// timeout of 0 waits without limit.
    		s = new Socket();	
    		s.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    		
    		TCPIP.LOG.error("Socket Exception: ", e);
    		
    		working = false;
    		TimeServices.wait(500);

    		return;
    	}
		setDaemon(true);
	    setPriority(NORM_PRIORITY);
	    working = true;
	    start();
	}
	
	public TCPIPClient(String host, int port, boolean start) {
    	try {
    		s = new Socket(InetAddress.getByName(host),port);
    	} catch(Exception e) {
    		e.printStackTrace();
    		
    		TCPIP.LOG.error("Socket Exception: ", e);
    		
    		working = false;
    		TimeServices.wait(500);
    
    		return;
    	}
		setDaemon(true);
	    setPriority(NORM_PRIORITY);
	    working = true;
	    if (start)
	    	start();
	}
	
	public TCPIPClient(String host, int port, int timeout, boolean start) {
		this.timeout = timeout;
		
    	try {
    		s = new Socket();
    		s.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    		TCPIP.LOG.error("Socket Exception: ", e);
    		
    		working = false;
    		TimeServices.wait(500);

    		return;
    	}
		setDaemon(true);
	    setPriority(NORM_PRIORITY);
	    working = true;
	    if (start)
	    	start();
	}
	
	public void startThread()
	{
		start();
	}

    /**
     * Sets the grab flag so run() skips reads and returns the socket's input stream, or null once
     * the socket is closed. Call freeInputStream to resume reading.
     */
    public InputStream getInputStream() {
    	grabInputStream = true;
    	
    	InputStream ret = null;
    	try {
	    	if(!s.isClosed()) {
	    		try {
					ret = s.getInputStream();
				} catch (IOException e) {
					TCPIP.LOG.error("Exception: ", e);
					s.close();
					// Clears working, so the loop in run exits at its next check.
					closeTCPClientConnect();
					TimeServices.wait(500);
				}	    		
	    	}
    	} catch (Exception e) {
    		TCPIP.LOG.error("Exception: ", e);
    	}
    	return ret;
    }  
    
    public void freeInputStream() {
    	grabInputStream = false;
    }
    
    // Clears the sending flag once the current writer has finished
    private class SendController extends Thread {
    	private SendController() {
    		start();
    	}
    	
    	/**
    	 * Rereads the dataWriter field on each poll, so a send made meanwhile makes it wait on the
    	 * newer writer before clearing the flag.
    	 */
    	@Override
    	public void run() {
    		while(sending) {
    			while(dataWriter.isSending()) {
    				TimeServices.wait(25);
    			}
    			sending = false;
    		}
    	}
    }
    
    /**
     * After sendPacket the flag is cleared only by a SendController that a later send starts.
     */
    public boolean isSending() {
    	return this.sending;
    }
    
    public boolean isWorking() {
    	return this.working;    	
    }
    
    @Override
	public void run() {
    	try{
    		inputStream = s.getInputStream();    		
            outputStream = s.getOutputStream();
    		
    		// One buffer serves every pass; its bytes are copied into the queue before the next
    		// read overwrites it.
    		byte buf[] = new byte[65536];
    		while(working) {
				if(!s.isConnected()){
					closeTCPClientConnect();
					break;
				}
					
    			int len=0;
    			try {
	    			if(!grabInputStream) {
		    			len = inputStream.read(buf);		
		    		}	    		
    			} 
    			catch( java.net.SocketException sctex )
    			{    				
    				TCPIP.LOG.error("Socket Exception: ", sctex);
    				// A socket error is treated as end of stream so the close path below runs;
    				// other errors leave len 0 and the loop goes on.
    				len=-1;				
    			}
    			catch (Exception ex) {    				
    				TCPIP.LOG.error("Exception: ", ex);	
    			}

			    TimeServices.wait(2);
			    // closeTCPClientConnect closes the socket again, which does nothing on a closed
			    // socket, and clears working so the loop ends at its next check.
			    if(len==-1)
			    {
				    s.close();
				    closeTCPClientConnect();
				    TimeServices.wait(500);
			    }
			    if(len > 0) {
			    	// The cp1251 decoding only feeds the logs; the queue gets each byte masked
			    	// with 0xFF, so byte -1 becomes char 255.
			    	String data = new String(buf,0,len, "cp1251"); 
			    	synchronized(TCPClientReceivedQueue) {
			    		for(int i = 0; i < len; i++) {
			    			TCPClientReceivedQueue.add( (char)(buf[i] & 0xFF));
			    		}
			    	}
			    	TCPIP.LOG.debug("RECEIVED_DATA: " + data);
			    	TCPIP.LOG.debug("RECEIVED_DATA (HEX BYTES): " + Systems.toHexString(data.toCharArray()) );
			    }
				// Leaves the loop; the socket is closed below.
				if(closeClient==true )
				{
					break;
				}
    		}
	    } catch(EOFException eofExc) {
	    	TCPIP.LOG.error("EOF Exception: ", eofExc);	
	    } catch(Exception e) { 	    	
			TCPIP.LOG.error("Error: ", e);
	    }
	    // However the reading ends, the socket is released.
	    closeTCPClientConnect();
	}
	
	/**
	 * Clears the flag and closes the socket, so the blocked read in run() ends and the server sees
	 * the client leave.
	 */
	public void closeTCPClientConnect() {
		this.working = false;
		try {
			s.close();
		} catch (IOException e) {
			TCPIP.LOG.error("Closing socket exception: ", e);
		}
	}

	/**
	 * Each char is cast to one byte, keeping its low 8 bits, and written to the socket's output
	 * stream, which exists from construction on. Sets sending and starts a SendController that
	 * clears it when the writer finishes.
	 */
	public boolean send(String data) {
		boolean ret = false;
		try {
			char[] tmpBytes = new char[data.length()];
			data.getChars(0, data.length(), tmpBytes, 0);
			
			byte[] packetBytes = new byte[data.length()];
			for (int i = 0; i < packetBytes.length; i++) {
				packetBytes[i] = (byte) tmpBytes[i];
			}

			// Kept in a field so the SendController can poll isSending on this writer.
			dataWriter = new DataWriter(s.getOutputStream(), packetBytes, 0, packetBytes.length);
			sending = true;
			new SendController();
			
			ret = true;
		} catch(Exception e) {
			TCPIP.LOG.error("Send data to server exception: " + e);
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Passes the caller's array and range straight to the writer; unlike send it starts no
	 * SendController.
	 */
	public boolean sendPacket(byte[] b, int offset, int len) {
		boolean ret = false;
		try {
			dataWriter = new DataWriter(s.getOutputStream(), b, offset, len);
			sending = true;
			ret = true;
		} catch(Exception e) {
			TCPIP.LOG.error("Send packet to server exception: " + e);
			ret = false;
		}
		return ret;
	}

}
