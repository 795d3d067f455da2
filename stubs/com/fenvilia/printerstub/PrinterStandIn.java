/*
 * Stand-in for the receipt printer on a TCP link (Ethernet, Wi-Fi, Wi-Fi Direct), which can't be
 * had here: a loopback server on the port given at start (0 takes a free one) that keeps every byte
 * it receives and, like the printer once automatic status back is switched on (GS a n, n not 0),
 * answers with the four status bytes of a printer without errors.
 */
package com.fenvilia.printerstub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterStandIn implements Closeable {
	private static final byte GS = 0x1d;
	private static final byte ASB_COMMAND = 0x61;
	// Status with cover closed, paper present, drawer closed and no error
	private static final byte[] STATUS_NO_ERROR = {0x10, 0x00, 0x00, 0x0f};

	private final ServerSocket serverSocket;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final List<Socket> clients = new CopyOnWriteArrayList<>();

	public PrinterStandIn(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread acceptThread = new Thread(this::accept, "PrinterStandIn-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Every byte received so far, over all connections. */
	public synchronized byte[] getReceived() {
		return received.toByteArray();
	}

	/** Drops every open connection, as a printer that is switched off. */
	public void dropConnections() {
		for (Socket client : clients) {
			closeQuietly(client);
		}
	}

	@Override
	public void close() {
		closeQuietly(serverSocket);
		dropConnections();
	}

	private void accept() {
		try {
			while (true) {
				Socket client = serverSocket.accept();
				clients.add(client);
				Thread serveThread = new Thread(() -> serve(client), "PrinterStandIn-client");
				serveThread.setDaemon(true);
				serveThread.start();
			}
		} catch (IOException e) {
			// The server socket was closed
		}
	}

	private void serve(Socket client) {
		// The last two bytes seen, to find GS a n across reads
		int before = -1;
		int last = -1;
		byte[] buffer = new byte[1024];
		try {
			InputStream in = client.getInputStream();
			int count;
			while ((count = in.read(buffer)) > 0) {
				synchronized (this) {
					received.write(buffer, 0, count);
				}
				for (int i = 0; i < count; i++) {
					// Always sends the fixed no-error status, unlike a real printer, which reports
					// its actual cover, paper and drawer state.
					if (before == GS && last == ASB_COMMAND && buffer[i] != 0) {
						client.getOutputStream().write(STATUS_NO_ERROR);
					}
					before = last;
					last = buffer[i];
				}
			}
		} catch (IOException e) {
			// The connection was closed
		} finally {
			clients.remove(client);
			closeQuietly(client);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}
}
