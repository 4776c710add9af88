/*
 * Contract for the native print library, which the print service calls for capabilities, final job
 * parameters, printer state and the print-job lifecycle. callNativeStartJob returns a job id and
 * then posts Messages to the given Handler: what is a JOB_EVENT code, arg1 the job id and arg2 a
 * page or a JOB_DONE code. The job id ties those events, and callNativeCancelJob, back to one job.
 * PRINTER_STATE codes come from callNativeGetPrinterState.
 */
package com.hp.mobileprint.jni;

import android.os.Handler;

/**
 * The native print library. Negative results are failures.
 */
public interface IwprintJNI {

	/** Job events sent to the handler of callNativeStartJob: arg1 is the job id, arg2 the page (1 for the first). */
	public static final int JOB_EVENT_PAGE_START = 1;
	/**
	 * Sent when a page finishes; like PAGE_START, arg2 is the page number.
	 */
	public static final int JOB_EVENT_PAGE_DONE = 2;
	/** The job's last event: arg2 is one of the JOB_DONE results. */
	public static final int JOB_EVENT_DONE = 3;
	/** The printer's state while printing: obj is the String[] of its print-job-blocked-info reasons (may be empty). */
	public static final int JOB_EVENT_STATUS = 4;

	/**
	 * The JOB_DONE codes map to job-success, job-failed, job-cancelled and job-corrupt. The
	 * service treats any unlisted code as job-failed.
	 */
	public static final int JOB_DONE_OK = 0;
	public static final int JOB_DONE_ERROR = 1;
	public static final int JOB_DONE_CANCELLED = 2;
	public static final int JOB_DONE_CORRUPT = 3;

	/**
	 * Any other value, including a negative failure result, is reported by the service as
	 * print-state-unknown.
	 */
	public static final int PRINTER_STATE_IDLE = 0;
	public static final int PRINTER_STATE_PRINTING = 1;

	/**
	 * Fills caps from the printer at address:port.
	 */
	public int callNativeGetCapabilities(String address, int port, wPrintPrinterCapabilities caps);

	/**
	 * Fits params to the printer's caps and the document.
	 *
	 * @return -5001 for a PDF that can't be printed
	 */
	public int callNativeGetFinalJobParameters(String address, int port, String pdfPath, String mimeType,
			wPrintJobParams params, wPrintPrinterCapabilities caps);

	/**
	 * @return one of the PRINTER_STATE values
	 */
	public int callNativeGetPrinterState(String address, int port);

	/**
	 * @return the printer's print-job-blocked-info reasons (may be empty)
	 */
	public String[] callNativeGetPrinterBlockedReasons(String address, int port);

	/**
	 * Starts printing the files, one page each; its events go to jobHandler.
	 *
	 * @return the job id
	 */
	public int callNativeStartJob(String address, int port, wPrintJobParams params, String[] fileList,
			Handler jobHandler);

	/**
	 * Takes the id that callNativeStartJob returned.
	 */
	public int callNativeCancelJob(int jobId);
}
