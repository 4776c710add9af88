/*
 * Base class for a pluggable supplies handler. A subclass turns a request's extras into an answer
 * intent, using the Context it was created with.
 */
package com.hp.mobileprint.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles a printer's low or empty supplies. The print service creates the class that the string
 * wprint_los_class_handler names, with its (Context) constructor, and calls it off the main thread.
 */
public abstract class LowSuppliesHandlerBase {

	protected final Context mContext;

	public LowSuppliesHandlerBase(Context context) {
		mContext = context;
	}

	/**
	 * @param bundle the request's extras (printer-name, printer-address)
	 * @return an intent that the print service sends back to the requester, or null
	 */
	public abstract Intent getHandlingIntent(Bundle bundle);
}
