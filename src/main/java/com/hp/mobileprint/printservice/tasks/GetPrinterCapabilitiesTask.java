/*
 * Looks up the printer info for the requested address and replies with its capabilities as intent
 * extras. A missing entry, missing capabilities, or an error result on the entry produces a
 * print-error reply instead. That reply uses the entry's error string, or "communication-error"
 * when there is none. On success, the capabilities bundle is built according to whether the ePrint
 * account can be set up from the request bundle.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.common.printerinfo.IPrinterInfo;
import com.hp.mobileprint.jni.IwprintJNI;

public class GetPrinterCapabilitiesTask extends AbstractPrinterInfoTask {
	private final static String TAG = GetPrinterCapabilitiesTask.class
			.getSimpleName();

	public GetPrinterCapabilitiesTask(AbstractMessage message,
			Handler handler, IwprintJNI jni, IEPrintAccount account,
			IConnector cloudConnector) {
		super(message, handler, jni, account, cloudConnector);

	}

	@Override
	protected Intent doInBackground(Void... arg0) {

		Intent returnIntent;
		String address = null;
		IPrinterInfo entry = null;
		boolean printToFile = false;

		if (mBundleData != null) {
			address = mBundleData.getString("printer-address");
			printToFile = mBundleData.getBoolean("print-to-file", false);
		}

		entry = getPrinterInfo(address, printToFile, mBundleData);

		Bundle result;

		if (entry == null || entry.getPrinterCaps() == null
				|| entry.getErrorResult() != null) {
			String error = null;
			result = new Bundle();
			if (entry != null) {
				error = entry.getErrorResult();
			}

			returnIntent = new Intent(
					"org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");

			// An empty error string, not just null, is replaced by the generic communication
			// error.
			result.putString("print-error", TextUtils.isEmpty(error) ? "communication-error" : error);
			Log.e(TAG, "error: " + error);
		} else {
			returnIntent = new Intent(
					"org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES");

			// setupAccount is only called on this success path, and its result decides which
			// capabilities the bundle reports.
			result = entry.getPrinterCaps().getPrinterCapabilities(
					mEPrintAccount.setupAccount(mBundleData));
		}

		// The address goes into whichever bundle was built, so both error and capability replies
		// carry it.
		if (!TextUtils.isEmpty(address)) {
			result.putString("printer-address", address);
		}

		returnIntent.putExtras(result);
		if(mIntent != null) {
			returnIntent.putExtra("request-action", mIntent.getAction());
		}
		return returnIntent;
	}

}
