package com.fenvilia.printer;

/**
 * Replies of the mobile printer and its card reader, as ReadDataDispatchforBLE parses them.
 */
public final class MobileCommand
{
	// Battery status: header, level, NUL
	public static final byte[] BATTERY_STATUS_RESPONSE_HEADER = {0x37, 0x42};

	// Memory switch: reply to the start of the setting mode
	public static final byte[] MEMORY_SWITCH_START_SETTING_RESPONSE = {0x37, 0x20, 0x00};

	// Card reader, plain tracks: header naming the tracks read, the tracks split by 0x1C, NUL
	public static final byte[] MSR_NORMAL_TRACK_1_HEADER = {0x37, (byte) 0x81, 0x01};
	/**
	 * The third byte is a track mask: 1 is track 1, 2 is track 2 and 4 is track 3, so 0x03 means
	 * tracks 1 and 2.
	 */
	public static final byte[] MSR_NORMAL_TRACK_2_HEADER = {0x37, (byte) 0x81, 0x02};
	public static final byte[] MSR_NORMAL_TRACK_1_2_HEADER = {0x37, (byte) 0x81, 0x03};
	public static final byte[] MSR_NORMAL_TRACK_3_HEADER = {0x37, (byte) 0x81, 0x04};
	public static final byte[] MSR_NORMAL_TRACK_2_3_HEADER = {0x37, (byte) 0x81, 0x06};
	public static final byte[] MSR_NORMAL_TRACK_1_2_3_HEADER = {0x37, (byte) 0x81, 0x07};
	public static final byte[] MSR_NORMAL_END = {0x00};

	// Card reader, encrypted tracks: each track between its own start and end sentinels
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER = {0x02, 0x02, 0x31};
	/**
	 * The last byte is the track number as an ASCII digit, the same as in the matching header.
	 */
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER = {0x03, 0x03, 0x31};
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER = {0x02, 0x02, 0x32};
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER = {0x03, 0x03, 0x32};
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER = {0x02, 0x02, 0x33};
	public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER = {0x03, 0x03, 0x33};

	/**
	 * Holds constants only and is never instantiated.
	 */
	private MobileCommand()
	{
	}
}
