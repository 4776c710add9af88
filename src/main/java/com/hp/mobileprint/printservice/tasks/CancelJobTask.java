/*
 * Cancels the print job whose UUID is found in the request intent and builds a reply intent. The
 * reply is a cancel-job action on success, or a print-error action with "communication-error" when
 * no job matches the UUID or the cancel call returns a negative code; the job handle and request
 * action are copied into either reply.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.text.TextUtils;

import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.common.job.IPrintJob;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.jni.IwprintJNI;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;

public class CancelJobTask extends AbstractPrinterInfoTask {

	private WeakReference<WPrintService> mServiceRef;

	public CancelJobTask(AbstractMessage message, WPrintService service,
			IwprintJNI jni, IEPrintAccount account,
			IConnector cloudConnector) {
		super(message, service.getJobHandler(), jni, account, cloudConnector);
		mServiceRef = new WeakReference<WPrintService>(service);
	}

	@Override
	protected Intent doInBackground(Void... arg0) {
		// Starting at -1 means a UUID with no matching job falls through to the error reply below.
		int result = -1;

		String jobUUID = findJobUUID(mIntent);
		IPrintJob job = mServiceRef.get().getJobHandler().findJob(null, jobUUID);
		if (job != null) {
			if (!job.getIsJobCanceled()) {
				result = job.cancelJob();
			} else {
				// An already canceled job counts as success, so a repeated cancel request is not
				// reported as an error.
				result = 0;
			}
		}

		Intent returnIntent = new Intent();
		if (result < 0) {
			returnIntent.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
			returnIntent.putExtra("print-error", "communication-error");
		} else {
			returnIntent.setAction("org.androidprinting.intent.ACTION_RETURN_CANCEL_JOB");
		}

		if (!TextUtils.isEmpty(jobUUID)) {
			returnIntent.putExtra("print-job-handle", jobUUID);
		}

		if (mIntent != null) {
			returnIntent.putExtra("request-action", mIntent.getAction());
		}
		return returnIntent;

	}

}
