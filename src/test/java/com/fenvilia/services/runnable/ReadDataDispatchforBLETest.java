/*
 * Drives ReadDataDispatchforBLE the way the printer service's read loop would. Raw reply chunks
 * are fed into one shared buffer, and the tests check the printer, cash drawer and MSR properties
 * it updates and the JavaPOS events it queues. receive first asks isAutomaticStatusBack whether
 * the buffer holds a status packet, clearing it if so, and otherwise hands it to dispatch. Whether
 * printQueue holds a job changes which error events a status raises. outputIDQueue supplies the
 * IDs reported when a job completes.
 */
package com.fenvilia.services.runnable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.services.PrintJob;
import com.fenvilia.services.cashdrawer.CashDrawerBaseService;
import com.fenvilia.services.cashdrawer.CashDrawerProperties;
import com.fenvilia.services.msr.MSRBaseService;
import com.fenvilia.services.msr.MSRProperties;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.services.posprinter.POSPrinterProperties;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

public class ReadDataDispatchforBLETest {
	// The tag the printer sends back once a job's last byte is printed (the bytes the dispatcher looks for)
	private static final byte[] OUTPUT_COMPLETE_MARKER = {0x5F, 0x42, 0x49, 0x58, 0x4F, 0x4C, 0x4F, 0x4E};
	/**
	 * The other four-byte status packets in these tests differ from this one in single bits: first
	 * byte 0x30 reports cover open and 0x14 drawer open; third byte 0x0C reports paper empty and
	 * 0x03 near end.
	 */
	private static final byte[] IDLE = {0x10, 0x00, 0x00, 0x0F};

	/**
	 * The printer and every other service share this queue with the dispatcher; tests read it with
	 * poll, so an empty queue gives null instead of blocking.
	 */
	private final BlockingQueue<JposEvent> eventQueue = new LinkedBlockingQueue<>();
	/**
	 * The dispatcher takes the head of this queue as the OutputCompleteEvent's ID when the
	 * completion marker arrives.
	 */
	private final BlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<>();
	/**
	 * With a job pending, cover open and near end also raise an ErrorEvent; without one, the paper
	 * statuses raise only status updates.
	 */
	private final BlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<>();
	private final POSPrinterBaseService printer = new POSPrinterBaseService(eventQueue);
	private final POSPrinterProperties properties = (POSPrinterProperties) printer.getProperties();
	private final ReadDataDispatchforBLE dispatcher = new ReadDataDispatchforBLE(printer, eventQueue, outputIDQueue, printQueue);
	/**
	 * Chunks accumulate across receive calls, so a reply split over several chunks is completed in
	 * place; a test must send no more than 1024 bytes before the buffer is cleared.
	 */
	private final ByteBuffer readBuffer = ByteBuffer.allocate(1024);

	/** What the printer service's read loop does with each chunk the transport puts in its readQueue. */
	private void receive(byte[]... chunks) throws InterruptedException {
		for (byte[] chunk : chunks) {
			readBuffer.put(chunk);
			// The position is passed as the count of valid bytes. Clearing returns the position to
			// 0, which later assertions check.
			if (dispatcher.isAutomaticStatusBack(readBuffer, readBuffer.position())) {
				readBuffer.clear();
			} else {
				// A complete reply is consumed and the buffer left at position 0; an incomplete
				// one stays so the next chunk is appended after it.
				dispatcher.dispatch(readBuffer);
			}
		}
	}

	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			byte[] b = part instanceof String ? ((String) part).getBytes(StandardCharsets.US_ASCII) : (byte[]) part;
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/** Takes the queued events, checking each one's class and its status or error code. */
	private void assertEvents(Object... expected) {
		for (int i = 0; i < expected.length; i += 2) {
			JposEvent event = eventQueue.poll();
			assertEquals(expected[i], event.getClass());
			// Any event that is not a StatusUpdateEvent is cast to ErrorEvent, so only these two
			// classes can be expected here.
			int code = event instanceof StatusUpdateEvent ? ((StatusUpdateEvent) event).getStatus() : ((ErrorEvent) event).getErrorCodeExtended();
			assertEquals(expected[i + 1], code);
			assertEquals(printer, event.getSource());
		}
		// The trailing null check makes the list exact: no extra event may remain.
		assertNull(eventQueue.poll());
	}

	@Test
	public void coverOpenWithJobQueuedGivesOneErrorEventAndClosingClearsIt() throws Exception {
		printQueue.put(new PrintJob(1, new byte[] {'x'}));
		receive(new byte[] {0x30, 0x00, 0x00, 0x0F});
		assertTrue(properties.isCoverOpen());
		// State 4 is the JavaPOS error state and state 2 is idle.
		assertEquals(4, properties.getState());
		// 11 is the JavaPOS cover-open status and 201 the cover-open extended error code.
		assertEvents(StatusUpdateEvent.class, 11, ErrorEvent.class, 201);

		// Paper runs out while the cover is still open: a status, but no second ErrorEvent
		receive(new byte[] {0x30, 0x00, 0x0C, 0x0F});
		// 24 is the receipt-empty status.
		assertEvents(StatusUpdateEvent.class, 24);

		receive(IDLE);
		assertFalse(properties.isCoverOpen());
		assertFalse(properties.isRecEmpty());
		assertEquals(2, properties.getState());
		// The cover-OK status (12) comes before paper OK (26), and both must be reported once the
		// status returns to IDLE.
		assertEvents(StatusUpdateEvent.class, 12, StatusUpdateEvent.class, 26);
		assertEquals(0, readBuffer.position());
	}

	@Test
	public void paperEmptyAndNearEnd() throws Exception {
		receive(new byte[] {0x10, 0x00, 0x0C, 0x0F});
		assertTrue(properties.isRecEmpty());
		assertEquals(4, properties.getState());
		assertEvents(StatusUpdateEvent.class, 24);

		receive(new byte[] {0x10, 0x00, 0x03, 0x0F});
		assertFalse(properties.isRecEmpty());
		assertTrue(properties.isRecNearEnd());
		// Going from empty to near end reports paper OK (26) before near empty (25).
		assertEvents(StatusUpdateEvent.class, 26, StatusUpdateEvent.class, 25);

		receive(IDLE);
		assertFalse(properties.isRecNearEnd());
		assertEquals(2, properties.getState());
		assertEvents(StatusUpdateEvent.class, 26);

		// Near end with the cover closed and a job queued stops the job
		printQueue.put(new PrintJob(1, new byte[] {'x'}));
		receive(new byte[] {0x10, 0x00, 0x03, 0x0F});
		assertEvents(StatusUpdateEvent.class, 25, ErrorEvent.class, 203);
	}

	@Test
	public void drawerFollowsItsStatusBit() throws Exception {
		CashDrawerBaseService drawer = new CashDrawerBaseService(eventQueue);
		// Without registering the drawer service, the drawer bit would update nothing.
		dispatcher.setCashDrawerService(drawer);
		CashDrawerProperties drawerProperties = (CashDrawerProperties) drawer.getProperties();

		receive(new byte[] {0x14, 0x00, 0x00, 0x0F});
		assertTrue(drawerProperties.isDrawerOpened());
		receive(IDLE);
		assertFalse(drawerProperties.isDrawerOpened());
		// The drawer flag follows the 0x04 bit without putting any event on the queue.
		assertNull(eventQueue.poll());
	}

	@Test
	public void outputCompleteMarkerReportsTheQueuedOutputID() throws Exception {
		outputIDQueue.put(7);
		receive(OUTPUT_COMPLETE_MARKER);
		OutputCompleteEvent event = (OutputCompleteEvent) eventQueue.poll();
		assertEquals(7, event.getOutputID());
		assertEquals(0, readBuffer.position());

		// A job stopped by an error is not reported complete until the printer prints it after all
		outputIDQueue.put(8);
		printQueue.put(new PrintJob(8, new byte[] {'x'}));
		// The cover-open error stops job 8, and the IDLE status then closes the cover again;
		// clearing drops the status and error events.
		receive(new byte[] {0x30, 0x00, 0x00, 0x0F}, IDLE);
		eventQueue.clear();
		receive(OUTPUT_COMPLETE_MARKER);
		assertNull(eventQueue.poll());
		// The first marker after the stop is swallowed, and only the second one reports 8.
		receive(OUTPUT_COMPLETE_MARKER);
		assertEquals(8, ((OutputCompleteEvent) eventQueue.poll()).getOutputID());
	}

	@Test
	public void directIORepliesEchoBatteryAndMemorySwitch() throws Exception {
		// With command 1, the raw reply comes back as DirectIOEvent number 0 carrying the bytes,
		// and the command is reset to 0.
		printer.setDirectIOCommand(1);
		receive(new byte[] {0x01, 0x02, 0x03});
		DirectIOEvent echo = (DirectIOEvent) eventQueue.poll();
		assertEquals(0, echo.getEventNumber());
		assertArrayEquals(new byte[] {0x01, 0x02, 0x03}, (byte[]) echo.getObject());
		assertEquals(0, printer.getDirectIOCommand());

		printer.setDirectIOCommand(2);
		// With command 2, the battery header plus two bytes gives event number 1, whose data is
		// the first byte after the header, 0x50.
		receive(bytes(MobileCommand.BATTERY_STATUS_RESPONSE_HEADER, new byte[] {0x50, 0x00}));
		DirectIOEvent battery = (DirectIOEvent) eventQueue.poll();
		assertEquals(1, battery.getEventNumber());
		assertEquals(0x50, battery.getData());
		assertEquals(0, readBuffer.position());

		printer.setDirectIOCommand(3);
		// With command 3, the memory switch reply is consumed without any event.
		receive(MobileCommand.MEMORY_SWITCH_START_SETTING_RESPONSE);
		assertEquals(0, readBuffer.position());
		assertNull(eventQueue.poll());
	}

	/**
	 * Each test here sends a header that matches tracksToRead: 2 with the track 2 header, 3 with
	 * tracks 1 and 2, 6 with tracks 2 and 3, and 7 with all three.
	 */
	private MSRProperties readCards(int tracksToRead) {
		MSRBaseService msr = new MSRBaseService(eventQueue);
		dispatcher.setMSRService(msr, new LinkedBlockingQueue<byte[]>());
		MSRProperties msrProperties = (MSRProperties) msr.getProperties();
		msrProperties.setTracksToRead(tracksToRead);
		msrProperties.setDeviceEnabled(true);
		msrProperties.setDataEventEnabled(true);
		return msrProperties;
	}

	private void assertTracks(MSRProperties msrProperties, String track1, String track2, String track3) {
		assertEquals(track1, new String(msrProperties.getTrack1Data(), StandardCharsets.US_ASCII));
		assertEquals(track2, new String(msrProperties.getTrack2Data(), StandardCharsets.US_ASCII));
		assertEquals(track3, new String(msrProperties.getTrack3Data(), StandardCharsets.US_ASCII));
		int status = ((DataEvent) eventQueue.poll()).getStatus();
		// Track lengths are packed one per byte, track 1 lowest. For example, track 2 alone with
		// 23 characters gives 23 << 8 = 5888.
		assertEquals(track1.length() | track2.length() << 8 | track3.length() << 16, status);
	}

	@Test
	public void plainTracks() throws Exception {
		MSRProperties msrProperties = readCards(2);
		byte[] reply = bytes(MobileCommand.MSR_NORMAL_TRACK_2_HEADER, ";4111111111111111=2512?", MobileCommand.MSR_NORMAL_END);
		// The reply may come in pieces: nothing is read until its end arrives
		receive(Arrays.copyOfRange(reply, 0, 6));
		assertNull(eventQueue.poll());
		receive(Arrays.copyOfRange(reply, 6, reply.length));
		assertTracks(msrProperties, "", ";4111111111111111=2512?", "");

		// Two tracks: the separator belongs to neither
		msrProperties.setTracksToRead(3);
		receive(bytes(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, "%B4111^DOE/J^2512?", new byte[] {0x1C}, ";4111=2512?", MobileCommand.MSR_NORMAL_END));
		assertTracks(msrProperties, "%B4111^DOE/J^2512?", ";4111=2512?", "");
		msrProperties.setTracksToRead(6);
		receive(bytes(MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER, ";4111=2512?", new byte[] {0x1C}, ";0123456789?", MobileCommand.MSR_NORMAL_END));
		assertTracks(msrProperties, "", ";4111=2512?", ";0123456789?");

		msrProperties.setTracksToRead(7);
		receive(bytes(MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER, "%B4111^DOE/J^2512?", new byte[] {0x1C},
				";4111=2512?", new byte[] {0x1C}, ";0123456789?", MobileCommand.MSR_NORMAL_END));
		assertTracks(msrProperties, "%B4111^DOE/J^2512?", ";4111=2512?", ";0123456789?");

		// No DataEvent while data events are disabled, though the tracks are stored
		msrProperties.setDataEventEnabled(false);
		receive(bytes(MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER, "%A?", new byte[] {0x1C}, ";1?", new byte[] {0x1C}, ";2?", MobileCommand.MSR_NORMAL_END));
		assertEquals(";1?", new String(msrProperties.getTrack2Data(), StandardCharsets.US_ASCII));
		assertNull(eventQueue.poll());
	}

	@Test
	public void encryptedTracksLandInTheirOwnSlots() throws Exception {
		MSRProperties msrProperties = readCards(6);
		// With algorithm 2, the dispatcher keeps the cipher bytes in the encrypted-data properties
		// and stores the decrypted text as the track data.
		msrProperties.setDataEncryptionAlgorithm(2);
		// The reader encrypts each track under the key TripleDes holds, in whole 8-byte blocks
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[] {
				0x5D, 0x4C, 0x40, 0x58, (byte) 0xFF, (byte) 0xEB, (byte) 0xA6, (byte) 0xD6,
				(byte) 0x92, (byte) 0xF7, (byte) 0xCF, (byte) 0x8B, 0x01, 0x1C, 0x66, 0x1B,
				(byte) 0xE3, (byte) 0xFA, (byte) 0xB6, (byte) 0xF3, 0x76, 0x3F, 0x0A, 0x18}, "DESede"));
		// The two tracks are 16 and 24 characters long, whole multiples of the 8-byte block that
		// NoPadding requires.
		String track2 = ";4111111=251210?";
		String track3 = ";0159041111111=72472410?";
		byte[] encrypted2 = cipher.doFinal(track2.getBytes(StandardCharsets.US_ASCII));
		byte[] encrypted3 = cipher.doFinal(track3.getBytes(StandardCharsets.US_ASCII));

		// Each track arrives between its own header and footer, both in a single chunk.
		receive(bytes(MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER, encrypted2, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER,
				MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER, encrypted3, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER));
		assertArrayEquals(encrypted2, msrProperties.getTrack2EncryptedData());
		assertArrayEquals(encrypted3, msrProperties.getTrack3EncryptedData());
		// The DataEvent status is built from the plaintext lengths, 16 << 8 | 24 << 16.
		assertTracks(msrProperties, "", track2, track3);
		assertEquals(0, readBuffer.position());
	}
}
