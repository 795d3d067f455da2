package com.fenvilia.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.fenvilia.services.CommonService;
import com.fenvilia.util.BXLUtility;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;

/**
 * Manages the link to a printer attached by USB: the first attached device with a printer-class
 * interface that has a bulk OUT and a bulk IN endpoint. Writes go out by bulk transfer; a reader on
 * a single-thread executor keeps a request queued on the IN endpoint and puts what arrives in
 * readQueue. After disconnect() a new instance is needed.
 */
public class UsbService {
	// Debugging
	@SuppressWarnings("unused")
	private static final String TAG = UsbService.class.getSimpleName();

	// Longest a bulk transfer may take, in milliseconds, and the most bytes sent in one
	private static final int TRANSFER_TIMEOUT = 5000;
	private static final int MAX_TRANSFER_SIZE = 16384;

	// Member fields
	private final UsbManager usbManager;
	private final CommonService service;
	private final BlockingQueue<byte[]> readQueue;
	private final ExecutorService executorService;
	private UsbDeviceConnection connection;
	private UsbInterface printerInterface;
	private UsbEndpoint endpointOut;
	private UsbEndpoint endpointIn;
	private UsbRequest readRequest;
	private volatile boolean connected = false;

	/*
	 * Constructor. Prepares a new USB connection.
	 * 
	 * @param context The Context that gives the UsbManager
	 * 
	 * @param service The service notified about power state changes
	 * 
	 * @param readQueue The queue receiving the read data
	 */
	public UsbService(Context context, CommonService service, BlockingQueue<byte[]> readQueue) {
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		this.service = service;
		this.readQueue = readQueue;
		this.executorService = Executors.newSingleThreadExecutor();
	}

	/*
	 * Opens the attached printer and claims its interface. Throws IOException when no printer is
	 * attached or it cannot be opened, SecurityException when the user has not granted access.
	 */
	public synchronized void connect() throws IOException {
		UsbDevice printer = null;
		// findPrinterInterface records the interface and endpoints as it matches, so the search
		// stops at the first match to keep them those of the chosen device.
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			for (int i = 0; i < device.getInterfaceCount() && printer == null; i++) {
				if (findPrinterInterface(device.getInterface(i))) {
					printer = device;
				}
			}
			if (printer != null) {
				break;
			}
		}
		if (printer == null) {
			throw new IOException("No USB printer attached");
		}
		// Checked before openDevice, which needs the user's grant.
		if (!usbManager.hasPermission(printer)) {
			throw new SecurityException("No permission for USB device " + printer.getDeviceName());
		}

		UsbDeviceConnection openedConnection = usbManager.openDevice(printer);
		if (openedConnection == null) {
			throw new IOException("Cannot open USB device " + printer.getDeviceName());
		}
		// force true lets the claim detach a kernel driver bound to the interface.
		if (!openedConnection.claimInterface(printerInterface, true)) {
			openedConnection.close();
			throw new IOException("Cannot claim the printer interface of " + printer.getDeviceName());
		}
		UsbRequest request = new UsbRequest();
		// Each failure undoes what was already opened, in reverse order.
		if (!request.initialize(openedConnection, endpointIn)) {
			openedConnection.releaseInterface(printerInterface);
			openedConnection.close();
			throw new IOException("Cannot read from " + printer.getDeviceName());
		}
		// These are set only once every step succeeded, so a failed connect leaves connected false
		// and starts no reader.
		connection = openedConnection;
		readRequest = request;
		connected = true;
		executorService.execute(new ReadRunnable());
	}

	/*
	 * Takes the interface and its endpoints when it is a printer interface with bulk OUT and IN.
	 */
	private boolean findPrinterInterface(UsbInterface usbInterface) {
		if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
			return false;
		}
		UsbEndpoint out = null;
		UsbEndpoint in = null;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			// Only bulk endpoints count; if several share a direction, the last one wins.
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
				continue;
			}
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				out = endpoint;
			} else {
				in = endpoint;
			}
		}
		// The fields change only on a match, so a rejected interface leaves an earlier choice in
		// place.
		if (out == null || in == null) {
			return false;
		}
		printerInterface = usbInterface;
		endpointOut = out;
		endpointIn = in;
		return true;
	}

	/*
	 * Writes by bulk transfer. When not connected, the data is dropped.
	 * 
	 * @param data The bytes to write
	 */
	public synchronized void write(byte[] data) {
		// A 40000-byte write goes as transfers of 16384, 16384 and 7232 bytes, or more of them if
		// a transfer sends less.
		for (int offset = 0; offset < data.length && connected; ) {
			int sent = connection.bulkTransfer(endpointOut, data, offset, Math.min(data.length - offset, MAX_TRANSFER_SIZE), TRANSFER_TIMEOUT);
			// A negative result is an error or timeout; the remaining bytes are not sent.
			if (sent < 0) {
				break;
			}
			offset += sent;
		}
	}

	/*
	 * Releases the interface and closes the device.
	 */
	public void disconnect() {
		synchronized (this) {
			// Cleared before the connection closes, so the reader's failing request is not
			// reported as a lost printer.
			connected = false;
			if (connection != null) {
				connection.releaseInterface(printerInterface);
				// Closing the connection also ends the reader's wait for its request.
				connection.close();
			}
		}

		// Interrupts the reader and waits, checking every 100 ms, until it has ended and closed
		// its request.
		this.executorService.shutdownNow();
		try {
			while (!this.executorService.awaitTermination(100, TimeUnit.MILLISECONDS)) {}
		} catch (InterruptedException e) {/* Nothing */}
	}

	/*
	 * Keeps one request queued on the IN endpoint; each completed one goes to readQueue.
	 */
	private class ReadRunnable implements Runnable {
		@Override
		public void run() {
			UsbRequest request = readRequest;
			// One buffer of the endpoint's max packet size; its position after requestWait is the
			// number of bytes received.
			ByteBuffer buffer = ByteBuffer.allocate(endpointIn.getMaxPacketSize());
			boolean lost = false;
			try {
				while (!lost && !Thread.currentThread().isInterrupted()) {
					buffer.clear();
					// Only this request is queued, so requestWait returning another one, or null,
					// counts as a lost connection.
					if (!request.queue(buffer) || connection.requestWait() != request) {
						lost = true;
					} else if (buffer.position() > 0) {
						// Copied because the buffer is reused by the next request.
						readQueue.put(BXLUtility.copyOfRange(buffer.array(), 0, buffer.position()));
					}
				}
			} catch (InterruptedException e) {
				//Return normally when the thread's interrupt flag is set
			} finally {
				request.close();
			}
			// A failing request while still connected means the printer is gone.
			if (lost && connected) {
				service.setPowerState(JposConst.JPOS_PS_OFF_OFFLINE, true);
			}
		}
	}
}
