/*
 * Contract for reporting a printer's capabilities as a Bundle, with a flag the implementation
 * interprets.
 */
package com.hp.mobileprint.common;

import android.os.Bundle;

public interface IPrinterCapabilities {
	
	public Bundle getPrinterCapabilities(final Boolean isolateJobOptions);
}
