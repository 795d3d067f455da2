package com.fenvilia.connectivity;

import android.util.Log;

import com.fenvilia.services.CommonService;
import com.fenvilia.util.BXLUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;

/**
 * TCP counterpart of BluetoothService, with the same single-thread executor lifecycle. After
 * stop() a new instance is needed.
 */
public class NetworkService {
	// Constants that indicate the current connection state
	static final int STATE_NONE = 0; // we're doing nothing
	static final int STATE_CONNECTING = 1; // now initiating an outgoing
											// connection
	static final int STATE_CONNECTED = 2; // now connected to a remote device

	// Debugging
	@SuppressWarnings("unused")
	private static final String TAG = NetworkService.class.getSimpleName();

	// Member fields
	private ConnectCallable connectCallable;
	private ConnectedThread connectedThread;
	private int state;
	private String connectedAddress = null;
	private final ExecutorService executorService;
	private final CommonService service;

	// Input/output queue buffers
	private final BlockingQueue<byte[]> readQueue;

	/*
	 * Constructor. Prepares a new Network connection.
	 * 
	 * @param service The service notified about power state changes
	 * 
	 * @param readQueue The queue receiving the read data
	 */
	public NetworkService(CommonService service, BlockingQueue<byte[]> readQueue) {
		executorService = Executors.newSingleThreadExecutor();
		state = STATE_NONE;
		this.service = service;
		this.readQueue = readQueue;	
	}

	/*
	 * Set the current state of the connection
	 * 
	 * @param state An integer defining the current connection state
	 */
	private synchronized void setState(int state) {
		this.state = state;
	}

	/*
	 * @return the current connection state.
	 */
	synchronized int getState() {
		return state;
	}

	/*
	 * Attempt make a connection to the given device.
	 * 
	 * @param address Device address
	 * @param port Port number
	 */
	public synchronized void connect(String address, int port) throws InterruptedException,  ExecutionException, IOException {
		// Cancel any thread currently connecting
		if (state == STATE_CONNECTING && this.connectCallable != null) {
			this.connectCallable.cancel();
			this.connectCallable = null;
		}
	
		// Cancel any thread currently read data
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}	
	
		// Start the thread to connect with the given device
		setState(STATE_CONNECTING);			
		this.connectCallable = new ConnectCallable(address, port);
		
		Socket socket = null; 
		try {
			Future<Socket> future = executorService.submit(this.connectCallable);
			// Socket.connect is given no timeout here, so any limit comes from the caller's
			// Future.get.
			socket = future.get();
		} catch (InterruptedException | ExecutionException e) {
			stop();
			throw e;
        }
		
		this.connectCallable = null;
		
		connected(socket);
	}

	/*
	 * This task attempts to make a connection to the NetworkDevice.
	 */
	private class ConnectCallable implements Callable<Socket> {
		final String address;
		final int port;
		final Socket socket;

		public ConnectCallable(String address, int port) throws IOException {
			this.address = address;
			this.port = port;
			this.socket = new Socket();				
		}

		@Override
		public Socket call() throws Exception {
			// Make a connection to the Socket
			try {
				InetSocketAddress inetSockAddress = new InetSocketAddress(this.address, port);
				socket.connect(inetSockAddress);    //Blocking call
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException e2) {
				}
				throw e;
			}
			return socket;
		}
		
		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	/*
	 * Start the ConnectedThread to begin managing a Network connection.
	 * @param socket  The Socket on which the connection was made
	 * @throws InterruptedException
	 */
	private synchronized void connected(Socket socket) throws InterruptedException {
	
		if (connectCallable != null) {
			connectCallable = null;
		}
	
		if (connectedThread != null) {
			connectedThread.cancel(); 
			connectedThread = null;
		}
	
		// Start the thread to manage the connection and a read data
		connectedThread = new ConnectedThread(socket);
		executorService.execute(connectedThread);
	
		// The value is taken after the connect, so getInetAddress() is non-null; the result has
		// the form "/host-ip".
		connectedAddress = socket.getInetAddress().toString();
		setState(STATE_CONNECTED);
	}
	
	/*
	 * Stop all threads
	 */
	public synchronized void stop() {
	
		if (connectCallable != null) {
			connectCallable.cancel();
			connectCallable = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		
		// As in BluetoothService, the sockets are closed before the executor is shut down, so the
		// reader is woken by an IOException as well as by the interrupt.
		this.executorService.shutdownNow();
		try{
			while(!this.executorService.awaitTermination(100, TimeUnit.MILLISECONDS)){}
		}catch(InterruptedException e){/* Nothing */} 

		setState(STATE_NONE);
	}

	/*
	 * Write to the ConnectedThread while holding the service lock
	 * 
	 * @param data
	 *            The byte array to write
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(byte[] data) {
		// The lock keeps connectedThread from being cleared while a write is in progress. When not
		// connected, the data is dropped.
		synchronized (this) {
			if (state != STATE_CONNECTED)
				return;
			
			connectedThread.write(data);
		}
	}
	
	/*
	 * This thread manages a Network connection during output and input.
	 */
	private class ConnectedThread extends Thread {
		final Socket socket;
		final InputStream inputStream;
		final OutputStream outputStream;
		byte[] buffer = new byte[1024];

		public ConnectedThread(Socket s) {
			this.socket = s;
			InputStream streamIn = null;
			OutputStream streamOut = null;

			try {
				streamIn = this.socket.getInputStream();
				streamOut = this.socket.getOutputStream();
			} catch (IOException e) {
			}

			this.inputStream = streamIn;
			this.outputStream = streamOut;
		}

		@Override
		public void run() {
			int bytes;

			// Keep listening to the Input Stream while connected
			try {
				while (Thread.currentThread().isInterrupted() == false) {
					try {
						Log.d("SATAN","BBBBBBBBBBBBBBBBBBBBB");
						// Read from the Input Stream; the end of the stream means the printer closed it
						bytes = inputStream.read(buffer);
						Log.d("SATAN","1111111111");
						if (bytes > 0) {
							Log.d("SATAN","22222222222");
							byte[] receiveBuffer = BXLUtility.copyOfRange(buffer, 0, bytes);
							readQueue.put(receiveBuffer);
							Log.d("SATAN","3333333333");
						} else if (bytes < 0) {
							throw new IOException("Connection closed by the printer");
						}
						Log.d("SATAN","44444444444444");
					} catch (IOException e) {
						// Any read failure, including the one caused by stop() closing the socket,
						// is reported as power state JPOS_PS_OFF_OFFLINE.
						service.setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, true);
						break;
					}
				}
				Log.d("SATAN","THREAD EXIT!!!!!");
			} catch (InterruptedException e) {
				//Return normally when the thread's interrupt flag is set 
			}
		}

		/*
		 * Write to the connected OutStream.
		 * 
		 * @param data The bytes to write
		 */
		void write(byte[] data) {
			try {
				Log.d("SATAN","TTTTTTTTTTTTTTT");
				// The whole array is written in one call, with no chunking or flush.
				this.outputStream.write(data);
			} catch (IOException e) {			
			}
		}

		/*
		 * Close the Network socket.
		 */
		public void cancel() {
			try {
				socket.close();
			} catch (IOException e){
			}
		}
	}

}
