/*
 * Interprets bytes read from a BLE-connected printer and turns them into JavaPOS events on a
 * shared event queue. isAutomaticStatusBack checks a 4-byte status frame against fixed bits and
 * updates printer and cash drawer properties, queueing status-update and error events only when a
 * condition changes. dispatch handles other reads: first the answer to a pending direct IO
 * command, then the completion marker that yields an OutputCompleteEvent, and otherwise
 * magnetic-stripe data through dispatchForMSR, which extracts plain or encrypted tracks and queues
 * a DataEvent. The read buffer is cleared only when a frame is recognised, so unmatched bytes stay
 * in place for the caller. The occuredErrorPrinting flag set during status handling suppresses the
 * next output-complete event.
 */
package com.fenvilia.services.runnable;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.printer.builder.TripleDes;
import com.fenvilia.services.PrintJob;
import com.fenvilia.services.cashdrawer.CashDrawerBaseService;
import com.fenvilia.services.cashdrawer.CashDrawerProperties;
import com.fenvilia.services.msr.MSRBaseService;
import com.fenvilia.services.msr.MSRProperties;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.services.posprinter.POSPrinterProperties;
import com.fenvilia.util.BXLUtility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.MSRConst;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

public class ReadDataDispatchforBLE
{
	private static final String TAG = ReadDataDispatchforBLE.class.getSimpleName();

	/**
	 * Receives every event produced here: status updates, errors, direct IO, output-complete and
	 * MSR data events.
	 */
	private final BlockingQueue<JposEvent> eventQueue;
	/**
	 * One ID is taken per completion marker; take blocks until an ID is available.
	 */
	private final BlockingQueue<Integer> outputIDQueue;
	/**
	 * Only checked for emptiness, to decide whether a status error interrupted pending print work.
	 */
	private final BlockingQueue<PrintJob> printQueue;

	private final POSPrinterBaseService posPrinterService;
	private CashDrawerBaseService cashDrawerService;
	private MSRBaseService msrService;
	/**
	 * Receives 4-byte MSR authentication replies; set together with msrService.
	 */
	private BlockingQueue<byte[]> responseQueue;
	/**
	 * Incremented after each DirectIOEvent is built, so events are numbered 0, 1, 2 and so on.
	 */
	private int directIOEventNumber;
	/**
	 * Allows one ErrorEvent per error episode; it is re-armed only when a status frame equals
	 * AUTOMATIC_STATUS_BACK_INITIAL_VALUE.
	 */
	private boolean occuredErrorEvent = false;
	/**
	 * Set when a status error occurs while print jobs are queued; the next completion marker then
	 * produces no OutputCompleteEvent and takes no output ID.
	 */
	private boolean occuredErrorPrinting = false;

	private static final int BUFFER_CAPACITY = 1024;
	
	public ReadDataDispatchforBLE(POSPrinterBaseService posPrinterService, BlockingQueue<JposEvent> eventQueue, BlockingQueue<Integer> outputIDQueue, BlockingQueue<PrintJob> printQueue)
	{
		this.posPrinterService = posPrinterService;
		this.eventQueue = eventQueue;
		this.outputIDQueue = outputIDQueue;
		this.printQueue = printQueue;
	}

	public synchronized void setCashDrawerService(CashDrawerBaseService cashDrawerService)
	{
		this.cashDrawerService = cashDrawerService;
	}
	
	/**
	 * dispatchForMSR does nothing while msrService is null, so MSR reads are ignored until this is
	 * called.
	 */
	public synchronized void setMSRService(MSRBaseService msrService, final BlockingQueue<byte[]> responseQueue)
	{
		this.msrService = msrService;
		this.responseQueue = responseQueue;
	}

	/**
	 * Copies the first totalBytesRead bytes with absolute gets, so the buffer's position is
	 * unchanged. The result is true only when at least 4 bytes are present and the fixed-bit
	 * pattern matches. Only bytes 0 to 3 are examined, and any extra bytes are ignored.
	 */
	public boolean isAutomaticStatusBack(ByteBuffer readBuffer, int totalBytesRead)
			throws InterruptedException
	{
		final byte[] obtained = new byte[totalBytesRead];
		for (int i = 0; i < totalBytesRead; ++i) {
			obtained[i] = readBuffer.get(i); 
		}
		
		if (obtained.length >= 4) {
			// Fixed bits of the automatic status back response
			if ((obtained[0] & 0x01) == 0 && (obtained[0] & 0x02) == 0 &&
				(obtained[0] & 0x10) == 0x10 &&
				(obtained[0] & 0x80) == 0 &&
				(obtained[1] & 0x01) == 0 && (obtained[1] & 0x02) == 0 &&
				(obtained[1] & 0x80) == 0 &&
				(obtained[2] & 0x10) == 0 && (obtained[2] & 0x20) == 0 &&
				(obtained[2] & 0x40) == 0 && (obtained[2] & 0x80) == 0 &&
				obtained[3] == 0x0F) {
				// A frame equal to the initial status value means every condition is cleared, so
				// the next error may raise a new ErrorEvent.
				if (obtained[0] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[0] &&
					obtained[1] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[1] &&
					obtained[2] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[2] &&
					obtained[3] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[3]) {
					occuredErrorEvent = false;
				}
				
				POSPrinterProperties properties = (POSPrinterProperties) posPrinterService.getProperties();
				
				// Cover
				if (properties.isCoverOpen() == false && (obtained[0] & 0x20) == 0x20) {
					properties.setCoverOpen(true);
					properties.setState(JposConst.JPOS_S_ERROR);
					eventQueue.put(new StatusUpdateEvent(posPrinterService, POSPrinterConst.PTR_SUE_COVER_OPEN));
					if (!printQueue.isEmpty()) {
						occuredErrorPrinting = true;
						if (occuredErrorEvent == false) {
							occuredErrorEvent = true;
							eventQueue.put(new ErrorEvent(posPrinterService, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, 0, JposConst.JPOS_ER_RETRY));
						}
					}
				} else if (properties.isCoverOpen() && (obtained[0] & 0x20) != 0x20) {
					properties.setCoverOpen(false);
					properties.setState(JposConst.JPOS_S_IDLE);
					eventQueue.put(new StatusUpdateEvent(posPrinterService, POSPrinterConst.PTR_SUE_COVER_OK));
				}
	
				// Paper roll
				if (properties.isRecEmpty() == false && (obtained[2] & 0x0C) == 0x0C) {
					properties.setRecEmpty(true);
					properties.setState(JposConst.JPOS_S_ERROR);
					eventQueue.put(new StatusUpdateEvent(posPrinterService, POSPrinterConst.PTR_SUE_REC_EMPTY));
					if (!printQueue.isEmpty()) {
						occuredErrorPrinting = true;
						if (occuredErrorEvent == false) {
							occuredErrorEvent = true;
							eventQueue.put(new ErrorEvent(posPrinterService, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, 0, JposConst.JPOS_ER_RETRY));
						}
					}
				} else if (properties.isRecEmpty() && (obtained[2] & 0x0C) != 0x0C) {
					properties.setRecEmpty(false);
					properties.setState(JposConst.JPOS_S_IDLE);
					eventQueue.put(new StatusUpdateEvent(posPrinterService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
				}
	
				// Paper roll near-end
				if (properties.isCoverOpen()) {
					// Cover open
					if (properties.isRecNearEnd() == false && (obtained[2] & 0x03) == 0x03) {
						properties.setRecNearEnd(true);
						properties.setState(JposConst.JPOS_S_ERROR);
						eventQueue.put(new StatusUpdateEvent(posPrinterService, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
					} else if (properties.isRecNearEnd() && (obtained[2] & 0x03) != 0x03) {
						properties.setRecNearEnd(false);
						properties.setState(JposConst.JPOS_S_IDLE);
						eventQueue.put(new StatusUpdateEvent(posPrinterService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
					}
				} else if (properties.isCoverOpen() == false) {
					// Cover close
					if (properties.isRecNearEnd() == false && (obtained[2] & 0x03) == 0x03) {
						properties.setRecNearEnd(true);
						properties.setState(JposConst.JPOS_S_ERROR);
						eventQueue.put(new StatusUpdateEvent(posPrinterService, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
						if (!printQueue.isEmpty()) {
							occuredErrorPrinting = true;
							if (occuredErrorEvent == false) {
								occuredErrorEvent = true;
								eventQueue.put(new ErrorEvent(posPrinterService, JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, 0, JposConst.JPOS_ER_RETRY));
							}
						}
					} else if (properties.isRecNearEnd() && (obtained[2] & 0x03) != 0x03) {
						properties.setRecNearEnd(false);
						properties.setState(JposConst.JPOS_S_IDLE);
						eventQueue.put(new StatusUpdateEvent(posPrinterService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
					}
					
				}
				
				// Drawer
				if (cashDrawerService != null) {
					CashDrawerProperties cashDrawerProperties = (CashDrawerProperties) cashDrawerService.getProperties();
					if (cashDrawerProperties.isDrawerOpened() == false && (obtained[0] & 0x04) == 0x04) {
						cashDrawerProperties.setDrawerOpened(true);
					} else if (cashDrawerProperties.isDrawerOpened() && (obtained[0] & 0x04) != 0x04) {
						cashDrawerProperties.setDrawerOpened(false);
					}
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Valid data lies in [0, position) of readBuffer's backing array. A pending direct IO command
	 * is reset to 0 before its reply is matched, so a reply that fails to match in case 2 or 3 is
	 * not retried. The bytes stay in the buffer and the next call takes the completion or MSR
	 * path.
	 */
	public void dispatch(ByteBuffer readBuffer)
			throws InterruptedException
	{
		int directIOCommand = posPrinterService.getDirectIOCommand(); 
		
		if (directIOCommand > 0) {
			posPrinterService.setDirectIOCommand(0);
			
			switch (directIOCommand) {
			case 1: {
				// オウム返し（応答）確認
				DirectIOEvent directIOEvent = new DirectIOEvent(posPrinterService, directIOEventNumber++, 0, BXLUtility.copyOfRange(readBuffer.array(), 0, readBuffer.position()));
				eventQueue.put(directIOEvent);
				((Buffer) readBuffer).clear();
				break;
			}
			case 2: {
				// バッテリ情報受信確認
				if (BXLUtility.equals(readBuffer.array(), MobileCommand.BATTERY_STATUS_RESPONSE_HEADER, MobileCommand.BATTERY_STATUS_RESPONSE_HEADER.length) ) {
					if ( readBuffer.get(readBuffer.position() - 1) == 0 ) {
						byte bLEVEL = readBuffer.get(2);
						DirectIOEvent directIOEvent = new DirectIOEvent(posPrinterService, directIOEventNumber++, bLEVEL, null);
						eventQueue.put(directIOEvent);
						((Buffer) readBuffer).clear();
					}
				}
				break;
			}
			case 3: {
				// メモリスイッチ書き込み開始 確認
				if (BXLUtility.equals(BXLUtility.copyOfRange(readBuffer.array(), 0, readBuffer.position()), MobileCommand.MEMORY_SWITCH_START_SETTING_RESPONSE)) {
					((Buffer) readBuffer).clear();
				}
				break;
			}
			default:
				// 不明なDirectIOのイベント…
				break;
			}
		} else {
			// Decodes with the platform default charset. The marker may appear anywhere in the
			// text, so trailing or leading bytes do not prevent a match.
			String tag = new String(readBuffer.array(), 0, readBuffer.position());
			if (0 <= tag.trim().indexOf("_BIXOLON")) {
				// Output completion
				if (occuredErrorPrinting == false) {
					OutputCompleteEvent outputCompleteEvent = new OutputCompleteEvent(posPrinterService, outputIDQueue.take());
					eventQueue.put(outputCompleteEvent);
				}
				// Reset on every marker, so only the first completion after an error is
				// suppressed.
				occuredErrorPrinting = false;
				((Buffer) readBuffer).clear();
			} else {					
				dispatchForMSR(readBuffer);
			}
		}
		
	}

	/**
	 * A 4-byte reply with 0x37, 0x80, a byte from 0x41 to 0x48, then 0x00 is forwarded to
	 * responseQueue. byte 1 is masked because Java bytes are signed and 0x80 would otherwise
	 * compare as -128.
	 */
	public void dispatchForMSR(ByteBuffer readBuffer)
			throws InterruptedException
	{
		// MSR認証後
		if (msrService != null) {
			if (readBuffer.position() == 4) {
				// MSR認証確認
				if (readBuffer.get(0) == 0x37 && (readBuffer.get(1) & 0xFF) == 0x80 && 0x41 <= readBuffer.get(2) && readBuffer.get(2) <= 0x48 && readBuffer.get(3) == 0x00) {
					responseQueue.put(BXLUtility.copyOfRange(readBuffer.array(), 0, readBuffer.position()));
					((Buffer) readBuffer).clear();
				}
			}
				
			MSRProperties msrProperties = (MSRProperties) msrService.getProperties();
			byte[][] trackData;
			// For DUKPT encryption, both the raw encrypted tracks and their decrypted forms are
			// stored. Empty tracks are stored as-is without decryption.
			if (msrProperties.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_3DEA_DUKPT) {
				trackData = getEncryptedTrackData(msrProperties.getTracksToRead(), BXLUtility.copyOfRange(readBuffer.array(), 0, readBuffer.position()));
				if (trackData != null) {
					((Buffer) readBuffer).clear();
	
					msrProperties.setTrack1EncryptedDataLength(trackData[0].length);
					msrProperties.setTrack2EncryptedDataLength(trackData[1].length);
					msrProperties.setTrack3EncryptedDataLength(trackData[2].length);
	
					msrProperties.setTrack1EncryptedData(trackData[0]);
					msrProperties.setTrack2EncryptedData(trackData[1]);
					msrProperties.setTrack3EncryptedData(trackData[2]);
	
					if (trackData[0].length > 0) {
						msrProperties.setTrack1Data(TripleDes.decrypt(trackData[0]));
					} else {
						msrProperties.setTrack1Data(trackData[0]);
					}
					if (trackData[1].length > 0) {
						msrProperties.setTrack2Data(TripleDes.decrypt(trackData[1]));
					} else {
						msrProperties.setTrack2Data(trackData[1]);
					}
					if (trackData[2].length > 0) {
						msrProperties.setTrack3Data(TripleDes.decrypt(trackData[2]));
					} else {
						msrProperties.setTrack3Data(trackData[2]);
					}
				}
			} else {
				// trackData is null when the framing does not match. The buffer is then left
				// intact, and no properties change.
				trackData = getTrackData(msrProperties.getTracksToRead(), BXLUtility.copyOfRange(readBuffer.array(), 0, readBuffer.position()));
				if (trackData != null) {
					((Buffer) readBuffer).clear();
					
					msrProperties.setTrack1Data(trackData[0]);
					msrProperties.setTrack2Data(trackData[1]);
					msrProperties.setTrack3Data(trackData[2]);
				}
			}
			
			// データイベント
			if (msrProperties.isDataEventEnabled() && trackData != null) {
				// Packs the track lengths into one int for the DataEvent status. With
				// little-endian order, track 1 is the lowest byte. For example, lengths 10, 20 and
				// 0 give bytes 0A 14 00 00, which read back as 0x140A = 5130. The byte cast keeps
				// only the low 8 bits of each length.
				ByteBuffer statusbytes = ByteBuffer.allocate(4);
				statusbytes.order(ByteOrder.LITTLE_ENDIAN);
				statusbytes.put((byte) (trackData[0].length));
				statusbytes.put((byte) (trackData[1].length));
				statusbytes.put((byte) (trackData[2].length));
				statusbytes.put((byte) (0));
				if (msrProperties.isDeviceEnabled() && msrProperties.isDataEventEnabled()) {
					DataEvent dataEvent = new DataEvent(msrService, statusbytes.getInt(0));
					eventQueue.put(dataEvent);
				}
			}
			
		}
	}

	/**
	 * Expects the header for the selected track set at the start and MSR_NORMAL_END at the end.
	 * Multiple tracks are separated by 0x1C. The result always has three entries, with empty
	 * arrays for unread tracks, or it is null when the framing or a separator is missing.
	 */
	private byte[][] getTrackData(final int tracksToRead, final byte[] buffer)
	{
		byte[][] tracks = null;
		
		switch (tracksToRead) {
		case MSRConst.MSR_TR_1:
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_HEADER, BXLUtility.copyOfRange(buffer, 0, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(buffer, buffer.length - MobileCommand.MSR_NORMAL_END.length, buffer.length))) {
				tracks = new byte[3][];
				tracks[0] = new byte[buffer.length - MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
				System.arraycopy(buffer, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length, tracks[0], 0, tracks[0].length);
				tracks[1] = new byte[0];
				tracks[2] = new byte[0];
			}
			break;
		case MSRConst.MSR_TR_2:
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_HEADER, BXLUtility.copyOfRange(buffer, 0, MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(buffer, buffer.length - MobileCommand.MSR_NORMAL_END.length, buffer.length))) {
				tracks = new byte[3][];
				tracks[0] = new byte[0];
				tracks[1] = new byte[buffer.length - MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
				System.arraycopy(buffer, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length, tracks[1], 0, tracks[1].length);
				tracks[2] = new byte[0];
			}
			break;
		case MSRConst.MSR_TR_1_2:
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, BXLUtility.copyOfRange(buffer, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(buffer, buffer.length - MobileCommand.MSR_NORMAL_END.length, buffer.length))) {
				// Searches between the header end and the end marker for the separator. For
				// example, with a 2-byte header, a 1-byte end and a 10-byte buffer, a separator at
				// 5 gives track 1 from bytes 2 to 4 and track 2 of length 10-1-5-1 = 3 from bytes
				// 6 to 8.
				int index = BXLUtility.linearSearch(buffer, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length, buffer.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
				if (index < 0) {
					break;
				}
				
				tracks = new byte[3][];
				tracks[0] = new byte[index - MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length];
				System.arraycopy(buffer, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length, tracks[0], 0, tracks[0].length);
				tracks[1] = new byte[buffer.length - MobileCommand.MSR_NORMAL_END.length - index - 1];
				System.arraycopy(buffer, index + 1, tracks[1], 0, tracks[1].length);
				tracks[2] = new byte[0];
			}
			break;
		case MSRConst.MSR_TR_3:
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_3_HEADER, BXLUtility.copyOfRange(buffer, 0, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(buffer, buffer.length - MobileCommand.MSR_NORMAL_END.length, buffer.length))) {
				tracks = new byte[3][];
				tracks[0] = new byte[0];
				tracks[1] = new byte[0];
				tracks[2] = new byte[buffer.length - MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length - MobileCommand.MSR_NORMAL_END.length];
				System.arraycopy(buffer, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length, tracks[2], 0, tracks[2].length);
			}
			break;
		case MSRConst.MSR_TR_2_3:
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER, BXLUtility.copyOfRange(buffer, 0, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(buffer, buffer.length - MobileCommand.MSR_NORMAL_END.length, buffer.length))) {
				int index = BXLUtility.linearSearch(buffer, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length, buffer.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
				if (index < 0) {
					break;
				}
				
				tracks = new byte[3][];
				tracks[0] = new byte[0];
				tracks[1] = new byte[index - MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length];
				System.arraycopy(buffer, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length, tracks[1], 0, tracks[1].length);
				tracks[2] = new byte[buffer.length - MobileCommand.MSR_NORMAL_END.length - index - 1];
				System.arraycopy(buffer, index + 1, tracks[2], 0, tracks[2].length);
			}
			break;
		case MSRConst.MSR_TR_1_2_3:
			if (BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER, BXLUtility.copyOfRange(buffer, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length)) &&
					BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(buffer, buffer.length - MobileCommand.MSR_NORMAL_END.length, buffer.length))) {
				int index1 = BXLUtility.linearSearch(buffer, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length, buffer.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
				if (index1 < 0) {
					break;
				}
				
				tracks = new byte[3][];
				tracks[0] = new byte[index1 - MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length];
				System.arraycopy(buffer, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length, tracks[0], 0, tracks[0].length);
				
				// The second separator is searched after the first one, splitting the body into
				// three consecutive slices.
				int index2 = BXLUtility.linearSearch(buffer, index1 + 1, buffer.length - MobileCommand.MSR_NORMAL_END.length, (byte) 0x1C);
				if (index2 < 0) {
					// Returns null directly, discarding track 1, because a partially filled result
					// would leave null entries.
					return null;
				}
				
				tracks[1] = new byte[index2 - index1 - 1];
				System.arraycopy(buffer, index1 + 1, tracks[1], 0, tracks[1].length);
	
				tracks[2] = new byte[buffer.length - MobileCommand.MSR_NORMAL_END.length - index2 - 1];
				System.arraycopy(buffer, index2 + 1, tracks[2], 0, tracks[2].length);
			}
			break;
		default: // Error
			break;
		}
		
		return tracks;
	}

	/**
	 * Finds each expected track by its own multi-byte header and footer rather than by separators.
	 * Tracks are searched in ascending order, each after the previous footer. A missing header
	 * leaves that track empty, and a missing footer stops the search. The result is non-null only
	 * if at least one track was found.
	 */
	private byte[][] getEncryptedTrackData(final int tracksToRead, final byte[] buffer)
	{
		int trackCount = 0;
		int offset = 0;

		// offset is the index of the first track to read, and trackCount is how many consecutive
		// tracks follow. For example, MSR_TR_2_3 gives offset 1 and count 2, so it reads indices 1
		// and 2.
		switch (tracksToRead) {
		case MSRConst.MSR_TR_1:
			trackCount = 1;
			offset = 0;
			break;
		case MSRConst.MSR_TR_2:
			trackCount = 1;
			offset = 1;
			break;
		case MSRConst.MSR_TR_1_2:
			trackCount = 2;
			offset = 0;
			break;
		case MSRConst.MSR_TR_3:
			trackCount = 1;
			offset = 2;
			break;
		case MSRConst.MSR_TR_2_3:
			trackCount = 2;
			offset = 1;
			break;
		case MSRConst.MSR_TR_1_2_3:
			trackCount = 3;
			offset = 0;
			break;
		default: // Error
			return null;
		}

		// Every slot starts as an empty array, so callers can read lengths without null checks for
		// tracks that were skipped.
		final byte[][] tracks = new byte[3][];

		for (int i = 0; i < 3; ++i) {
			tracks[i] = new byte[0];
		}

		boolean isSuccess = false;

		byte[] header;
		byte[] footer;

		int startIndex = 0;

		for (int number = 0; number < trackCount; ++number) {
			// With the table above, number + offset never exceeds 2, so the modulo only ever
			// selects an existing track.
			switch ((number + offset) % 3) {
			case 0: // Track 1
				header = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER;
				footer = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER;
				break;
			case 1: // Track 2
				header = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER;
				footer = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER;
				break;
			case 2: // Track 3
				header = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER;
				footer = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER;
				break;
			default: // Error
				return null;
			}

			final int headerIndex = BXLUtility.linearSearch(buffer, startIndex, buffer.length, header);
			if (headerIndex < 0) {
				continue;
			}

			// The footer search begins past the header's start, so a footer byte sequence inside
			// the header is not matched.
			int footerIndex = BXLUtility.linearSearch(buffer, headerIndex + footer.length, buffer.length, footer);
			if (footerIndex < 0) {
				break;
			}

			// The payload is the bytes between the end of the header and the start of the footer.
			tracks[number + offset] = BXLUtility.copyOfRange(buffer, headerIndex + header.length, footerIndex);
			isSuccess = true;
			// Moving startIndex past this footer means later tracks must follow earlier ones in
			// the buffer.
			startIndex = footerIndex + footer.length;
		}

		if (isSuccess == false) {
			return null;
		}

		return tracks;
	}

}
