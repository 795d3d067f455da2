package com.fenvilia.services;

/**
 * One element of a printer service's print queue: the bytes to send and the output ID that the
 * OutputCompleteEvent reports once the printer has printed them.
 */
public class PrintJob
{
	private final int outputID;
	private final byte[] data;

	public PrintJob(int outputID, byte[] data)
	{
		this.outputID = outputID;
		// The array is kept as passed, so later changes to it change the job.
		this.data = data;
	}
}
