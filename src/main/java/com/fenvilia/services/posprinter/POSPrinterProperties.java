/*
 * Printer state and cover and paper flags, each behind accessors synchronized on the instance.
 */
package com.fenvilia.services.posprinter;

import jpos.JposConst;

public class POSPrinterProperties
{
	/**
	 * State starts at JPOS_S_IDLE; the three flags start false, that is cover closed and paper not
	 * out or near its end, until the service records otherwise.
	 */
	private int state = JposConst.JPOS_S_IDLE;
	private boolean coverOpen;
	private boolean recEmpty;
	private boolean recNearEnd;

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public synchronized boolean isCoverOpen()
	{
		return coverOpen;
	}

	public synchronized void setCoverOpen(boolean coverOpen)
	{
		this.coverOpen = coverOpen;
	}

	public synchronized boolean isRecEmpty()
	{
		return recEmpty;
	}

	public synchronized void setRecEmpty(boolean recEmpty)
	{
		this.recEmpty = recEmpty;
	}

	public synchronized boolean isRecNearEnd()
	{
		return recNearEnd;
	}

	public synchronized void setRecNearEnd(boolean recNearEnd)
	{
		this.recNearEnd = recNearEnd;
	}
}
