/*
 * Card reader service: CommonService's queue and power state plus one MSRProperties, returned by
 * getProperties as an Object that callers cast.
 */
package com.fenvilia.services.msr;

import com.fenvilia.services.CommonService;

import java.util.concurrent.BlockingQueue;

import jpos.events.JposEvent;

public class MSRBaseService extends CommonService
{
	private final MSRProperties properties = new MSRProperties();

	public MSRBaseService(BlockingQueue<JposEvent> eventQueue)
	{
		super(eventQueue);
	}

	public Object getProperties()
	{
		return properties;
	}
}
