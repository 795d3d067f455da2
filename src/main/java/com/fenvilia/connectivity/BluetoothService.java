package com.fenvilia.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenvilia.services.CommonService;
import com.fenvilia.util.BXLUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jpos.JposConst;

/**
 * Manages one RFCOMM connection over the Serial Port Profile. A single-thread executor first runs
 * the connect task and then the reader, so the reader starts only after the connect task has
 * returned. Once stop() has shut that executor down, this instance cannot connect again, and
 * ConnectivityManager builds a new one for each connection.
 */
public class BluetoothService {
	// Constants that indicate the current connection state
	static final int STATE_NONE = 0; // we're doing nothing
	static final int STATE_CONNECTING = 1; // now initiating an outgoing
											// connection
	static final int STATE_CONNECTED = 2; // now connected to a remote device

	// Debugging
	@SuppressWarnings("unused")
	private static final String TAG = BluetoothService.class.getSimpleName();

	// Serial Port Profile UUID
	private static final UUID SERIAL_PORT_PROFILE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Member fields
	private final BluetoothAdapter bluetoothAdapter;
	private ConnectCallable connectCallable;
	private ConnectedThread connectedThread;
	private int state;
	private String connectedDeviceName = null;
	private String connectedDeviceAddr = null;
	private final ExecutorService executorService;
	private final CommonService service;
	private final Context context;

	// Input/output queue buffers
	private final BlockingQueue<byte[]> readQueue;

	/*
	 * receiver is module broadcast from bluetooth.
	 * Check if bluetooth connections is remotely disconnected and update its power state.
	 */
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        
	        // This receiver is registered only after connected() has set connectedDeviceAddr, so
	        // events are filtered to the device this instance connected to.
	        if(connectedDeviceAddr.equals(device.getAddress()) == false) return;
	        
	        if(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)){
	        	//Bluetooth connection is requested to disconnect
	        }else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
	        	//Bluetooth connection is disconnected
        		service.setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, true);
	        }
		}
	};
	
	/*
	 * Constructor. Prepares a new Bluetooth connection.
	 * 
	 * @param context The Context used to register the broadcast receiver
	 * 
	 * @param service The service notified about power state changes
	 * 
	 * @param readQueue The queue receiving the read data
	 */
	public BluetoothService(Context context, CommonService service, BlockingQueue<byte[]> readQueue) {
		// This is a single worker thread, so the reader submitted in connected() queues behind any
		// connect task still running on it.
		executorService = Executors.newSingleThreadExecutor();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		state = STATE_NONE;
		this.context = context;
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
	 * @return the name of connected device Bluetooth system.
	 */
	String getDeviceName() {
		return connectedDeviceName;
	}
	
	/*
	 * Attempt make a connection to the given device
	 * 
	 * @param device
	 *            The BluetoothDevice to connect
	 * @param secure
	 *            Socket Security type - Secure (true) , Insecure (false)
	 * @throws IOException
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) throws InterruptedException,  ExecutionException, IOException {
		// Cancel any thread currently connecting
		if (state == STATE_CONNECTING && this.connectCallable != null) {
			// Closing the socket makes a connect() that is blocked on it fail with an IOException,
			// which ends the earlier task.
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
		this.connectCallable = new ConnectCallable(device, secure);
		
		ConnectionInfo connectionInfo = null; 
		try {
			Future<ConnectionInfo> future = executorService.submit(this.connectCallable);
			// This waits with no limit; socket.connect() returns only on success or an exception.
			connectionInfo = future.get();
		} catch (InterruptedException | ExecutionException e) {
			// The executor is shut down on any failure, so this instance cannot be connected again
			// afterwards.
			stop();
			throw e;
        }
		
		this.connectCallable = null;
		
		// The IOException declared on this method comes from building the socket in the
		// ConnectCallable constructor, not from the connect itself.
		this.connected(connectionInfo.socket, connectionInfo.device, connectionInfo.socketType);
	}

	/*
	 * Attempt make a connection to the given device.
	 * 
	 * @param device
	 *            The BluetoothDevice to connect
	 * @param secure
	 *            Socket Security type - Secure (true) , Insecure (false)
	 * @param timeout
	 *            Maximum waiting time in milliseconds
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure, int timeout) throws InterruptedException,  ExecutionException, IOException, TimeoutException {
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
		this.connectCallable = new ConnectCallable(device, secure);
		
		ConnectionInfo connectionInfo = null; 
		try {
			Future<ConnectionInfo> future = executorService.submit(this.connectCallable);
			// On timeout, stop() closes the socket, which ends the connect task that is still
			// blocked.
			connectionInfo = future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			stop();
			throw e;
        }
		
		this.connectCallable = null;
		
		this.connected(connectionInfo.socket, connectionInfo.device, connectionInfo.socketType);
	}
	
	/*
	 * This task attempts to make a connection to the BluetoothDevice.
	 */
	private class ConnectCallable implements Callable<ConnectionInfo> {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;
		private String socketType;

		/**
		 * The socket is created here on the calling thread, so a failure to create it is thrown
		 * from connect() before anything is submitted.
		 */
		public ConnectCallable(BluetoothDevice device, boolean secure) throws IOException {
			this.device = device;
			socketType = secure ? "Secure" : "Insecure";

			// Get a BluetoothSocket for a connection with the given
			// BluetoothDevice
			BluetoothSocket tmpSocket = null;
			
			try {
				if (secure) {
					tmpSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE_UUID);
				} else {
					tmpSocket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE_UUID);
				}
			} catch (IOException e) {
				throw e;
			}
			this.socket = tmpSocket;
		}

		@Override
		public ConnectionInfo call() throws Exception {
			// Always cancel discovery because it will slow down a connection
			bluetoothAdapter.cancelDiscovery();

			// Make a connection to the BluetoothSocket
			try {
				// This is a blocking call and will only return on a
				// successful connection or an exception
				socket.connect();
			} catch (IOException e) {
				try {
					// The socket is closed before rethrowing, so a failed attempt does not leave
					// an open handle behind.
					socket.close();
				} catch (IOException e2) {
				}
				throw e;
			}
			return new ConnectionInfo(socket, this.device, this.socketType);
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	/*
	 * Start the ConnectedThread to begin managing a Bluetooth connection.
	 * 
	 * @param socket The BluetoothSocket on which the connection was made
	 * @param device The BluetoothDevice that has been connected
	 * @param socketType The socket type of the connection.
	 * @throws InterruptedException
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, String socketType) throws InterruptedException {	
		if (connectCallable != null) {
			connectCallable = null;
		}
	
		if (connectedThread != null) {
			connectedThread.cancel(); 
			connectedThread = null;
		}
	
		// Start the thread to manage the connection and a read data
		connectedThread = new ConnectedThread(socket, socketType);
		// The reader runs on the same single thread as the connect task, which has already
		// returned.
		executorService.execute(connectedThread);
	
		connectedDeviceName = device.getName();
		connectedDeviceAddr = device.getAddress();
		
		/*
		 * Register the BroadcastReceiver module broadcast.
		 */
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// stop() unregisters this receiver and ignores IllegalArgumentException, so stopping
		// without a prior registration is harmless.
		context.registerReceiver(mReceiver, filter);
		// The state becomes CONNECTED only after the reader and receiver are in place, so write()
		// never sees a null connectedThread.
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
		
		// The sockets are closed first, since a connect blocked in the socket does not answer an
		// interrupt. The wait loop then retries every 100 ms until the executor has terminated.
		this.executorService.shutdownNow();
		try{
			while(!this.executorService.awaitTermination(100, TimeUnit.MILLISECONDS)){}
		}catch(InterruptedException e){/* Nothing */} 
			
		/*
		 * unRegister the BroadcastReceiver module broadcast.
		 */
		try{
			context.unregisterReceiver(mReceiver);
		}catch(IllegalArgumentException e){}

		connectedDeviceName = null;
		connectedDeviceAddr = null;
		// disconnect() in ConnectivityManager spins until this STATE_NONE is set.
		setState(STATE_NONE);
	}

	/*
	 * Write to the ConnectedThread while holding the service lock
	 * 
	 * @param data
	 *            The byte array to write
	 * @param packetSize
	 *            Packet size
	 * @param interval
	 *            Transmission interval
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(byte[] data, int packetSize, int interval) {
		// Holding the lock keeps stop() from clearing connectedThread during the write. When not
		// connected, the data is dropped silently.
		synchronized (this) {
			if (state != STATE_CONNECTED)
				return;
			
			connectedThread.MAX_PACKET_SIZE = packetSize;
			connectedThread.SLEEP_TIME = interval;
			connectedThread.write(data);
		}
	}
	
	/*
	 * This thread manages a Bluetooth connection during output and input.
	 */
	private class ConnectedThread extends Thread {
		BluetoothSocket socket;
		InputStream inputStream;
		OutputStream outputStream;
		/**
		 * These are the pause between chunks in milliseconds and the largest chunk written at
		 * once; BluetoothService.write sets both before each write.
		 */
		int SLEEP_TIME = 50;
		int MAX_PACKET_SIZE = 500;
		byte[] buffer = new byte[1024];

		public ConnectedThread(BluetoothSocket s, String socketType) {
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
				// This loop checks available() before each read, so it polls without blocking
				// until it is interrupted.
				while (Thread.currentThread().isInterrupted() == false) {
					try {
						// Read from the Input Stream
						if (inputStream != null) {
							if (inputStream.available() > 0) {
								bytes = inputStream.read(buffer);
								if (bytes > 0) {
									byte[] receiveBuffer = BXLUtility.copyOfRange(buffer, 0, bytes);
									// put() blocks while the queue is full; an interrupt there
									// exits through the outer catch.
									readQueue.put(receiveBuffer);
								} 
							}
						}
					} catch (IOException e) {
						// A read error ends the loop without reporting a power state. Disconnects
						// are signalled by the ACL broadcast instead.
						break;
					}
				}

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
			int total = 0;
			int writeSize;
			try {
				while(true){
					// The data is split into chunks of at most MAX_PACKET_SIZE bytes, with a
					// SLEEP_TIME sleep between them. For example, 1200 bytes at 500 go out as 500,
					// 500 and 200, with two sleeps. An empty array causes one write of zero bytes.
					if(data.length - total > MAX_PACKET_SIZE){
						writeSize = MAX_PACKET_SIZE;
					}else{
						writeSize = data.length - total;
					}
					this.outputStream.write(data, total, writeSize);
					this.outputStream.flush();
					
					total += writeSize;
					if(total < data.length){
						Thread.sleep(SLEEP_TIME);
					}else{
						break;
					}
				}
			} catch (IOException e) {			
			} catch (InterruptedException e) {
			}
		}

		/*
		 * Close the Bluetooth socket.
		 */
		public void cancel() {
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e){
			}
		}
	}

	/**
	 * Carries the result of ConnectCallable back across the Future.
	 */
	private class ConnectionInfo {
		final BluetoothSocket socket;
		final BluetoothDevice device;
		final String socketType;
		public ConnectionInfo(BluetoothSocket socket, BluetoothDevice device, String socketType) {
			this.socket = socket;
			this.device = device;
			this.socketType = socketType;
		}
	}
}
