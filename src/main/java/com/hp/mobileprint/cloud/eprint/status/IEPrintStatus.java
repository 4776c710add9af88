/*
 * Callback through which a status reader delivers a printer's status, keyed by printer address.
 */
package com.hp.mobileprint.cloud.eprint.status;

import com.hp.mobileprint.common.IStatusParams;

/**
 * Receives the status that an EPrintStatusThread reads for a printer address.
 */
public interface IEPrintStatus {

	public void onPrinterStatus(String printerAddress, IStatusParams status);
}
