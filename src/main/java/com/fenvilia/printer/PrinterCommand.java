package com.fenvilia.printer;

public final class PrinterCommand {
	// ESC a n: justification of the line
	public static final byte[] LEFT_ALIGNMENT = {0x1b, 0x61, 0x00};
	/**
	 * The same command with n = 1 centres the line and n = 2 right-aligns it.
	 */
	public static final byte[] CENTER_ALIGNMENT = {0x1b, 0x61, 0x01};
	public static final byte[] RIGHT_ALIGNMENT = {0x1b, 0x61, 0x02};

	// The four status bytes a printer with no error sends back when automatic status back is on
	public static final byte[] AUTOMATIC_STATUS_BACK_INITIAL_VALUE = {0x10, 0x00, 0x00, 0x0f};

	/**
	 * Holds constants only and is never instantiated.
	 */
	private PrinterCommand() {
	}
}
