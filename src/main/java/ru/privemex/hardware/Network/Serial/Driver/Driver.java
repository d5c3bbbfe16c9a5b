/*
 * Loads the native RXTX serial library that the gnu.io classes need. It picks the library file for
 * the current OS and JVM architecture, copies it from the classpath into a temp file, and loads it
 * with System.load. The constructor also configures log4j from ./log4j.xml and runs start() right
 * away. The static LOG field is the shared logger for the other driver classes. stop() removes the
 * temp file afterwards.
 */
package ru.privemex.hardware.Network.Serial.Driver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

import ru.privemex.utils.Systems;

public class Driver {

	private boolean libLoad = true;
	public static final Logger LOG = Logger.getLogger(Driver.class);

	File dll = null;
	
	public Driver(boolean libLoad) {
		DOMConfigurator.configure("./log4j.xml");

		LOG.info("Starting serial port driver");
		
		this.libLoad = libLoad;		
		
		// Loading happens during construction, so a Driver(true) must exist before any SerialPort
		// enumerates or opens ports.
		start();
	}
	public void stop() {
		if (dll != null) {
			try {
				LOG.info("Deleting driver temp file...");
				if (!dll.delete())
					LOG.error("Error while deleting driver temp file!");
			} catch (Exception e) {
				LOG.error("Error while deleting driver temp file!", e);
			}
		}
	}

	public void start() {
		if (libLoad) {
			try {

				if (Systems.isWindows()) 	LOG.info("Is Windows OS");
				LOG.info("OS version:" + Systems.getOSVerion());
				
				LOG.info("Loading library for serial port");								
				
				URL res = null;
				
				if (Systems.isWindows()) { //Windows
					if (Systems.isX32archJava()) 	
						res = Driver.class.getResource("/rxtxSerialx32.dll");
					if (Systems.isX64archJava()) 	
						res = Driver.class.getResource("/rxtxSerialx64.dll");
				}
				
				// The checks are not exclusive; a later match overwrites res, so on Linux the ARM
				// library wins whenever isARMarch() is true.
				if (Systems.isLinux()) { //Linux 				
					if (Systems.isX32archJava()) 	
						res = Driver.class.getResource("/librxtxSerialx32.so");
					if (Systems.isX64archJava()) 	
						res = Driver.class.getResource("/librxtxSerialx64.so");
					if (Systems.isARMarch()) 	
						res = Driver.class.getResource("/librxtxSerial-arm.so");				
				}					
	         	              	
				// If no resource matched, res is null; the resulting exception lands in the
				// Throwable catch below and the library stays unloaded.
				InputStream  is = res.openStream();
				
				if (Systems.isWindows()) { //Windows
					dll = File.createTempFile("rxtxSerial", ".dll");
				}

				if (Systems.isLinux()) { //Linux
					dll = File.createTempFile("librxtxSerial", ".so");					
				}
				
				// The unknown-OS case is checked only after the resource stream is opened, and it
				// ends the whole JVM rather than returning.
				if (!Systems.isLinux() && !Systems.isWindows()) {
					LOG.info("Unknown OS");
					System.exit(1);
				}	
			
				FileOutputStream fos = new FileOutputStream( dll);
			    byte[] array = new byte[1024];
			    // Copies in chunks of up to 1024 bytes; i is the count read by each call, and -1
			    // ends the loop at end of stream.
			    for (int i = is.read(array);i != -1;i = is.read(array))
			    {
			    	fos.write(array,0,i);			    	
			    } 
			    fos.close();
			    is.close();			    

				System.load(dll.getAbsolutePath());
				
				LOG.info("Library for serial port is loaded!");
				
			} catch (Throwable e) {
				// Every failure, including linkage errors, is only logged. Later gnu.io calls then
				// fail, and getPortsList catches that as UnsatisfiedLinkError.
				LOG.error("Library for serial port is not loaded!: ", e);
			}	
		}
	}

	/**
	 * Returns a new, unopened port on each call, each with its own receive queue.
	 */
	public SerialPort getSerialPort() {
		return new SerialPort();
	}
}
