package com.fenvilia.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.fenvilia.connectivity.ConnectivityManager.ConnectionType;
import com.fenvilia.printerstub.PrinterStandIn;
import com.fenvilia.services.CommonService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jpos.JavaPOSContext;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Each transport through ConnectivityManager, against the printer stand-in (TCP) or the Robolectric
 * shadows playing the device: connect, a write reaches the device, the device's bytes reach
 * readQueue, a lost link reports power state 2004, disconnect. Then the connect error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectivityManagerTest.ShadowPrinterUsbManager.class)
public class ConnectivityManagerTest {
	private static final byte[] ASB_ON = {0x1d, 0x61, (byte) 0xff};
	/**
	 * The same four bytes as PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE: a printer
	 * reporting no error.
	 */
	private static final byte[] ASB_STATUS = {0x10, 0x00, 0x00, 0x0f};

	/**
	 * A singleton, so its connection state outlives a test unless tearDown disconnects it.
	 */
	private final ConnectivityManager manager = ConnectivityManager.getInstance();
	/**
	 * Receives the device's bytes in whatever chunks the transport delivers; read joins them.
	 */
	private final BlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<>();
	private final BlockingQueue<JposEvent> eventQueue = new LinkedBlockingQueue<>();
	/**
	 * Built on the same eventQueue, so the status events it posts land where assertLinkLost polls.
	 */
	private final CommonService service = new CommonService(eventQueue);
	private Application app;
	/**
	 * Set only by the TCP tests; null in the others.
	 */
	private PrinterStandIn standIn;

	/** Keeps the connection the shadow opens, so the test can play the printer's end of it. */
	@Implements(UsbManager.class)
	public static class ShadowPrinterUsbManager extends ShadowUsbManager {
		/**
		 * Static because Robolectric creates the shadow itself; overwritten on each openDevice, so
		 * it holds the latest connection.
		 */
		static UsbDeviceConnection opened;

		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			// The parent shadow still decides what is returned, so the recorded connection is
			// exactly the one the manager got.
			opened = super.openDevice(device);
			return opened;
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// So that code taking its context from JavaPOSContext gets the test application.
		JavaPOSContext.getInstance().setContext(app);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	@After
	public void tearDown() {
		// Runs after failed tests too, so the next test starts with no open transport.
		manager.disconnect();
		if (standIn != null) {
			standIn.close();
		}
	}

	private void connect(String protocol, String address, int timeout) throws Exception {
		manager.connect(service, readQueue, eventQueue, protocol, address, true, timeout, null);
	}

	/** Collects n bytes from readQueue, waiting at most 5 s. */
	private byte[] read(int n) throws InterruptedException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + 5000;
		while (out.size() < n && System.currentTimeMillis() < deadline) {
			// Polls in 100 ms steps so the deadline is checked even when nothing arrives; on
			// timeout fewer than n bytes come back, and a last chunk can push the total past n,
			// e.g. chunks of 3 and 3 for n = 4 give 6 bytes, which then fails the caller's array
			// comparison.
			byte[] chunk = readQueue.poll(100, TimeUnit.MILLISECONDS);
			if (chunk != null) {
				out.write(chunk, 0, chunk.length);
			}
		}
		return out.toByteArray();
	}

	private byte[] readStream(InputStream in, int n) throws IOException {
		byte[] data = new byte[n];
		// InputStream.read may return fewer bytes than asked, so the loop keeps reading until n
		// have arrived.
		for (int total = 0; total < n; ) {
			total += in.read(data, total, n - total);
		}
		return data;
	}

	private void assertLinkLost() throws InterruptedException {
		// poll returns null after 5 s, which fails the instanceof check; any other event queued
		// first fails too, since only the first one is examined.
		JposEvent event = eventQueue.poll(5, TimeUnit.SECONDS);
		assertTrue(event instanceof StatusUpdateEvent);
		assertEquals(2004, ((StatusUpdateEvent) event).getStatus());
	}

	private void assertReceivedByStandIn(byte[] expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		// Waits in 20 ms steps, up to 5 s, until at least as many bytes have arrived; the exact
		// comparison then also catches extra bytes.
		while (standIn.getReceived().length < expected.length && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertArrayEquals(expected, standIn.getReceived());
	}

	private void disconnectAndCheck() {
		manager.disconnect();
		// Disconnecting after a lost link must still bring the type back to NONE.
		assertEquals(ConnectionType.NONE, manager.getConnectionType());
	}

	// A write reaches the TCP printer, its status reply reaches readQueue, and its drop reports 2004
	private void talkToStandInThenLoseLink() throws Exception {
		manager.write(ASB_ON);
		assertReceivedByStandIn(ASB_ON);
		assertArrayEquals(ASB_STATUS, read(4));

		standIn.dropConnections();
		assertLinkLost();
		disconnectAndCheck();
	}

	@Test
	public void ethernet() throws Exception {
		// Port 0 lets the system choose a free port, which getPort reports.
		standIn = new PrinterStandIn(0);
		connect("Ethernet", "127.0.0.1:" + standIn.getPort(), 5000);
		assertEquals(ConnectionType.NETWORK, manager.getConnectionType());

		talkToStandInThenLoseLink();
	}

	@Test
	public void wifiDirect() throws Exception {
		// ConnectivityManager connects Wi-Fi Direct printers on port 9100 of the group owner.
		standIn = new PrinterStandIn(9100);
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		// Sticky, so a receiver registered later by connect still receives this group info.
		app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));

		connect("Wi-Fi Direct", "AA:BB:CC:00:11:22", 5000);
		assertEquals(ConnectionType.WIFI_DIRECT, manager.getConnectionType());

		talkToStandInThenLoseLink();
	}

	@Test
	public void bluetooth() throws Exception {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
		shadowOf(device).setName("RFCOMM printer");
		// The shadow hands every caller the same socket
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

		// The address is passed in lower case while the device was made in upper case, and the
		// name check below expects that same device.
		connect("Bluetooth", "00:11:22:aa:bb:cc", 5000);
		assertEquals("RFCOMM printer", manager.getDeviceName());

		manager.write(ASB_ON);
		// The sink holds what the manager wrote to the socket.
		assertArrayEquals(ASB_ON, readStream(shadowOf(socket).getOutputStreamSink(), ASB_ON.length));
		// The feeder plays the printer: bytes written here come out of the socket's input stream.
		shadowOf(socket).getInputStreamFeeder().write(ASB_STATUS);
		assertArrayEquals(ASB_STATUS, read(4));

		// Large data goes out in chunks of the packet size set, with the pause set between them
		manager.setBTPacketSize(200);
		manager.setBTSleepTime(200);
		// write runs on its own thread, because the sink has to be drained while the chunks and
		// pauses go out.
		Thread writer = new Thread(() -> manager.write(new byte[1000]));
		writer.start();
		List<Integer> chunks = new ArrayList<>();
		byte[] buffer = new byte[1000];
		// Each read takes what is waiting, and the 200 ms pause keeps chunks apart, so each read
		// sees one chunk; the loop ends once the counts add up to 1000, here 5 × 200. The buffer
		// is overwritten each time, as only the counts are checked.
		for (int total = 0; total < buffer.length; total += chunks.get(chunks.size() - 1)) {
			chunks.add(shadowOf(socket).getOutputStreamSink().read(buffer));
		}
		writer.join();
		assertEquals(List.of(200, 200, 200, 200, 200), chunks);

		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Runs the work queued on the main looper, where the disconnect broadcast is delivered.
		shadowOf(Looper.getMainLooper()).idle();
		assertLinkLost();
		disconnectAndCheck();
	}

	/** A BLE printer with the serial service; every GATT connection to it is kept in gatts. */
	private void blePrinter(List<BluetoothGatt> gatts, boolean answers) {
		String address = "00:11:22:33:44:55";
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName("BLE printer");
		// One primary service holding a writable characteristic and a notify characteristic.
		BluetoothGattService serial = new BluetoothGattService(BluetoothLEService.SERIAL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		serial.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLEService.WRITE_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLEService.NOTIFY_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The Client Characteristic Configuration descriptor, which enabling notifications writes
		// to.
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		serial.addCharacteristic(notify);
		// Runs for each connectGatt call, so gatts counts connection attempts.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			gatts.add(gatt);
			if (answers) {
				shadowOf(gatt).addDiscoverableService(serial);
				shadowOf(gatt).allowCharacteristicNotification(notify);
				// Reports the link as connected, after which service discovery finds the serial
				// service.
				shadowOf(gatt).notifyConnection(address);
			} else {
				// GATT_ERROR, as a device out of reach
				shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
			}
		});
	}

	@Test
	public void bluetoothLowEnergy() throws Exception {
		List<BluetoothGatt> gatts = new ArrayList<>();
		blePrinter(gatts, true);

		connect("Bluetooth Low Energy", "00:11:22:33:44:55", 5000);
		assertEquals("BLE printer", manager.getDeviceName());

		// 600 bytes go out in chunks of the MTU the shadow grants (512) less the ATT header
		byte[] data = new byte[600];
		// Bytes 500 to 599 are 7 and the rest 0, so the last chunk differs from the first in
		// content, not only in length.
		Arrays.fill(data, 500, 600, (byte) 7);
		manager.write(data);
		BluetoothGatt gatt = gatts.get(0);
		// 600 bytes in chunks of 509 give 509 then 91; the latest write must be bytes 509 to 599.
		assertArrayEquals(Arrays.copyOfRange(data, 509, 600), shadowOf(gatt).getLatestWrittenBytes());

		BluetoothGattCharacteristic notify = gatt.getService(BluetoothLEService.SERIAL_SERVICE_UUID)
				.getCharacteristic(BluetoothLEService.NOTIFY_CHARACTERISTIC_UUID);
		// The value is both set on the characteristic and passed to the callback, so the service
		// gets it whichever of the two it reads.
		notify.setValue(ASB_STATUS);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, ASB_STATUS);
		assertArrayEquals(ASB_STATUS, read(4));

		// The shadow reports a disconnection, which the manager must turn into power state 2004.
		shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55");
		assertLinkLost();
		disconnectAndCheck();
	}

	private UsbDevice usbPrinter() {
		// Printer-class interface with a bulk OUT endpoint of 64-byte packets and a bulk IN
		// endpoint of 8-byte packets.
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printerInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02 | UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
		configuration.setInterfaces(new UsbInterface[] {printerInterface});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "printer", "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	@Test
	public void usb() throws Exception {
		UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// true grants permission for the device; connectErrors adds it with false to reach the
		// SecurityException path.
		shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter(), true);

		connect("USB", null, 5000);
		assertEquals(ConnectionType.USB, manager.getConnectionType());

		manager.write(ASB_ON);
		// Set by the shadow while connect opened the device.
		UsbDeviceConnection connection = ShadowPrinterUsbManager.opened;
		assertArrayEquals(ASB_ON, readStream(shadowOf(connection).getOutgoingDataStream(), ASB_ON.length));
		// The shadowed request completes once the whole IN packet (8 bytes) has arrived
		byte[] packet = {0x10, 0x00, 0x00, 0x0f, 0x10, 0x00, 0x00, 0x0f};
		// The packet comes from a thread that then ends: the shadow's IN pipe then fails like an
		// unplugged printer.
		Thread printer = new Thread(() -> shadowOf(connection).writeIncomingData(packet));
		printer.start();
		// Joining makes sure the packet was written and the thread has ended before the test looks
		// for the data and the 2004.
		printer.join();
		assertArrayEquals(packet, read(8));

		assertLinkLost();
		disconnectAndCheck();
	}

	private void assertConnectFails(String protocol, String address, int timeout, Class<? extends Exception> expected) {
		try {
			connect(protocol, address, timeout);
			// fail throws AssertionError, an Error, so the catch below, which takes only
			// Exception, lets it through.
			fail(protocol + " connected");
		} catch (Exception e) {
			// NetworkService hands its own ExecutionException on, with the socket's error as cause
			Throwable cause = e;
			// Walks to the innermost cause, so one check works for direct exceptions and wrapped
			// ones alike.
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertEquals(expected, cause.getClass());
		}
		// A failed connect must leave no connection type behind.
		assertEquals(ConnectionType.NONE, manager.getConnectionType());
	}

	@Test
	public void connectErrors() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Closed at once, so the port has no listener and the connect is refused.
		closed.close();
		assertConnectFails("Ethernet", "127.0.0.1:" + closed.getLocalPort(), 5000, java.net.ConnectException.class);

		// A printer whose connect never completes (its accept queue is full): the timeout ends it
		try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<Socket> queued = new ArrayList<>();
			try {
				// Fills the backlog: sockets are added until one connect cannot complete within
				// 300 ms.
				while (true) {
					queued.add(new Socket());
					queued.get(queued.size() - 1).connect(full.getLocalSocketAddress(), 300);
				}
			} catch (SocketTimeoutException e) {
				// the queue is full
			}
			// The 300 ms timeout must end the connect with TimeoutException well under 3 s.
			long start = System.currentTimeMillis();
			assertConnectFails("Ethernet", "127.0.0.1:" + full.getLocalPort(), 300, TimeoutException.class);
			assertTrue(System.currentTimeMillis() - start < 3000);
			for (Socket s : queued) {
				s.close();
			}
		}

		// No group is ever formed
		assertConnectFails("Wi-Fi Direct", "AA:BB:CC:00:11:22", 300, TimeoutException.class);

		UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(usbPrinter(), false);
		assertConnectFails("USB", null, 5000, SecurityException.class);

		List<BluetoothGatt> gatts = new ArrayList<>();
		blePrinter(gatts, false);
		assertConnectFails("Bluetooth Low Energy", "00:11:22:33:44:55", 5000, IOException.class);
		// One GATT connection per attempt: every attempt fails with status 133, so the count
		// equals the retry limit.
		assertEquals(BluetoothLEService.DEFINE_RETRY_CONNECTION_TIMES, gatts.size());
	}
}
