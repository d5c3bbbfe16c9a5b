/*
 * Serves one accepted socket on its own daemon thread. run adds the client to the server's clients
 * list and copies each byte it reads into TCPServerReceivedQueue. On end of stream, a read error
 * or a set closeServer flag, it closes the socket and removes the client from that list.
 * getInputStream and freeInputStream pause and resume those reads so another caller can use the
 * stream, and send hands the bytes of a string to a DataWriter.
 */
package ru.privemex.hardware.Network.TCPIP;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import ru.privemex.hardware.Network.Serial.Driver.DataWriter;
import ru.privemex.hardware.Network.Serial.Driver.Queue;
import ru.privemex.utils.Systems;
import ru.privemex.utils.TimeServices;

public class ConnectedClient extends Thread {	
	
	private Socket s;
	TCPIPServer Serv = null;    
	int num_port;
	String address;
    public String old_millisecond;
    public String old_second;
    public String old_minutes;
    public String old_hours ="";
    /**
     * Receives every byte read by run; run adds to it under a lock on this queue, so consumers
     * that lock the same object see each chunk whole.
     */
    public Queue TCPServerReceivedQueue = new Queue(66000);
    /**
     * Checked only after a read pass ends, so setting it does not interrupt a read that is already
     * blocked.
     */
    public boolean closeServer=false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Volatile because other threads set it while run polls it on each pass.
     */
    private volatile boolean grabInputStream = false;

	public ConnectedClient(String address, int num_port, Socket s, TCPIPServer Serv) 
	{
		this.num_port = num_port;
		this.s = s;
		this.address = address;
		this.Serv = Serv;
		setDaemon(true);
		setPriority(NORM_PRIORITY);
		// The thread starts here, so startThread must not be called on this instance; a second
		// start() throws IllegalThreadStateException.
		start();		
	}
	
	/**
	 * With start false, startThread must be called once before any data is read.
	 */
	public ConnectedClient(String address, int num_port, Socket s, TCPIPServer Serv, boolean start) {
		this.num_port = num_port;
		this.s = s;
		this.address = address;
		this.Serv = Serv;
		setDaemon(true);
        setPriority(NORM_PRIORITY);
		if (start)
		{
			start();
		}
	}
	
	public void startThread()
	{
		start();
	}

    /**
     * While the grab flag is set, run() skips reads so the caller can read the socket itself;
     * freeInputStream hands reading back. Returns the socket's input stream, or null once the
     * socket is closed.
     */
    public InputStream getInputStream() {
    	// Set before the closed check, so even a null return leaves run skipping reads until
    	// freeInputStream is called.
    	grabInputStream = true;    	
    	InputStream ret = null;
	    	try {
	    	if(!s.isClosed()) {
		    	try {
		    		ret = s.getInputStream();
				} catch (IOException e) {
					TCPIP.LOG.error("Exception: ", e);
					
					s.close();
					Serv.clients.remove(this);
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

    @Override
	public void run() {		    
        try{

            	if(!s.isClosed()) {
                	this.inputStream = s.getInputStream();
                    this.outputStream = s.getOutputStream();    		
            	}

        		Serv.clients.add(this);
        		
	    		while (!s.isClosed()) {
	    			byte buf[] = new byte[65536];
	    			int len=0;
	    			try {
		    			// While the stream is grabbed, len stays 0, so the pass only reaches the
		    			// wait and the close checks.
		    			if(!grabInputStream) {
			    			len = this.inputStream.read(buf);		
			    		}	    		
	    			} 			
	    			catch (Exception ex) {
	    				TCPIP.LOG.error("Exception: ", ex);
	    				
	    				s.close();
	    				Serv.clients.remove(this);
	    				
	    				return;
	    			}

		    		TimeServices.wait(2);
					if(len > 0) {
				    	// The cp1251 string only feeds the logs; the queue gets raw values masked
				    	// with 0xFF, so byte -56 becomes char 200.
				    	String data = new String(buf,0,len, "cp1251");    
				    	synchronized(TCPServerReceivedQueue) {
				    		for(int i = 0; i < len; i++) {
				    			TCPServerReceivedQueue.add( (char) (buf[i] & 0xFF));
				    		}
				    	}
				    	TCPIP.LOG.debug("RECEIVED_DATA: " + data);
                        TCPIP.LOG.debug("RECEIVED_DATA (HEX BYTES): " + Systems.toHexString(data.toCharArray()) );
					}
					// -1 means the peer ended the stream; closing the socket ends the while loop
					// at its next check.
					if(len==-1) {
						s.close();
						Serv.clients.remove(this);
					}

					if (closeServer ==true) {
						s.close();
						Serv.clients.remove(this);
					}
		    	}
			TCPIP.LOG.info("socket: " + s.getInetAddress() + ":" + s.getPort() + " closed");
        }
        catch( SocketException sctEx ) {
        	TCPIP.LOG.error("Socket Exception: ", sctEx);
        }
        catch( EOFException eofExc ) {
        	TCPIP.LOG.error("EOF Exception: ", eofExc);
        }
        catch( IOException ioExc ) {
        	TCPIP.LOG.error("IO Exception: ", ioExc);
        }

	}
	
	/**
	 * Keeps the low 8 bits of each char, so 'A' (0x41) stays 0x41 and char 0x0410 becomes 0x10;
	 * when anything fails it logs and returns false instead of throwing.
	 */
	public boolean send(String data) throws Exception {
		boolean ret = false;
		try {			
			
			char[] tmpBytes = new char[data.length()];
			data.getChars(0, data.length(), tmpBytes, 0);
			
			byte[] packetBytes = new byte[data.length()];
			for (int i = 0; i < packetBytes.length; i++) {
				packetBytes[i] = (byte) tmpBytes[i];
			}

			new DataWriter(s.getOutputStream(), packetBytes, 0, packetBytes.length);
			
			ret = true;
		}
		catch(Exception e) {
			TCPIP.LOG.error("Send data to client Exception: ", e);	
			ret = false;
		}
		
		return ret;
	}
	
	public void stopConnectedClient() {
		try {	
			// Closing makes a read blocked in run throw, so run closes the socket, leaves the
			// server's list and returns.
			s.close();
		} catch (IOException e) {
			TCPIP.LOG.error("Stopping client Exception: ", e);			
		}
	}
	
	public int getPort() {
		return s.getPort();
	}
			
			
}
