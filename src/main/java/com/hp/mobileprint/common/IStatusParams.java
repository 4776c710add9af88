/*
 * Wraps a printer status in the Bundle form that is sent to clients.
 */
package com.hp.mobileprint.common;

import android.os.Bundle;

/**
 * A printer status as a reply bundle (printer-status, print-job-blocked-info).
 */
public interface IStatusParams {

	public Bundle getStatusBundle();
}
