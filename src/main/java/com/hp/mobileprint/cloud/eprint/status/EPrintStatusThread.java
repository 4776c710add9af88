/*
 * Reads one cloud printer's status and reports it through IEPrintStatus. Each run fetches the
 * printer's status XML over the service's shared connector and takes the State text and every
 * Reason text. It turns these into a key and rebuilds the reply bundle only when the key differs
 * from the previous run's. It reports on every run, so a task scheduled repeatedly on a Timer
 * keeps mLastStatus and mLastBundle between runs.
 */
package com.hp.mobileprint.cloud.eprint.status;

import android.os.Bundle;
import android.util.Log;

import com.hp.mobileprint.cloud.common.CloudConstants;
import com.hp.mobileprint.cloud.common.DOMUtil;
import com.hp.mobileprint.cloud.common.ICloudResponse;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.common.IStatusParams;
import com.hp.mobileprint.printservice.WPrintService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One status read of a cloud printer: reads its status document from the cloud print service and
 * hands it to the printer signal. An unchanged status is handed on as the same bundle.
 */
public class EPrintStatusThread extends java.util.TimerTask {

	private static final String TAG = EPrintStatusThread.class.getSimpleName();

	/**
	 * Held weakly so the task does not keep the service alive; once the service is collected, the
	 * next run cancels the task.
	 */
	private final WeakReference<WPrintService> mServiceRef;
	private final IEPrintAccount mAccount;
	private final IEPrintStatus mPrinterSignal;
	private final String mPrinterAddress;
	/**
	 * The previous run's state-and-reasons key and the bundle built for it. Only run() touches
	 * them.
	 */
	private String mLastStatus;
	private Bundle mLastBundle;

	public EPrintStatusThread(WPrintService service, IEPrintAccount account, IEPrintStatus printerSignal,
			String printerAddress) {
		mServiceRef = new WeakReference<WPrintService>(service);
		mAccount = account;
		mPrinterSignal = printerSignal;
		mPrinterAddress = printerAddress;
	}

	@Override
	public void run() {
		WPrintService service = mServiceRef.get();
		if (service == null) {
			// TimerTask.cancel stops all later runs of this task.
			cancel();
			return;
		}
		// The status stays "unknown" with no reasons when the fetch fails, the status code is 400
		// or above, or there is no State element.
		String state = "unknown";
		ArrayList<String> reasons = new ArrayList<String>();
		ICloudResponse response = null;
		try {
			response = service.getCloudConnector().get(mAccount, CloudConstants.PRINTER_STATUS_URL + URLEncoder.encode(mPrinterAddress, "UTF-8"), null);
			Document doc = (response.getStatusCode() < 400) ? DOMUtil.buildDocument(response.getContentAsStream()) : null;
			if (doc != null) {
				Element stateElem = DOMUtil.findFirstElementByTagName(doc.getDocumentElement(), "State");
				if (stateElem != null) {
					state = stateElem.getTextContent();
				}
				// Every Reason element is taken, in document order, so the reason order is part of
				// the key.
				for (Element reason : DOMUtil.findAllElementsByTagName(doc.getDocumentElement(), "Reason")) {
					reasons.add(reason.getTextContent());
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "could not read status of " + mPrinterAddress, e);
		} finally {
			if (response != null) {
				response.close();
			}
		}
		// For example, state "stopped" with reasons [media-empty, door-open] gives the key
		// "stopped[media-empty, door-open]".
		String status = state + reasons;
		if (!status.equals(mLastStatus)) {
			mLastStatus = status;
			mLastBundle = new Bundle();
			mLastBundle.putString("printer-status", "print-state-" + state);
			if (!reasons.isEmpty()) {
				// The key is left out when there are no reasons, so receivers must treat a missing
				// key as "no reasons".
				mLastBundle.putStringArray("print-job-blocked-info", reasons.toArray(new String[reasons.size()]));
			}
		}
		// Copied into a final local so the IStatusParams keeps this run's bundle after later runs
		// replace mLastBundle. An unchanged bundle is shared between runs, so receivers must not
		// modify it.
		final Bundle bundle = mLastBundle;
		mPrinterSignal.onPrinterStatus(mPrinterAddress, new IStatusParams() {
			@Override
			public Bundle getStatusBundle() {
				return bundle;
			}
		});
	}
}
