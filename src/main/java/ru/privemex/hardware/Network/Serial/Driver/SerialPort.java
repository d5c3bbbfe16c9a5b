/*
 * Wraps one gnu.io serial port. openPort finds the named port, opens it and registers this object
 * as its event listener. It then applies the line settings and keeps its input and output streams.
 * Incoming bytes arrive through serialEvent and go into SerialReceivedQueue, which consumers
 * drain. send hands outgoing bytes to a DataWriter thread that writes to the shared output stream.
 * Most getters and setters forward to the underlying port and throw while no port has been opened.
 */
package ru.privemex.hardware.Network.Serial.Driver;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TooManyListenersException;

public class SerialPort implements SerialPortEventListener {

	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;

	/**
	 * These values and the data and stop bit values reach gnu.io unchanged through openPort and
	 * setSerialPortParams.
	 */
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;
	
	public static final int STOPBITS_1   = 1;
	public static final int STOPBITS_2   = 2;
	public static final int STOPBITS_1_5 = 3;

	/**
	 * Each flow-control value is its own bit, so modes combine with OR; RTSCTS_IN | RTSCTS_OUT is
	 * 3.
	 */
	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;
	public static final int FLOWCONTROL_XONXOFF_IN = 4;
	public static final int FLOWCONTROL_XONXOFF_OUT = 8;		

	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private gnu.io.SerialPort serialPort = null;
	private boolean isOpened = false;

	/**
	 * Filled by serialEvent on the gnu.io event thread; read by whatever consumer holds this
	 * public reference.
	 */
	public Queue SerialReceivedQueue = new Queue(32768);
	
	/**
	 * Returns an empty list when the native library is missing, because the link error leaves
	 * portEnum null.
	 */
	public ArrayList<String> getPortsList() {
		ArrayList<String> ret = new ArrayList<String>();
	    Enumeration<CommPortIdentifier> portEnum = null;
	    try {
	    	portEnum = CommPortIdentifier.getPortIdentifiers();
	    } catch (UnsatisfiedLinkError linkError) {
	    	Driver.LOG.error("Library for Serial port is NOT LOADED!!!", linkError);
	    }
	    if (portEnum != null) {
		    while(portEnum.hasMoreElements()){
		    	CommPortIdentifier portIdentifier = portEnum.nextElement();
	            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
	            	ret.add(portIdentifier.getName());
		    } 
	    }
		return ret;
	}

	public boolean openPort(String portname, int Baud, int numDataBits, int StopBits, int Parity) {
        try {        	
            Enumeration<CommPortIdentifier> portEnum = gnu.io.CommPortIdentifier.getPortIdentifiers();
                   	
    	    while(portEnum.hasMoreElements()){
            	CommPortIdentifier portIdentifier = portEnum.nextElement();
                // Only serial ports whose name matches exactly are opened, with this class name as
                // owner and a 2000 ms wait if the port is busy.
                if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL && portname.equals(portIdentifier.getName())) {
                	serialPort = (gnu.io.SerialPort)portIdentifier.open(this.getClass().getName(), 2000);
                }
            } 
    	    
            // Each setup step below closes the port and returns false if it fails, so isOpened
            // becomes true only after every step succeeds.
            if (serialPort != null) {
                serialPort.notifyOnDataAvailable(true);
                
            	
                try {
                	serialPort.addEventListener(this);
                } catch (TooManyListenersException e) { 
                	Driver.LOG.error("Error: ", e); 
                	serialPort.close();
                	return false; 
                }
                
                try {                  	
                	serialPort.setSerialPortParams(Baud, numDataBits, StopBits, Parity);
                } catch (UnsupportedCommOperationException e) { 
                	Driver.LOG.error("Error: ", e); 
                	serialPort.close();
                	return false;
                }
		        
                try { 
                	inputStream  = serialPort.getInputStream(); 
                	outputStream = serialPort.getOutputStream(); 
                } catch ( IOException e ) { 
                	Driver.LOG.error("Error: ", e); 
                	serialPort.close();
   				   	return false; 
   				}
            } else {            	
            	// No matching port reaches the generic catch, which logs the name and returns
            	// false.
            	throw new Exception();
            }
        } catch (PortInUseException e) {
        	Driver.LOG.info("port " + portname + " in use!");
        	Driver.LOG.error("Error: ", e);
        	return false;
        } catch (Exception e1) {
        	Driver.LOG.error("Opening port exception [" + portname +"]", e1);
        	return false;
        }
        Driver.LOG.debug("Port opened: " + portname);
        isOpened = true;
        return true;
	}	
	/**
	 * Closing runs on a new thread, so this returns at once and isOpened turns false only later.
	 * The steps run in order (flush, close output, close input, close port, remove listener); an
	 * IOException in one is logged and the rest still run. portname is used only for the log line.
	 */
	public void closePort(final String portname) {
		new Thread(){
			@Override
			public void run(){
				try {
					outputStream.flush();
				} catch (IOException e1) {
					Driver.LOG.error("Error: ", e1);
				}
				try {
					Driver.LOG.info("try to close output stream...");
					outputStream.close();
				} catch (IOException e1) {
					Driver.LOG.error("Error: ", e1);
				}
				try {
					Driver.LOG.info("try to close input stream...");
					inputStream.close();
				} catch (IOException e1) {
					Driver.LOG.error("Error: ", e1);
				}
				if (serialPort != null) {
					serialPort.close();
					serialPort.removeEventListener();
					isOpened = false;
				}
				isOpened = false;
				Driver.LOG.debug("Port closed: " + portname);				
			}
		}.start();		
	}	
	
	public boolean send(String data) {
		boolean ret = false;
	    try{
 	    	// getPortName throws when no port is open; the catch turns that into a false return.
 	    	Driver.LOG.debug("[" +  getPortName() + "] Send to Serial port: " + data);
 	    	// Each char is cast to a byte and keeps its low 8 bits: 'A' (0x41) becomes 0x41, and
 	    	// U+0410 becomes 0x10.
 	    	char[] tmpBytes = new char[data.length()];
 	    	data.getChars(0, data.length(), tmpBytes, 0);
 	    	byte[] packetBytes = new byte[data.length()];
 	    	for (int i=0; i<packetBytes.length; i++)
 	         	packetBytes[i] = (byte) tmpBytes[i];
 	    	
 	    	// The write runs asynchronously, so true means the writer thread was started, not that
 	    	// the bytes reached the port.
 	    	new DataWriter(outputStream, packetBytes, 0, packetBytes.length);

 	    	ret = true;
 	    } catch (Exception e) { 
 	    	Driver.LOG.error("Send Serial Port Exception: ", e);
 	    	ret = false;
 	    }
	    return ret;
	}
	
	public void setSerialPortParams(int Baud, int numDataBits, int StopBits, int Parity) throws Exception {
		if (serialPort != null)
			serialPort.setSerialPortParams(Baud, numDataBits, StopBits, Parity);
		else 
			throw new Exception("Serial port is null");
	}

	public void setDTR(boolean state) throws Exception {
		if (serialPort != null)
			serialPort.setDTR(state);
		else 
			throw new Exception("Serial port is null");
	}
	public boolean isDTR() throws Exception {
		if (serialPort != null)
			return serialPort.isDTR();
		else 
			throw new Exception("Serial port is null");
	}

	public void setRTS(boolean state) throws Exception {
		if (serialPort != null)
			serialPort.setRTS(state);
		else 
			throw new Exception("Serial port is null");
	}
	public boolean isRTS() throws Exception {
		if (serialPort != null)
			return serialPort.isRTS();
		else 
			throw new Exception("Serial port is null");
	}
	public boolean isCTS() throws Exception {
		if (serialPort != null)
			return serialPort.isCTS();
		else 
			throw new Exception("Serial port is null");
	}
	public boolean isDSR() throws Exception {
		if (serialPort != null)
			return serialPort.isDSR();
		else 
			throw new Exception("Serial port is null");
	}
	public boolean isCD() throws Exception {
		if (serialPort != null)
			return serialPort.isCD();
		else 
			throw new Exception("Serial port is null");
	}
	public boolean isRI() throws Exception {
		if (serialPort != null)
			return serialPort.isRI();
		else 
			throw new Exception("Serial port is null");
	}
	
    public int getBaudRate() throws Exception {
		if (serialPort != null)
			return serialPort.getBaudRate();
		else 
			throw new Exception("Serial port is null");
	}
    public int getDataBits() throws Exception {
		if (serialPort != null)
			return serialPort.getDataBits();
		else 
			throw new Exception("Serial port is null");
	}
    public int getStopBits() throws Exception {
		if (serialPort != null)
			return serialPort.getStopBits();
		else 
			throw new Exception("Serial port is null");
	}
    public int getParity() throws Exception {
		if (serialPort != null)
			return serialPort.getParity();
		else 
			throw new Exception("Serial port is null");
	}
	/**
	 * The rethrown exception is new, so the original message and cause are not passed on.
	 */
	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException, Exception {
		try {
			if (serialPort != null)
				serialPort.setFlowControlMode(flowcontrol);
			else 
				throw new Exception("Serial port is null");
		} catch (UnsupportedCommOperationException ucoe) {
			throw new UnsupportedCommOperationException();			
		}
	}
	public int getFlowControlMode() throws Exception {
		if (serialPort != null)
			return serialPort.getFlowControlMode();
		else 
			throw new Exception("Serial port is null");
	}

	public boolean isOpened()
	{
		return isOpened;
	}
	
	/**
	 * Unlike isOpened, this does not report a missing port as false; it throws
	 * NullPointerException.
	 */
	public String getPortName()
	{
		if (serialPort != null)
			return serialPort.getName();
		else 
			throw new NullPointerException("serialPort is null!");
	}
	
	/**
	 * Runs on the gnu.io event thread for each notification; only DATA_AVAILABLE is handled, and
	 * other event types fall through.
	 */
	public void serialEvent(SerialPortEvent ev) {		
		byte[] buffer = new byte[1024];
		switch (ev.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:	  
					Driver.LOG.info("Data available");
					try {
						int len = 0;
						if (serialPort != null)
							len = inputStream.read(buffer);
						if (len > 0) {
							// Holding the Queue object's monitor keeps the whole chunk together
							// for any reader that also locks the Queue, on top of the per-call
							// locking inside Queue.
							synchronized (SerialReceivedQueue) {
								for (int i = 0; i < len; i++)
								{ 
									// Masking with 0xFF turns the signed byte into 0..255, so byte
									// -1 is stored as char 255 instead of 0xFFFF.
									SerialReceivedQueue.add((char) (buffer[i]&0xFF));
								}				
							}	
						} 
						// The log text decodes the bytes with the platform default charset, so it
						// may not match the stored chars.
						Driver.LOG.info("received data: " + new String(buffer, 0, len));
					} catch (IOException ie) { 
						Driver.LOG.error("Error: ", ie);
						// A read failure closes the port asynchronously through closePort.
						closePort(serialPort.getName());
					}
				    
					break;
		}
	}
}
