package com.hp.mobileprint.cloud.eprint.job;

import android.content.Context;

/**
 * Has the cloud service render a document.
 */
public interface IRenderCloudJob {

	/**
	 * Returns null on success, else the print-error value.
	 */
	public String doEPrintRenderJob(String filePath, String mimeType, EPrintJobParams params, Context context);

	/** The rendered document, after a successful doEPrintRenderJob. */
	public String getPDFPath();
}
