package com.fenvilia.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.fenvilia.services.CommonService;
import com.fenvilia.util.BXLUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jpos.JposConst;
import jpos.events.JposEvent;

/**
 * Manages a TCP connection to a printer over Wi-Fi Direct: asks WifiP2pManager to connect to the
 * peer, waits for the connection info that names the group owner, then opens a socket to it. The
 * manager's callbacks and broadcasts arrive on this instance's own HandlerThread, so they do not
 * depend on the caller's thread. After disconnect() a new instance is needed.
 */
public class WifiP2pService {
	// Debugging
	@SuppressWarnings("unused")
	private static final String TAG = WifiP2pService.class.getSimpleName();

	// Member fields
	private final Context context;
	private final CommonService service;
	private final BlockingQueue<byte[]> readQueue;
	private final WifiP2pManager wifiP2pManager;
	private final HandlerThread handlerThread;
	private final WifiP2pManager.Channel channel;
	private final ExecutorService executorService;
	private Socket socket;
	private WifiP2pInfo connectionInfo = null;
	/**
	 * Reasons passed to onFailure are zero or more, so -1 means no failure yet.
	 */
	private int failureReason = -1;
	private boolean stopped = false;
	private volatile boolean connected = false;

	/*
	 * The connection info comes with WIFI_P2P_CONNECTION_CHANGED_ACTION (a sticky broadcast); only
	 * a formed group with a known owner address is taken.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
			// Broadcasts for a group not yet formed are ignored, so the wait in connect() goes on
			// until a usable one arrives.
			if (info != null && info.groupFormed && info.groupOwnerAddress != null) {
				synchronized (WifiP2pService.this) {
					connectionInfo = info;
					WifiP2pService.this.notifyAll();
				}
			}
		}
	};

	/*
	 * Constructor. Prepares a new Wi-Fi Direct connection.
	 * 
	 * @param context The Context that gives the WifiP2pManager
	 * 
	 * @param service The service notified about power state changes
	 * 
	 * @param readQueue The queue receiving the read data
	 * 
	 * @param eventQueue Not used: events go out through service
	 */
	public WifiP2pService(Context context, CommonService service, BlockingQueue<byte[]> readQueue, BlockingQueue<JposEvent> eventQueue) {
		this.context = context;
		this.service = service;
		this.readQueue = readQueue;
		this.executorService = Executors.newSingleThreadExecutor();
		this.wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		this.handlerThread = new HandlerThread(TAG);
		this.handlerThread.start();
		// This channel's callbacks go to the handler thread's looper, so they run while the caller
		// waits in connect().
		this.channel = wifiP2pManager.initialize(context, handlerThread.getLooper(), null);
	}

	/*
	 * Connects to the peer and opens a TCP socket to the group owner. Blocks until connected;
	 * throws TimeoutException when the group owner is not known within the timeout (zero or less
	 * waits without a limit), IOException when the manager refuses or the socket fails.
	 * 
	 * @param address Peer's device address
	 * @param port Port number
	 * @param timeout Maximum waiting time in milliseconds
	 */
	public synchronized void connect(String address, int port, int timeout) throws IOException, InterruptedException, TimeoutException {
		// With a timeout of zero or less the deadline is never reached.
		long deadline = (timeout > 0) ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;

		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = address;
		config.wps.setup = WpsInfo.PBC;
		wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				// The group owner's address follows in the connection info
			}

			@Override
			public void onFailure(int reason) {
				synchronized (WifiP2pService.this) {
					failureReason = reason;
					WifiP2pService.this.notifyAll();
				}
			}
		});
		// Registered after the connect request; being sticky, the broadcast also delivers the
		// current state, so a group already formed ends the wait at once.
		context.registerReceiver(receiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION), null, new Handler(handlerThread.getLooper()));

		// wait() releases the lock so onReceive, onFailure and disconnect() can get in; stopped is
		// checked first below, so a disconnect wins over a result that arrives at the same time.
		while (connectionInfo == null && failureReason < 0 && !stopped) {
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) {
				throw new TimeoutException("No Wi-Fi Direct group with " + address + " within " + timeout + " ms");
			}
			wait(remaining);
		}
		if (stopped) {
			throw new IOException("Connection stopped");
		}
		if (connectionInfo == null) {
			throw new IOException("Wi-Fi Direct connect to " + address + " failed, reason " + failureReason);
		}

		Socket newSocket = new Socket();
		try {
			long remaining = deadline - System.currentTimeMillis();
			// Socket.connect treats 0 as no limit, so what is left of the timeout is kept at 1 ms
			// or more: a 5000 ms timeout with 5200 ms spent gives 1, not 0.
			newSocket.connect(new InetSocketAddress(connectionInfo.groupOwnerAddress, port), (timeout > 0) ? (int) Math.max(remaining, 1) : 0);
		} catch (IOException e) {
			newSocket.close();
			throw e;
		}
		// Set only after the socket connects, so write() drops data until then.
		socket = newSocket;
		connected = true;
		executorService.execute(new ReadRunnable(socket.getInputStream()));
	}

	/*
	 * Write to the socket. When not connected, the data is dropped.
	 * 
	 * @param data The bytes to write
	 */
	public synchronized void write(byte[] data) {
		if (!connected) {
			return;
		}
		try {
			OutputStream outputStream = socket.getOutputStream();
			outputStream.write(data);
			outputStream.flush();
		} catch (IOException e) {
		}
	}

	/*
	 * Closes the socket and removes the group.
	 */
	public void disconnect() {
		synchronized (this) {
			// stopped wakes a waiting connect(); connected is cleared before the socket closes, so
			// the reader's end of stream is not reported as a lost printer.
			stopped = true;
			connected = false;
			// Wakes a connect() that is waiting
			notifyAll();
			try {
				// Throws IllegalArgumentException when connect() never registered the receiver.
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {}
			}
		}

		// Interrupts the reader and waits, checking every 100 ms, until it has ended.
		this.executorService.shutdownNow();
		try {
			while (!this.executorService.awaitTermination(100, TimeUnit.MILLISECONDS)) {}
		} catch (InterruptedException e) {/* Nothing */}

		// Runs after the reader has ended; once the handler thread quits, this instance cannot
		// connect again.
		wifiP2pManager.removeGroup(channel, null);
		handlerThread.quitSafely();
	}

	/*
	 * Reads the socket into readQueue until it ends.
	 */
	private class ReadRunnable implements Runnable {
		private final InputStream inputStream;
		private final byte[] buffer = new byte[1024];

		ReadRunnable(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		@Override
		public void run() {
			try {
				int bytes;
				while ((bytes = inputStream.read(buffer)) > 0) {
					// Copied because the buffer is reused by the next read.
					readQueue.put(BXLUtility.copyOfRange(buffer, 0, bytes));
				}
			} catch (IOException e) {
				// Ends the loop like the end of the stream
			} catch (InterruptedException e) {
				// Interrupted while queuing data: returns without reporting a power state.
				return;
			}
			// The end of the stream while still connected means the printer is gone; after
			// disconnect() the closed socket is not reported.
			if (connected) {
				service.setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, true);
			}
		}
	}
}
