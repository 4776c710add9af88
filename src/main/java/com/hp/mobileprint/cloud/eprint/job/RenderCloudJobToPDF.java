/*
 * Sends a local file to the cloud render service and stores the rendered reply as a PDF.
 * doEPrintRenderJob builds the render URL, posts the file through the connector, and on success
 * copies the response body into a new cache file. getPDFPath then returns that file's path.
 * Failures come back as a print-error string, never as an exception.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.hp.mobileprint.cloud.common.CloudConstants;
import com.hp.mobileprint.cloud.common.ICloudResponse;
import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uploads a document to the cloud print service, which renders it, and keeps the returned PDF in
 * the app's cache.
 */
public class RenderCloudJobToPDF implements IRenderCloudJob {

	private final static String TAG = RenderCloudJobToPDF.class.getSimpleName();

	private final IEPrintAccount mAccount;
	private final IConnector mConnector;
	private final ContentResolver mContentResolver;
	/**
	 * Set only on success, so a failed render leaves it null or at the previous render's path.
	 */
	private String mPDFPath;

	public RenderCloudJobToPDF(IEPrintAccount account, IConnector connector, ContentResolver contentResolver) {
		mAccount = account;
		mConnector = connector;
		mContentResolver = contentResolver;
	}

	@Override
	public String doEPrintRenderJob(String filePath, String mimeType, EPrintJobParams params, Context context) {
		String url = CloudConstants.RENDER_URL;
		// The query is added only when a size is given. Uri.encode escapes the name, so a name
		// with spaces or '&' stays a single query value.
		if (params.getMediaSize() != null) {
			url += "?media-size-name=" + Uri.encode(params.getMediaSize());
		}
		ICloudResponse response = null;
		try {
			InputStream document = mContentResolver.openInputStream(Uri.fromFile(new File(filePath)));
			try {
				response = mConnector.post(mAccount, url, mimeType, document);
			} finally {
				// Closed before the status is checked, even when post throws.
				document.close();
			}
			// Any 4xx or 5xx status ends the job with "eprint-cloud-error", and no PDF file is
			// created.
			if (response.getStatusCode() >= 400) {
				Log.e(TAG, "render refused: " + response.getReasonPhrase());
				return "eprint-cloud-error";
			}
			// createTempFile picks a unique name in the cache directory, such as render1234.pdf,
			// so renders never overwrite each other.
			File pdf = File.createTempFile("render", ".pdf", context.getCacheDir());
			InputStream in = response.getContentAsStream();
			OutputStream out = new FileOutputStream(pdf);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			mPDFPath = pdf.getPath();
			return null;
		} catch (IOException e) {
			Log.e(TAG, "render failed", e);
			return "communication-error";
		} finally {
			// Runs on every path, including the cloud-error return, so each response is always
			// closed.
			if (response != null) {
				response.close();
			}
		}
	}

	@Override
	public String getPDFPath() {
		return mPDFPath;
	}
}
