/*
 * Writes debug-level log lines under one fixed tag.
 */
package com.hp.esupplies.tools.debugSupport;

import android.util.Log;

/**
 * Debug log of the supplies library.
 */
public final class Logger {
	private static final String TAG = "eSupplies";

	public static void trace(String aMessage, String aDetail) {
		// Message and detail are joined with no separator.
		Log.d(TAG, aMessage + aDetail);
	}

	private Logger() {
	}
}
