/*
 * Works out the final print job parameters for one document on one printer. It reads the printer
 * address and print-to-file flag from the bundle, looks up the printer info, picks the document
 * path, and determines its MIME type. Types that must be rendered in the cloud are first turned
 * into a PDF through the ePrint account. For a local printer address, the printer's default
 * parameters are updated from the bundle and passed with the PDF path and capabilities to the
 * native layer. The reply intent carries either the resulting parameters or a print-error code.
 */
package com.hp.mobileprint.printservice.tasks;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;
import com.hp.mobileprint.cloud.eprint.device.ePrintPrinterCapabilities;
import com.hp.mobileprint.cloud.eprint.job.EPrintJobParams;
import com.hp.mobileprint.cloud.eprint.job.IRenderCloudJob;
import com.hp.mobileprint.cloud.eprint.job.RenderCloudJobToPDF;
import com.hp.mobileprint.common.MimeType;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.common.printerinfo.IPrinterInfo;
import com.hp.mobileprint.jni.IwprintJNI;
import com.hp.mobileprint.jni.wPrintJobParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;
import com.hp.mobileprint.printservice.WPrintService;

import java.lang.ref.WeakReference;

public class GetFinalJobParametersTask extends AbstractPrinterInfoTask {

	private final static String TAG = GetFinalJobParametersTask.class
			.getSimpleName();

	private WeakReference<WPrintService> mServiceRef;

	public GetFinalJobParametersTask(AbstractMessage message,
			WPrintService service, IwprintJNI jni, IEPrintAccount account,
			IConnector cloudConnector) {
		super(message, service.getJobHandler(), jni, account, cloudConnector);
		mServiceRef = new WeakReference<WPrintService>(service);
	}

	@Override
	protected Intent doInBackground(Void... arg0) {

		String address = null;
		IPrinterInfo entry = null;
		boolean printToFile = false;

		if (mBundleData != null) {
			address = mBundleData.getString("printer-address");
			printToFile = mBundleData.getBoolean("print-to-file", false);
		}
		// The lookup runs even with a null address; a null entry is only checked later, on the
		// local-printer path.
		entry = getPrinterInfo(address, printToFile, mBundleData);

		String[] documentPath = null; // Only one document is printed at a time.

		// Get the document path to print
		if (mIntent != null) {
			Uri uri = mIntent.getData();

			if (uri != null) {

				String scheme = uri.getScheme();
				String url = uri.getPath();
				// Only file: URIs with a non-empty path are used, so other schemes leave
				// documentPath null unless a file list is supplied.
				if (!TextUtils.isEmpty(scheme) && scheme.equals("file")
						&& !TextUtils.isEmpty(url)) {
					documentPath = new String[] { url };
				}
			}
		}
		// An explicit file list overrides the intent URI
		if (mBundleData != null && mBundleData.containsKey("file-list")) {
			documentPath = mBundleData.getStringArray("file-list");
		}

		int result = -1;
		boolean ePrintJob = false;
		String errorStr = null;
		String pdfPath = null;
		MimeType mime = null;

		// MIME detection needs exactly one document; a null, empty or multi-entry list skips it
		// with result 0, so the native call gets a null PDF path and type.
		if (documentPath != null && documentPath.length == 1) {

			if (mIntent != null && !TextUtils.isEmpty(mIntent.getType())
					&& !mIntent.getType().equals("image/*")) {
				// No point in setting mime to "image/*" if we cannot identify
				// the actual
				// image type
				mime = MimeType.fromType(mIntent.getType());
			} else {
				mime = MimeType.getMimeTypeFromExtension(documentPath[0]);
			}

			if (mime != null) {
				if (ePrintPrinterCapabilities.isTypeForCloudToRender(mime)) {
					// Render the document in the cloud, set the mime type to PDF
					// and use the rendered PDF path to get the final parameters.
					boolean isEprintAccountSetup = mEPrintAccount
							.setupAccount(mBundleData);
					// If the account cannot be set up from the bundle, no rendering happens and
					// result stays -1 with a cloud-auth error.
					if (isEprintAccountSetup) {
						IRenderCloudJob renderJob = new RenderCloudJobToPDF(
								mEPrintAccount, mCloudConnector,
								mServiceRef.get().getContentResolver());
						errorStr = renderJob.doEPrintRenderJob(documentPath[0],
								mime.getType(), new EPrintJobParams(mBundleData), mServiceRef.get().getApplicationContext());
						if (errorStr != null) {
							Log.e(TAG, "Could not render " + documentPath[0]
									+ " to PDF!");
							result = -1;
						} else {
							// From here on the native call sees the rendered PDF and the PDF type
							// instead of the original document.
							pdfPath = renderJob.getPDFPath();
							mime = MimeType.PDF;
							result = 0;
						}
					} else {
						errorStr = "missing-cloud-auth-token-error";
					}
				} else {
					// Other locally handled types leave pdfPath null, so only their MIME type
					// reaches the native call.
					if (mime.equals(MimeType.PDF)) {
						pdfPath = documentPath[0];
					}
					result = 0;
				}
			} else {
				// Could not determine the image type or was an unsupported
				// type.
				errorStr = "wprint-invalid-mime-type-error";
			}
		} else {
			result = 0;
		}

		wPrintJobParams jobParams = null;

		if (result >= 0) {
			// An empty address or one containing '@' is treated as an ePrint destination: no
			// native lookup runs, jobParams stays null, and the reply is an error.
			if (TextUtils.isEmpty(address) || address.contains("@")) {
				ePrintJob = true;
			} else {
				// Is this a valid printer?
				if (entry != null) {
					// Starts from the entry's default parameters and then applies overrides from
					// the request bundle.
					jobParams = new wPrintJobParams(
							(wPrintJobParams) entry.getDefaultJobParams());
					jobParams.updateJobParams(mBundleData);
					int finalParamsResult = mJNI.callNativeGetFinalJobParameters(
							address, entry.getPortNum(), pdfPath, (mime != null ? mime.getType() : null),
							jobParams, (wPrintPrinterCapabilities) entry.getPrinterCaps());

					// Any negative native result discards the parameters; only -5001 gets its own
					// error string, and the rest fall back to the defaults chosen below.
					if (finalParamsResult < 0) {
						jobParams = null;
						if (finalParamsResult == -5001) {
							errorStr = "pdf-non-printable";
						}
					}
				}
			}
		}

		// This logs only the document-preparation result, not the native call's outcome.
		Log.d(TAG, "final params result: " + result);

		Intent returnIntent = new Intent();

		if (jobParams != null) {
			returnIntent
					.setAction("org.androidprinting.intent.ACTION_RETURN_FINAL_PARAMS");
			returnIntent.putExtras(jobParams.getJobParams());
		} else {
			// Return an error
			if (errorStr == null) {
				if (ePrintJob) {
					errorStr = "eprint-printer-error";
				} else {
					errorStr = "communication-error";
				}
			}
			returnIntent
					.setAction("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR");
			returnIntent.putExtra("print-error", errorStr);
		}

		// The address is echoed on both success and error replies so the caller can match the
		// reply to its request.
		if (!TextUtils.isEmpty(address)) {
			returnIntent.putExtra("printer-address", address);
		}
		if(mIntent != null) {
			returnIntent.putExtra("request-action", mIntent.getAction());
		}
		return returnIntent;
	}

}
