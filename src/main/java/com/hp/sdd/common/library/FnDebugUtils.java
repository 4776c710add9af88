/*
 * Holds a process-wide debug switch that setDebugMode sets from whether the app is marked
 * debuggable.
 */
package com.hp.sdd.common.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class FnDebugUtils {
	public static boolean mDebugEnabled = false;
	private FnDebugUtils() {
		// block creating an instance
	}

	public static void setDebugMode(final Context context) {
		// A null context leaves the flag as it was.
		if (context != null) {
			final ApplicationInfo appInfo = context.getApplicationInfo();
			mDebugEnabled = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
	}
}
