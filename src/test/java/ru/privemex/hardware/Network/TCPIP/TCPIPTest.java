/*
 * Runs the TCP/IP client and server against plain sockets on the loopback, on ports the system
 * picks.
 */
package ru.privemex.hardware.Network.TCPIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The TCP/IP driver against plain sockets on the loopback.
 */
public class TCPIPTest {
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

	@Test
	public void clientSendsBeforeItsReaderRunsAndClosesItsSocketWhenToldTo() throws Exception {
		// Port 0 takes a free port, and the 5000 ms timeouts keep accept and read from hanging the
		// test.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			TCPIPClient client = new TCPIPClient(LOOPBACK, server.getLocalPort(), false);
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				InputStream in = peer.getInputStream();
				// Sending has to work before the reader thread is started.
				assertTrue(client.send("ab"));
				assertEquals('a', in.read());
				assertEquals('b', in.read());

				// With closeClient set, the client closes its socket once data arrive, and the
				// peer reads that as end of stream, -1.
				client.closeClient = true;
				client.startThread();
				peer.getOutputStream().write('x');
				assertEquals("the client closes its socket", -1, in.read());
			}
		}
	}

	@Test
	public void aServerThatCouldNotBindStops() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The port is already bound by taken, so the server cannot bind, and stopServer must
			// still return without throwing.
			new TCPIPServer(LOOPBACK, taken.getLocalPort()).stopServer();
		}
	}
}
