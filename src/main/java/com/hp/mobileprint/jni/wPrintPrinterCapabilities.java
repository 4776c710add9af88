/*
 * Converts the capabilities that the native library writes into these public fields into the
 * option Bundle shown to clients. Size codes become names through WPrintPaperSizeMappings, and
 * sides come from the same helper the cloud path uses. Array fields may be null and then appear as
 * empty lists.
 */
package com.hp.mobileprint.jni;

import android.os.Bundle;

import com.hp.mobileprint.cloud.eprint.job.CloudBundleTranslation;
import com.hp.mobileprint.common.IPrinterCapabilities;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A local printer's capabilities as the native library fills them.
 */
public class wPrintPrinterCapabilities implements IPrinterCapabilities {

	/**
	 * Written by callNativeGetCapabilities; the fields are read only when getPrinterCapabilities
	 * runs.
	 */
	public boolean isSupported;
	public boolean duplex;
	public boolean color;
	/** wprint paper size codes (WPrintPaperSizeMappings) */
	public int[] mediaSizes;
	public String[] mediaTypes;
	public String[] mimeTypes;

	@Override
	public Bundle getPrinterCapabilities(final Boolean isolateJobOptions) {
		Bundle caps = new Bundle();

		ArrayList<String> colorModes = new ArrayList<String>();
		// Monochrome is always offered; color is added only when the printer reports color.
		colorModes.add("monochrome");
		if (color) {
			colorModes.add("color");
		}

		caps.putStringArrayList("media-size-name", WPrintPaperSizeMappings.getPaperSizeNames(mediaSizes));
		caps.putStringArrayList("media-type", list(mediaTypes));
		// The duplex flag becomes the sides list through the cloud translation helper, so local
		// and cloud printers list sides the same way.
		caps.putStringArrayList("sides", CloudBundleTranslation.getBundlePlexList(duplex));
		caps.putStringArrayList("print-color-mode", colorModes);
		caps.putStringArrayList("mime-types", list(mimeTypes));
		caps.putBoolean("is-supported", isSupported);
		return caps;
	}

	private static ArrayList<String> list(final String[] values) {
		// A null array becomes an empty list, so these bundle keys are never null.
		return (values != null) ? new ArrayList<String>(Arrays.asList(values)) : new ArrayList<String>();
	}
}
