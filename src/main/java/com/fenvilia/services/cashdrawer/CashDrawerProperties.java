/*
 * Holds the drawer's open flag; both accessors lock the instance, so a change on one thread is
 * seen on another.
 */
package com.fenvilia.services.cashdrawer;

public class CashDrawerProperties
{
	private boolean drawerOpened;

	public synchronized boolean isDrawerOpened()
	{
		return drawerOpened;
	}

	public synchronized void setDrawerOpened(boolean drawerOpened)
	{
		this.drawerOpened = drawerOpened;
	}
}
