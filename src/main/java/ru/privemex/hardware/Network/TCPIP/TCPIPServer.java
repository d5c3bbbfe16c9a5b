package ru.privemex.hardware.Network.TCPIP;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import ru.privemex.utils.TimeServices;

/**
 * Accepts connections on one address and port on its own thread, starting one ConnectedClient per
 * connection; clients add themselves to clients.
 */
public class TCPIPServer extends Thread {
    private boolean working = false;
	public ConnectedClient srv;	
	Socket fromClient = null;
	String address;
	int num_port;
	ServerSocket server;
    public ArrayList<ConnectedClient> clients = new ArrayList<ConnectedClient>();

	public TCPIPServer(String address, int num_port) {
		try {
            // A backlog of 0 lets ServerSocket use its default queue length.
            server = new ServerSocket(num_port, 0, InetAddress.getByName(address));
			working = true;
		} catch(Exception e) {
			working = false;
			TCPIP.LOG.error("Server Socket Exception: "+ e);
		}
		this.address = address;
		this.num_port = num_port;
		this.start();
	}	
	
	@Override
	public void run() {
	    try {
	    	TCPIP.LOG.info("server is started: address"+address+"; port:"+num_port);
	    	
	    	working = true;
	    	while(working) {
		        // Wait for the connection from client
	    		fromClient = server.accept();
		
		        // Create a new thread for the connection
	    		srv = new ConnectedClient(address, num_port, fromClient,this);
				
		        TCPIP.LOG.info("connected client, port "+ fromClient.getPort()+" adress: "+fromClient.getInetAddress());								
	    	}
	    	clients.clear();
		} catch(Exception e) { 
			TCPIP.LOG.error("init error: ", e);	
			
			working = false;
			TimeServices.wait(350);
		}
	}

	public boolean isWorking() {
		return working;
	}

	/**
	 * Closing the server socket makes the blocked accept() throw, ending run(); each client's
	 * socket is closed after that. A server that failed to bind has no socket to close.
	 */
	public void stopServer() {
		working = false;			
		
		try {
			if (server != null)
				server.close();
			synchronized (this) {
				for (int i = 0; i < clients.size(); i++) {
					clients.get(i).stopConnectedClient();
				}
			}
		} catch(IOException e) {
			TCPIP.LOG.error("stop server exception: ", e);
		}
	}
}
