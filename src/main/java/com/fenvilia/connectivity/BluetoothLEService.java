package com.fenvilia.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.events.JposEvent;

/**
 * Manages one GATT connection to a printer that offers a serial-style service: bytes for the
 * printer are written to one characteristic and the printer's bytes arrive as notifications of
 * another. The GATT callbacks and the waiting connect() and write() meet on this instance's lock;
 * wait() releases it, so stop() can always end a connect or write in progress. Like
 * BluetoothService, an instance serves one connection and ConnectivityManager builds a new one
 * each time.
 */
public class BluetoothLEService {
	// Constants that indicate the current connection state
	static final int STATE_NONE = 0; // we're doing nothing
	static final int STATE_CONNECTING = 1; // now initiating an outgoing connection
	static final int STATE_CONNECTED = 2; // now connected to a remote device

	public static final int DEFINE_RETRY_CONNECTION_TIMES = 3;

	// Debugging
	@SuppressWarnings("unused")
	private static final String TAG = BluetoothLEService.class.getSimpleName();

	// The printer's transparent serial service: one characteristic to write, one that notifies
	static final UUID SERIAL_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
	static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	// Client Characteristic Configuration descriptor, which switches notifications on
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	// ATT MTU asked for once connected; each write carries the MTU less the 3-byte ATT header
	private static final int REQUESTED_MTU = 512;
	private static final int ATT_HEADER_SIZE = 3;
	private static final int DEFAULT_MTU = 23;
	// Longest wait for the acknowledgement of one written chunk, in milliseconds
	private static final int WRITE_TIMEOUT = 5000;

	/**
	 * Static, so setCntRetry changes the attempt count for every instance, including ones already
	 * built.
	 */
	private static int cntRetry = DEFINE_RETRY_CONNECTION_TIMES;

	// Member fields
	private final Context context;
	private final CommonService service;
	private final BlockingQueue<byte[]> readQueue;
	private BluetoothGatt bluetoothGatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	private int state = STATE_NONE;
	private boolean stopped = false;
	private boolean attemptDone = false;
	private boolean writeDone = false;
	/**
	 * ATT's default MTU of 23 leaves 20 bytes per write until onMtuChanged raises it.
	 */
	private int chunkSize = DEFAULT_MTU - ATT_HEADER_SIZE;
	private String connectedDeviceName = null;

	/*
	 * Constructor. Prepares a new Bluetooth Low Energy connection.
	 * 
	 * @param context The Context the GATT connection is made with
	 * 
	 * @param service The service notified about power state changes
	 * 
	 * @param readQueue The queue receiving the read data
	 * 
	 * @param eventQueue Not used: events go out through service
	 */
	public BluetoothLEService(Context context, CommonService service, BlockingQueue<byte[]> readQueue, BlockingQueue<JposEvent> eventQueue) {
		this.context = context;
		this.service = service;
		this.readQueue = readQueue;
	}

	/*
	 * Sets how many connection attempts connect() makes before it gives up.
	 */
	public static void setCntRetry(int cnt) {
		cntRetry = cnt;
	}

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
	 * @return the name of the connected device.
	 */
	String getDeviceName() {
		return connectedDeviceName;
	}

	/*
	 * Connects to the device, finds the serial service and enables its notifications. Blocks until
	 * the link is usable; throws IOException once every attempt has failed or stop() was called.
	 * 
	 * @param address Bluetooth address in "00:11:22:AA:BB:CC" form
	 */
	public synchronized void connect(String address) throws IOException, InterruptedException {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

		// stopped is never cleared, so after stop() no attempt runs and the "Connection stopped"
		// IOException is thrown at once.
		for (int attempt = 0; attempt < cntRetry && !stopped; attempt++) {
			setState(STATE_CONNECTING);
			// Reset before connectGatt so only a callback from this attempt ends the wait.
			attemptDone = false;
			// The callbacks may run before connectGatt returns, so they use the gatt they are
			// handed rather than bluetoothGatt.
			bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
			// wait() releases the lock, letting the GATT callbacks and stop() in while connect()
			// waits.
			while (!attemptDone && !stopped) {
				wait();
			}

			if (!stopped && state == STATE_CONNECTED) {
				connectedDeviceName = device.getName();
				return;
			}

			// A failed attempt's gatt is closed before the next one, so at most one client is
			// open.
			if (bluetoothGatt != null) {
				bluetoothGatt.close();
				bluetoothGatt = null;
			}
		}

		setState(STATE_NONE);
		throw new IOException(stopped ? "Connection stopped" : "Connection to " + address + " failed after " + cntRetry + " attempts");
	}

	/*
	 * Ends the current attempt; state tells connect() whether it succeeded.
	 */
	private void endAttempt(boolean connected) {
		// Not synchronized itself: every caller is a callback already holding the lock that
		// notifyAll needs.
		setState(connected ? STATE_CONNECTED : STATE_NONE);
		attemptDone = true;
		notifyAll();
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			synchronized (BluetoothLEService.this) {
				if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
					// Only an attempt in progress goes on to discovery; if discoverServices()
					// refuses, the attempt fails now because no discovery callback will end it.
					if (state == STATE_CONNECTING && !gatt.discoverServices()) {
						endAttempt(false);
					}
				} else if (state == STATE_CONNECTING) {
					endAttempt(false);
				} else if (state == STATE_CONNECTED) {
					// The link was lost; stop() sets STATE_NONE before it disconnects, so its own
					// disconnect is not reported.
					setState(STATE_NONE);
					// Wakes a write() waiting for an acknowledgement, so it sees the lost state
					// and stops.
					BluetoothLEService.this.notifyAll();
					service.setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, true);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			synchronized (BluetoothLEService.this) {
				// Results arriving after the attempt ended or stop() was called are ignored.
				if (state != STATE_CONNECTING) {
					return;
				}
				BluetoothGattService serialService = gatt.getService(SERIAL_SERVICE_UUID);
				BluetoothGattCharacteristic notifyCharacteristic = null;
				BluetoothGattDescriptor descriptor = null;
				// Cleared first, so a failed discovery leaves no characteristic from an earlier
				// attempt.
				writeCharacteristic = null;
				if (status == BluetoothGatt.GATT_SUCCESS && serialService != null) {
					writeCharacteristic = serialService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
					notifyCharacteristic = serialService.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
				}
				if (writeCharacteristic != null && notifyCharacteristic != null
						&& gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
					descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
				}
				if (descriptor == null) {
					endAttempt(false);
					return;
				}
				// Notifications arrive only after the peer's configuration descriptor is written;
				// success continues in onDescriptorWrite.
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (!gatt.writeDescriptor(descriptor)) {
					endAttempt(false);
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (BluetoothLEService.this) {
				if (state != STATE_CONNECTING) {
					return;
				}
				if (status != BluetoothGatt.GATT_SUCCESS) {
					endAttempt(false);
				} else if (!gatt.requestMtu(REQUESTED_MTU)) {
					// The link works with the default MTU
					endAttempt(true);
				}
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			synchronized (BluetoothLEService.this) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// An MTU of 512 gives chunks of 509 bytes; a failed request keeps the 20 bytes
					// of the default.
					chunkSize = mtu - ATT_HEADER_SIZE;
				}
				// The attempt succeeds even if the MTU request failed, since the default MTU still
				// works.
				if (state == STATE_CONNECTING) {
					endAttempt(true);
				}
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (BluetoothLEService.this) {
				// write() has one chunk outstanding at a time, so this acknowledgement belongs to
				// that chunk.
				writeDone = true;
				BluetoothLEService.this.notifyAll();
			}
		}

		// Android 13 and later call this through the onCharacteristicChanged that takes the value,
		// after setting the value on the characteristic.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			if (NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) && value != null && value.length > 0) {
				// Copied so the queued bytes stay as received when the next notification changes
				// the characteristic's value.
				readQueue.offer(value.clone());
			}
		}
	};

	/*
	 * Stop the connection
	 */
	public synchronized void stop() {
		stopped = true;
		// disconnect() in ConnectivityManager spins until this STATE_NONE is set.
		setState(STATE_NONE);
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		connectedDeviceName = null;
		// Wakes a connect() or write() that is waiting
		notifyAll();
	}

	public void disconnect() {
		stop();
	}

	/*
	 * Writes the data in chunks that fit the negotiated MTU, each after the previous one was
	 * acknowledged. When not connected, the data is dropped.
	 * 
	 * @param data The bytes to write
	 */
	public synchronized void write(byte[] data) {
		try {
			// With chunkSize 20, 45 bytes go as 20, 20 and 5, each sent after the previous one's
			// acknowledgement; losing the connection ends the loop.
			for (int offset = 0; offset < data.length && state == STATE_CONNECTED; offset += chunkSize) {
				writeCharacteristic.setValue(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + chunkSize)));
				writeDone = false;
				if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
					break;
				}
				long deadline = System.currentTimeMillis() + WRITE_TIMEOUT;
				long remaining = WRITE_TIMEOUT;
				// wait() releases the lock so onCharacteristicWrite can set writeDone; remaining
				// keeps the 5000 ms limit across early wakeups.
				while (!writeDone && state == STATE_CONNECTED && remaining > 0) {
					wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
				// No acknowledgement in time, or the link dropped: the rest of the data is not
				// sent.
				if (!writeDone) {
					break;
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller; the rest of the data is not sent.
			Thread.currentThread().interrupt();
		}
	}
}
