/*
 * Holds the log4j logger shared by the TCP/IP classes; constructing an instance loads the log4j
 * configuration from ./log4j.xml in the working directory.
 */
package ru.privemex.hardware.Network.TCPIP;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class TCPIP {
	
	public static final Logger LOG = Logger.getLogger(TCPIP.class);
	
	public TCPIP()
	{
		init();		
	}
	
	private void init()
	{
		DOMConfigurator.configure("./log4j.xml");
        LOG.info("Starting TCPIP");		
	}		

}
