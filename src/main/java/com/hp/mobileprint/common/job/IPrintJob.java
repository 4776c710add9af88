/*
 * Handle to a running print job that lets a caller read and request its cancellation.
 */
package com.hp.mobileprint.common.job;

public interface IPrintJob {

	public boolean getIsJobCanceled();

	/**
	 * @return a negative value when the job could not be cancelled
	 */
	public int cancelJob();
}
