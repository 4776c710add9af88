/*
 * Base for background tasks that each answer one print-service message. The constructor reads the
 * message's Intent and its extras up front, so subclasses can use them in doInBackground.
 * onPostExecute hands a non-null result to WPrintService.send on the main thread. getPrinterInfo
 * is the shared lookup that subclasses call from the background: the form of the address decides
 * whether the cloud connector or the native library answers.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.cloud.eprint.device.ePrintPrinterCapabilities;
import com.hp.mobileprint.cloud.eprint.device.ePrinterInformation;
import com.hp.mobileprint.common.IDefaultJobParams;
import com.hp.mobileprint.common.IPrinterCapabilities;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.common.printerinfo.IPrinterInfo;
import com.hp.mobileprint.common.printerinfo.ePrintPrinterInfo;
import com.hp.mobileprint.jni.IwprintJNI;
import com.hp.mobileprint.jni.wPrintJobParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;

/**
 * Answers one request of the print service: doInBackground builds the reply, which is sent to the
 * request's replyTo.
 */
public abstract class AbstractPrinterInfoTask extends AsyncTask<Void, Void, Intent> {

	private final AbstractMessage mMessage;
	protected final IwprintJNI mJNI;
	protected IEPrintAccount mEPrintAccount;
	protected final IConnector mCloudConnector;
	/**
	 * Both stay null when the message carries no Intent, so subclasses must check them before
	 * reading extras.
	 */
	protected Intent mIntent;
	protected Bundle mBundleData;

	public AbstractPrinterInfoTask(AbstractMessage message, Handler handler, IwprintJNI jni,
			IEPrintAccount account, IConnector cloudConnector) {
		mMessage = message;
		mJNI = jni;
		mEPrintAccount = account;
		mCloudConnector = cloudConnector;
		mIntent = message.getIntent();
		mBundleData = (mIntent != null) ? mIntent.getExtras() : null;
	}

	@Override
	protected void onPostExecute(Intent result) {
		// A null result from doInBackground sends no reply at all.
		if (result != null) {
			WPrintService.send(mMessage.getReplyTo(), result);
		}
	}

	/**
	 * @return the printer's information, or null if it can't be reached
	 */
	protected IPrinterInfo getPrinterInfo(String address, boolean printToFile, Bundle bundleData) {
		if (TextUtils.isEmpty(address)) {
			return null;
		}
		if (address.contains("@")) {
			// ePrint printers (an e-mail address) are answered by the cloud print service.
			mEPrintAccount.setupAccount(bundleData);
			final ePrinterInformation info = new ePrinterInformation(mCloudConnector, mEPrintAccount, address);
			info.collectPrinterInformation();
			// Capabilities are wrapped only when the cloud returned some; otherwise the info holds
			// null capabilities and only the error result.
			return new ePrintPrinterInfo((info.getPrinterCaps() != null)
					? new ePrintPrinterCapabilities(info.getPrinterCaps(), info.getPrinterName()) : null,
					info.getErrorResult());
		}
		final wPrintPrinterCapabilities caps = new wPrintPrinterCapabilities();
		// A negative native result means the printer gave no capabilities; it is reported as null,
		// the same as an empty address.
		if (mJNI.callNativeGetCapabilities(address, WPrintService.RAW_PORT, caps) < 0) {
			return null;
		}
		// A local printer always reports the raw port, the capabilities just filled, job
		// parameters built from null, and no error.
		return new IPrinterInfo() {
			@Override
			public int getPortNum() {
				return WPrintService.RAW_PORT;
			}

			@Override
			public IPrinterCapabilities getPrinterCaps() {
				return caps;
			}

			@Override
			public IDefaultJobParams getDefaultJobParams() {
				return new wPrintJobParams(null);
			}

			@Override
			public String getErrorResult() {
				return null;
			}
		};
	}

	protected String findJobUUID(Intent intent) {
		return (intent != null) ? intent.getStringExtra("print-job-handle") : null;
	}
}
