/*
 * Holds the print options passed to the native library and converts them to and from an option
 * Bundle that uses the print intents' extra keys. Fields start at the defaults, and
 * updateJobParams overwrites only the options present in a bundle. getJobParams writes all seven
 * options back, with the paper size going through WPrintPaperSizeMappings as a name. The copy
 * constructor reuses that same round trip.
 */
package com.hp.mobileprint.jni;

import android.os.Bundle;

import com.hp.mobileprint.common.IDefaultJobParams;

/**
 * Job parameters for the native library, read from and written to job option extras.
 */
public class wPrintJobParams implements IDefaultJobParams {

	/** wprint paper size code (WPrintPaperSizeMappings) */
	public int media_size = 2;
	/**
	 * Defaults used when a request gives no value for an option.
	 */
	public String media_type = "auto";
	public String sides = "one-sided";
	public String color_mode = "color";
	public int copies = 1;
	public String orientation = "auto";
	public boolean fit_to_page = true;

	/**
	 * @param params the parameters to copy; null gives the defaults
	 */
	public wPrintJobParams(final wPrintJobParams params) {
		// Copying goes through getJobParams and updateJobParams. The copied size is therefore
		// whatever getPaperSizeValue makes of the name from getPaperSizeName, and a -1 there keeps
		// the initial media_size.
		if (params != null) {
			updateJobParams(params.getJobParams());
		}
	}

	/**
	 * Takes the options present in the bundle; unknown paper names keep the current size.
	 */
	public void updateJobParams(final Bundle bundle) {
		if (bundle == null) {
			return;
		}
		final int size = WPrintPaperSizeMappings.getPaperSizeValue(bundle.getString("media-size-name"));
		// -1 means the name was missing or unknown; the current size then stays.
		if (size != -1) {
			media_size = size;
		}
		// Bundle.getString with a default returns that default when the key is missing, so absent
		// options keep their current values.
		media_type = bundle.getString("media-type", media_type);
		sides = bundle.getString("sides", sides);
		color_mode = bundle.getString("print-color-mode", color_mode);
		// getInt and getBoolean also fall back to the current value when the key is missing or
		// holds another type.
		copies = bundle.getInt("copies", copies);
		orientation = bundle.getString("orientation-requested", orientation);
		fit_to_page = bundle.getBoolean("fit-to-page", fit_to_page);
	}

	/**
	 * The inverse of updateJobParams: it always writes all seven keys.
	 */
	public Bundle getJobParams() {
		Bundle bundle = new Bundle();
		bundle.putString("media-size-name", WPrintPaperSizeMappings.getPaperSizeName(media_size));
		bundle.putString("media-type", media_type);
		bundle.putString("sides", sides);
		bundle.putString("print-color-mode", color_mode);
		bundle.putInt("copies", copies);
		bundle.putString("orientation-requested", orientation);
		bundle.putBoolean("fit-to-page", fit_to_page);
		return bundle;
	}
}
