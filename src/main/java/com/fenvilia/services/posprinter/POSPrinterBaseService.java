/*
 * Printer service: CommonService's queue and power state, one POSPrinterProperties handed out as
 * an Object, and the directIO command awaiting a reply.
 */
package com.fenvilia.services.posprinter;

import com.fenvilia.services.CommonService;

import java.util.concurrent.BlockingQueue;

import jpos.events.JposEvent;

public class POSPrinterBaseService extends CommonService
{
	private final POSPrinterProperties properties = new POSPrinterProperties();
	// The directIO command whose reply is awaited; 0 when none is
	private int directIOCommand;

	public POSPrinterBaseService(BlockingQueue<JposEvent> eventQueue)
	{
		super(eventQueue);
	}

	public Object getProperties()
	{
		return properties;
	}

	/**
	 * Both accessors lock the service, so a command set on one thread is seen by another.
	 */
	public synchronized int getDirectIOCommand()
	{
		return directIOCommand;
	}

	public synchronized void setDirectIOCommand(int directIOCommand)
	{
		this.directIOCommand = directIOCommand;
	}
}
