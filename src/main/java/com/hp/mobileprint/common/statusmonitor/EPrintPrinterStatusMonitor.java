/*
 * Polls one printer's status and fans the results out to registered clients. The constructor
 * starts a Timer that runs an EPrintStatusThread right away and then every four seconds, before
 * any client exists. Results come back through updateStatus, which tags the bundle with the
 * printer address and a request action. It caches the bundle and notifies clients only when the
 * bundle is not equal to the cached one. addClient replays the cached status to a newcomer, and
 * removing the last client cancels the timer.
 */
package com.hp.mobileprint.common.statusmonitor;

import android.os.Bundle;
import android.util.Log;

import com.hp.mobileprint.cloud.eprint.status.EPrintStatusThread;
import com.hp.mobileprint.cloud.eprint.status.IEPrintStatus;
import com.hp.mobileprint.common.IStatusParams;
import com.hp.mobileprint.common.messaging.IMessenger;
import com.hp.mobileprint.printservice.WPrintService;

import java.util.Timer;

public class EPrintPrinterStatusMonitor
	extends
		AbstractPrinterStatusMonitor
{
	private static final String TAG = EPrintPrinterStatusMonitor.class.getSimpleName();
	/**
	 * Poll period in seconds; schedule converts it to 4000 ms, with the first run at delay 0.
	 */
	private static final int SECONDS = 4;
	private final String mPrinterAddress;
	private Bundle mCurrentStatus = null;
	private Timer mPrinterStatusTimer;

	public EPrintPrinterStatusMonitor(final String printerAddress, final IEPrintStatus printerSignal,
			final WPrintService context)
		throws
			IllegalArgumentException
	{
		super();

		if (context == null)
		{
			throw new IllegalArgumentException("context can't be null");
		}

		mPrinterAddress = printerAddress;

		Log.d(TAG, "starting ePrint printer status monitor for printer: " + printerAddress);

		final EPrintStatusThread timerTask = new EPrintStatusThread(context, null, printerSignal,
				printerAddress);
		mPrinterStatusTimer = new Timer();
		mPrinterStatusTimer.schedule(timerTask, 0, SECONDS * 1000);
	}

	@Override
	public void addClient(final IMessenger client)
	{
		synchronized (mClients)
		{
			if ((client != null) && !mClients.contains(client))
			{
				// updateStatus notifies only on change, so without this replay a new client would
				// hear nothing until the status next differs.
				if ((mCurrentStatus != null) && !mCurrentStatus.isEmpty())
				{
					this.notifyClient(client);
				}

				mClients.add(client);
			}
		}
	}

	@Override
	public boolean removeClient(final IMessenger client)
	{
		synchronized (mClients)
		{
			mClients.remove(client);

			final boolean shouldQuit = mClients.isEmpty();
			// A cancelled Timer cannot be rescheduled, so clients added after this point get no
			// further polled updates.
			if (shouldQuit)
			{
				Log.d(TAG, "stopping ePrint printer status monitor for printer: " + mPrinterAddress);
				mPrinterStatusTimer.cancel();
				mPrinterStatusTimer.purge();
			}

			return mClients.isEmpty();
		}
	}

	@Override
	public void updateStatus(final IStatusParams status)
	{

		Bundle currentStatus = null;

		if (status != null)
		{
			currentStatus = status.getStatusBundle();
			// The tags are added before the comparison below, so they are part of what equals
			// sees.
			currentStatus.putString("printer-address", mPrinterAddress);
			currentStatus.putString("request-action",
					"org.androidprinting.intent.ACTION_START_MONITORING_PRINTER_STATUS");
		}

		// A null or empty status is ignored and the last cached status is kept.
		if ((currentStatus != null) && !currentStatus.isEmpty()
			&& ((mCurrentStatus == null) || !mCurrentStatus.equals(currentStatus)))
		{
			mCurrentStatus = currentStatus;
			mStatusReply.replaceExtras(mCurrentStatus);
			notifyClients();
		}
	}
}
