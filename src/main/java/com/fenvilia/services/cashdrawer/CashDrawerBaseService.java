/*
 * Cash drawer service: shares CommonService's event queue and power state and owns one
 * CashDrawerProperties, which getProperties hands out as a plain Object that callers must cast.
 */
package com.fenvilia.services.cashdrawer;

import com.fenvilia.services.CommonService;

import java.util.concurrent.BlockingQueue;

import jpos.events.JposEvent;

public class CashDrawerBaseService extends CommonService
{
	private final CashDrawerProperties properties = new CashDrawerProperties();

	public CashDrawerBaseService(BlockingQueue<JposEvent> eventQueue)
	{
		super(eventQueue);
	}

	public Object getProperties()
	{
		return properties;
	}
}
