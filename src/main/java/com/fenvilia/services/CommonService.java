package com.fenvilia.services;

import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;

/**
 * What every device service shares: the queue its events go to and its power state.
 * The transports report a lost link here as power state 2004 (JPOS_PS_OFF_OFFLINE).
 */
public class CommonService {
	protected final BlockingQueue<JposEvent> eventQueue;
	/**
	 * Unknown until a transport sets a state.
	 */
	private int powerState = JposConst.JPOS_PS_UNKNOWN;

	public CommonService(BlockingQueue<JposEvent> eventQueue) {
		this.eventQueue = eventQueue;
	}

	public synchronized int getPowerState() {
		return powerState;
	}

	/**
	 * Records the power state; when notify is set, the change is reported as a StatusUpdateEvent
	 * whose status is the power state.
	 */
	public synchronized void setPowerState(int powerState, boolean notify) {
		this.powerState = powerState;
		if (notify) {
			// offer never blocks: on a full bounded queue the event is dropped. This service is
			// the event's source.
			eventQueue.offer(new StatusUpdateEvent(this, powerState));
		}
	}
}
