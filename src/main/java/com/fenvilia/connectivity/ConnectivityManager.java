/*
 * Keeps one printer link open over one of five transports. connect turns the protocol string into
 * a task that builds and connects that transport's service object, runs it on a fresh
 * single-thread executor and waits for it, with a time limit when timeout is positive. The chosen
 * connectionType is recorded before the task runs, and write, getDeviceName and disconnect all
 * switch on it to reach the matching service field. A failed or timed-out connect calls disconnect
 * before rethrowing, so the same teardown path serves both cases.
 */
package com.fenvilia.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.fenvilia.services.CommonService;

import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jpos.JavaPOSContext;
import jpos.events.JposEvent;

public class ConnectivityManager {
	private static final String TAG = ConnectivityManager.class.getSimpleName();
	private static ConnectivityManager instance = null;
	private BluetoothService bluetoothService;
	private BluetoothLEService bluetoothLEService;
	private NetworkService networkService;
	private UsbService usbService;
	private WifiP2pService wifiP2pService;
	/**
	 * Chunk size in bytes and pause in milliseconds passed to BluetoothService.write on every
	 * Bluetooth write, so a change takes effect from the next write.
	 */
	private int btPacketSize = 500;
	private int btSleepTime = 50;
	private int timeout;
	private ConnectionType connectionType = ConnectionType.NONE;
	private ExecutorService executorService;

	private ConnectivityManager() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one shared instance; later
	 * calls return it unchanged.
	 */
	public static synchronized ConnectivityManager getInstance() {
		if (instance == null) {
			instance = new ConnectivityManager();
		}
		return instance;
	}

	public enum ConnectionType {
		NONE, BLUETOOTH, BLUETOOTH_LE, NETWORK, USB, WIFI_DIRECT
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public void setBTPacketSize(int packetSize) {
		btPacketSize = packetSize;
	}

	private int getBTPacketSize() {
		return btPacketSize;
	}

	public void setBTSleepTime(int sleepTime) {
		btSleepTime = sleepTime;
	}

	private int getBTSleepTime() {
		return btSleepTime;
	}
	
	public void connect(final CommonService service, final BlockingQueue<byte[]> readQueue, final BlockingQueue<JposEvent> eventQueue, String protocol, final String address, final boolean secure, int timeout, String option) throws Exception {
		// Kept so that disconnect can reuse it as the per-round wait while the connect executor
		// shuts down.
		this.timeout = timeout;
		Callable<Void> callable = null;
		
		// An unrecognised protocol leaves callable null, so connect returns without connecting and
		// without changing connectionType.
		if (protocol.equals("Bluetooth")) {
			this.connectionType = ConnectionType.BLUETOOTH;
			callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Each transport task stops any earlier service object of that same transport
					// before building a new one, so repeated connects do not leave a reader thread
					// running.
					if (bluetoothService != null) {
						bluetoothService.stop();
						bluetoothService = null;
					}
					bluetoothService = new BluetoothService(JavaPOSContext.getInstance().getContext(), service, readQueue);
					
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// BluetoothAdapter.getRemoteDevice accepts only upper-case hex addresses,
					// hence the conversion.
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));
					
					bluetoothService.connect(device, secure);
					
					return null;
		        }
			};
		} else if (protocol.equals("Bluetooth Low Energy")) {
			this.connectionType = ConnectionType.BLUETOOTH_LE;
			callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (bluetoothLEService != null) {
						bluetoothLEService.disconnect();
						bluetoothLEService = null;
					}
					bluetoothLEService = new BluetoothLEService(JavaPOSContext.getInstance().getContext(), service, readQueue, eventQueue);
					BluetoothLEService.setCntRetry(BluetoothLEService.DEFINE_RETRY_CONNECTION_TIMES);
					bluetoothLEService.connect(address.toUpperCase(Locale.getDefault()));
					
					return null;
		        }
			};
		} else if (protocol.equals("Ethernet") || protocol.equals("Wi-Fi")) {
			this.connectionType = ConnectionType.NETWORK;
			callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (networkService != null) {
						networkService.stop();
						networkService = null;
					}
					networkService = new NetworkService(service, readQueue);
					
					// An address ending in ":9101" connects to the part before the colon on port
					// 9101, and one with no colon uses port 9100. A non-numeric port makes
					// Integer.valueOf throw inside the task, and that exception reaches the caller
					// through the ExecutionException branch below.
					String[] hostInfo = address.split(":");
					if (hostInfo.length > 1) {
						networkService.connect(hostInfo[0], Integer.valueOf(hostInfo[1])); 
					} else {
						networkService.connect(address, 9100);
					}
					
					return null;
		        }
			};
		} else if (protocol.equals("USB")) {
			this.connectionType = ConnectionType.USB;
			callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (usbService != null) {
						usbService.disconnect();
						usbService = null;
					}
					usbService = new UsbService(JavaPOSContext.getInstance().getContext(), service, readQueue);
					
					usbService.connect();
					
					return null;
		        }
			};
		} else if (protocol.equals("Wi-Fi Direct")) {
			this.connectionType = ConnectionType.WIFI_DIRECT;
			callable = new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					if (wifiP2pService != null) {
						wifiP2pService.disconnect();
						wifiP2pService = null;
					}
					wifiP2pService = new WifiP2pService(JavaPOSContext.getInstance().getContext(), service, readQueue, eventQueue);
					
					wifiP2pService.connect(address.toLowerCase(Locale.getDefault()), 9100, timeout);
					
					return null;
		        }
			};
		}

		if (callable != null) {
			// A fresh executor per connect; disconnect shuts it down and clears the field.
			this.executorService = Executors.newSingleThreadExecutor();
		
			try {
				// A timeout of zero or less waits for the connect task with no limit.
				if (timeout > 0) {
					this.executorService.submit(callable).get(timeout, TimeUnit.MILLISECONDS);
				} else {
					this.executorService.submit(callable).get();
				}
			} catch (InterruptedException | TimeoutException e) {
	        	this.disconnect();
				throw e;
	        } catch (ExecutionException e) {
	        	this.disconnect();
	        	// The ExecutionException is unwrapped so that the caller sees the transport's own
	        	// exception, such as the IOException from a failed socket connect.
	        	throw (Exception)e.getCause();
			}
		}
	}

	public void disconnect() {
		// The connect thread is interrupted first: it may hold the service's lock while it waits for
		// the transport, and the service's stop needs that lock.
		if (this.executorService != null) {
			this.executorService.shutdownNow();
			
			try {
				// With timeout 3000 each round waits up to 3000 ms, and with timeout 0 it waits
				// 100 ms; the loop repeats until the connect thread has ended.
				while (!this.executorService.awaitTermination((this.timeout > 0)? this.timeout : 100, TimeUnit.MILLISECONDS)) {}
			} catch (InterruptedException e) {/* Nothing */}
			
			this.executorService = null;
		}
		
		switch (this.connectionType) {
		case BLUETOOTH:
			// BluetoothService.stop and NetworkService.stop set STATE_NONE before they return, so
			// the polling loop that follows ends as soon as it reads that state.
			bluetoothService.stop();
			while (bluetoothService.getState() != BluetoothService.STATE_NONE);
			bluetoothService = null;
			break;
		case BLUETOOTH_LE:
			bluetoothLEService.stop();
			while (bluetoothLEService.getState() != BluetoothLEService.STATE_NONE);
			bluetoothLEService = null;
			break;
		case NETWORK:
			networkService.stop();
			while (networkService.getState() != NetworkService.STATE_NONE);
			networkService = null;
			break;
		case USB:
			usbService.disconnect();
			usbService = null;
			break;
		case WIFI_DIRECT:
			wifiP2pService.disconnect();
			wifiP2pService = null;
			break;
		default:
			break;
		}
		
		// Reset last, so write and getDeviceName stop routing to the service that was just
		// cleared.
		this.connectionType = ConnectionType.NONE;
	}
	
	/**
	 * With no connection type set, the data is dropped; only Bluetooth receives the chunk size and
	 * pause settings.
	 */
	public void write(byte[] data) {
		switch (this.connectionType) {
		case BLUETOOTH:
			bluetoothService.write(data, getBTPacketSize(), getBTSleepTime());
			break;
		case BLUETOOTH_LE:
			bluetoothLEService.write(data);
			break;
		case NETWORK:
			networkService.write(data);
			break;
		case USB:
			usbService.write(data);
			break;
		case WIFI_DIRECT:
			wifiP2pService.write(data);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null for network, USB, Wi-Fi Direct and no connection, since only the two Bluetooth
	 * services are asked for a name.
	 */
	public String getDeviceName() {
		String deviceName = null;
		switch (this.connectionType) {
		case BLUETOOTH:
			deviceName = bluetoothService.getDeviceName();
			break;
		case BLUETOOTH_LE:
			deviceName = bluetoothLEService.getDeviceName();
			break;
		default:
			break;
		}
		
		return deviceName;
	}
	
}
