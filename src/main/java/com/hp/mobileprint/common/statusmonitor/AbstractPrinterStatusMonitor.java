/*
 * Shared base for per-printer status monitors. Subclasses keep the client list and fill
 * mStatusReply as statuses arrive through updateStatus. notifyClients then sends the current reply
 * to each client. Sending and list edits meet on the lock of mClients, so subclasses that change
 * the list must hold that same lock.
 */
package com.hp.mobileprint.common.statusmonitor;

import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.hp.mobileprint.common.IStatusParams;
import com.hp.mobileprint.common.messaging.IMessenger;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches one printer's status and sends it, as a status reply, to each client.
 */
public abstract class AbstractPrinterStatusMonitor
{
	private static final String TAG = AbstractPrinterStatusMonitor.class.getSimpleName();

	/**
	 * Guarded by its own monitor; notifyClients iterates it while holding that lock.
	 */
	protected final List<IMessenger> mClients = new ArrayList<IMessenger>();

	/**
	 * Each subclass updates this reply with the latest status; clients always receive a copy of
	 * it.
	 */
	protected final Intent mStatusReply = new Intent("org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS");

	public abstract void addClient(IMessenger client);

	/**
	 * Returns true when no client is left.
	 */
	public abstract boolean removeClient(IMessenger client);

	public abstract void updateStatus(IStatusParams status);

	protected void notifyClient(final IMessenger client)
	{
		try
		{
			// Sends a copy, so later edits to mStatusReply do not change a message that is already
			// queued. The message has what 0 and the Intent as its obj.
			client.send(Message.obtain(null, 0, new Intent(mStatusReply)));
		}
		catch (final RemoteException e)
		{
			// A client that cannot be reached is only logged and stays in the list.
			Log.w(TAG, "could not send status", e);
		}
	}

	protected void notifyClients()
	{
		synchronized (mClients)
		{
			for (final IMessenger client : mClients)
			{
				notifyClient(client);
			}
		}
	}
}
