package com.fenvilia;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenvilia.connectivity.ConnectivityManager;
import com.fenvilia.printer.builder.CxImageFactory;
import com.fenvilia.printer.builder.FarsiBuilder;
import com.fenvilia.printerstub.PrinterStandIn;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.services.runnable.ReadDataDispatchforBLE;
import com.fenvilia.util.BXLUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JavaPOSContext;
import jpos.POSPrinter;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays an app that prints a receipt over Ethernet; PrinterStandIn plays the printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The Robolectric application becomes the JavaPOS context before any printer service or
		// connection is made.
		JavaPOSContext.getInstance().setContext(app);
		PrinterStandIn printer = new PrinterStandIn(0);

		BlockingQueue<JposEvent> eventQueue = new LinkedBlockingQueue<>();
		BlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<>();
		POSPrinterBaseService posPrinter = new POSPrinterBaseService(eventQueue);
		ConnectivityManager connectivity = ConnectivityManager.getInstance();
		connectivity.connect(posPrinter, readQueue, eventQueue, "Ethernet", "127.0.0.1:" + printer.getPort(), false, 5000, null);
		System.out.println("Connected: " + connectivity.getConnectionType());

		// GS a n: the printer reports its status whenever it changes, and once now
		connectivity.write(new byte[] {0x1d, 0x61, (byte) 0xff});
		byte[] line = FarsiBuilder.UnicodeToIran("سلام دنیا");
		connectivity.write(line);
		connectivity.write(new byte[] {0x0a});
		System.out.println("Farsi line: " + BXLUtility.toHexString(line));

		Bitmap bitmap = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 16; y++) {
				// Squares of 8 by 8 pixels alternate. Pixel (9, 3) gives 1 + 0 = 1, odd, so white.
				// Pixel (9, 9) gives 1 + 1 = 2, so black. The 64 by 16 bitmap holds 8 by 2
				// squares.
				bitmap.setPixel(x, y, (x / 8 + y / 8) % 2 == 0 ? Color.BLACK : Color.WHITE);
			}
		}
		File png = File.createTempFile("logo", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		byte[] image = CxImageFactory.decode(png.getPath(), 384, -2, new POSPrinter.BitmapOptions());
		connectivity.write(image);
		System.out.println("Image: " + image.length + " bytes");

		// poll returns null when nothing arrives within five seconds, and the next line prints
		// that case as "nothing".
		byte[] reply = readQueue.poll(5, TimeUnit.SECONDS);
		System.out.println("Printer replied: " + (reply == null ? "nothing" : BXLUtility.toHexString(reply)));
		if (reply != null) {
			// This instance gets fresh queues of its own, and only isAutomaticStatusBack is called
			// on it, over the whole reply.
			ReadDataDispatchforBLE dispatch = new ReadDataDispatchforBLE(posPrinter, eventQueue, new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>());
			System.out.println("Automatic status back: " + dispatch.isAutomaticStatusBack(ByteBuffer.wrap(reply), reply.length));
		}

		connectivity.disconnect();
		System.out.println("Disconnected: " + connectivity.getConnectionType());
		System.out.println("Printer received " + printer.getReceived().length + " bytes");
		// Iterating a LinkedBlockingQueue leaves its events in place, so this only prints what was
		// collected during the run.
		for (JposEvent event : eventQueue) {
			System.out.println("Event: " + event.getClass().getSimpleName()
					+ (event instanceof StatusUpdateEvent ? " status " + ((StatusUpdateEvent) event).getStatus() : ""));
		}
		printer.close();
		png.delete();
	}
}
