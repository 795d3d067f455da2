/*
 * Card reader settings and the last tracks read, each behind synchronized accessors that lock the
 * instance. A single call is atomic, but a run of calls is not: a reader fetching track 1 and then
 * track 2 can get them from two swipes if the tracks are replaced between its calls.
 */
package com.fenvilia.services.msr;

import jpos.MSRConst;

public class MSRProperties
{
	/**
	 * Starts with no encryption and all three tracks requested, until the service sets otherwise.
	 */
	private int dataEncryptionAlgorithm = MSRConst.MSR_DE_NONE;
	private int tracksToRead = MSRConst.MSR_TR_1_2_3;
	private boolean deviceEnabled;
	private boolean dataEventEnabled;
	/**
	 * Track arrays start empty rather than null, so a read before any swipe gets zero bytes.
	 * Setters keep the array passed in and getters return it as stored, so writing into a returned
	 * array changes the stored track.
	 */
	private byte[] track1Data = new byte[0];
	private byte[] track2Data = new byte[0];
	private byte[] track3Data = new byte[0];
	/**
	 * Encrypted tracks are kept apart from the plain ones, so setting one leaves the other as it
	 * was.
	 */
	private byte[] track1EncryptedData = new byte[0];
	private byte[] track2EncryptedData = new byte[0];
	private byte[] track3EncryptedData = new byte[0];
	/**
	 * Each encrypted length is set on its own, apart from its array; nothing here ties the two
	 * together.
	 */
	private int track1EncryptedDataLength;
	private int track2EncryptedDataLength;
	private int track3EncryptedDataLength;

	public synchronized int getDataEncryptionAlgorithm()
	{
		return dataEncryptionAlgorithm;
	}

	public synchronized void setDataEncryptionAlgorithm(int dataEncryptionAlgorithm)
	{
		this.dataEncryptionAlgorithm = dataEncryptionAlgorithm;
	}

	public synchronized int getTracksToRead()
	{
		return tracksToRead;
	}

	public synchronized void setTracksToRead(int tracksToRead)
	{
		this.tracksToRead = tracksToRead;
	}

	public synchronized boolean isDeviceEnabled()
	{
		return deviceEnabled;
	}

	public synchronized void setDeviceEnabled(boolean deviceEnabled)
	{
		this.deviceEnabled = deviceEnabled;
	}

	public synchronized boolean isDataEventEnabled()
	{
		return dataEventEnabled;
	}

	public synchronized void setDataEventEnabled(boolean dataEventEnabled)
	{
		this.dataEventEnabled = dataEventEnabled;
	}

	public synchronized byte[] getTrack1Data()
	{
		return track1Data;
	}

	public synchronized void setTrack1Data(byte[] track1Data)
	{
		this.track1Data = track1Data;
	}

	public synchronized byte[] getTrack2Data()
	{
		return track2Data;
	}

	public synchronized void setTrack2Data(byte[] track2Data)
	{
		this.track2Data = track2Data;
	}

	public synchronized byte[] getTrack3Data()
	{
		return track3Data;
	}

	public synchronized void setTrack3Data(byte[] track3Data)
	{
		this.track3Data = track3Data;
	}

	public synchronized byte[] getTrack1EncryptedData()
	{
		return track1EncryptedData;
	}

	public synchronized void setTrack1EncryptedData(byte[] track1EncryptedData)
	{
		this.track1EncryptedData = track1EncryptedData;
	}

	public synchronized byte[] getTrack2EncryptedData()
	{
		return track2EncryptedData;
	}

	public synchronized void setTrack2EncryptedData(byte[] track2EncryptedData)
	{
		this.track2EncryptedData = track2EncryptedData;
	}

	public synchronized byte[] getTrack3EncryptedData()
	{
		return track3EncryptedData;
	}

	public synchronized void setTrack3EncryptedData(byte[] track3EncryptedData)
	{
		this.track3EncryptedData = track3EncryptedData;
	}

	public synchronized void setTrack1EncryptedDataLength(int track1EncryptedDataLength)
	{
		this.track1EncryptedDataLength = track1EncryptedDataLength;
	}

	public synchronized void setTrack2EncryptedDataLength(int track2EncryptedDataLength)
	{
		this.track2EncryptedDataLength = track2EncryptedDataLength;
	}

	public synchronized void setTrack3EncryptedDataLength(int track3EncryptedDataLength)
	{
		this.track3EncryptedDataLength = track3EncryptedDataLength;
	}
}
