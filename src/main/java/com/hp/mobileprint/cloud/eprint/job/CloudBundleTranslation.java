/*
 * Static tables filled once in the static block map cloud names to print bundle values, and each
 * getter supplies its own fallback. Sides and margins need no table: the getters compare against a
 * single cloud name.
 */
package com.hp.mobileprint.cloud.eprint.job;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Translates the cloud service's names of media, sides, margins, qualities and colours into the
 * values of a print bundle. Unknown media sizes give null; the other unknown names give the
 * bundle's default value.
 */
public final class CloudBundleTranslation {

	/**
	 * Keys are matched exactly, case included.
	 */
	private static final HashMap<String, String> MEDIA_SIZES = new HashMap<String, String>();
	private static final HashMap<String, String> MEDIA_TYPES = new HashMap<String, String>();
	private static final HashMap<String, String> PRINT_QUALITIES = new HashMap<String, String>();
	private static final HashMap<String, String> COLOR_MODES = new HashMap<String, String>();

	static {
		// E.g. "IsoA4_210x297mm" gives "iso_a4_210x297mm".
		MEDIA_SIZES.put("IsoA4_210x297mm", "iso_a4_210x297mm");
		MEDIA_SIZES.put("NaLetter_8.5x11in", "na_letter_8.5x11in");
		MEDIA_SIZES.put("NaLegal_8.5x14in", "na_legal_8.5x14in");
		MEDIA_SIZES.put("NaIndex-4x6_4x6in", "na_index-4x6_4x6in");
		MEDIA_SIZES.put("OmSmall-Photo_100x150mm", "om_small-photo_100x150mm");
		MEDIA_SIZES.put("OeL_3.5x5in", "oe_l_3.5x5in");
		MEDIA_SIZES.put("NaIndex-3x5_3x5in", "na_index-3x5_3x5in");
		MEDIA_SIZES.put("Na5x7_5x7in", "na_5x7_5x7in");

		MEDIA_TYPES.put("Plain", "stationery");
		MEDIA_TYPES.put("Photo", "photographic-glossy");

		PRINT_QUALITIES.put("Draft", "draft");
		PRINT_QUALITIES.put("Normal", "normal");
		PRINT_QUALITIES.put("Best", "high");

		COLOR_MODES.put("Color", "color");
		COLOR_MODES.put("Monochrome", "monochrome");
	}

	public static String getBundleMediaSizeValue(String cloudName) {
		// null for unknown names, so callers must check before using the value.
		return MEDIA_SIZES.get(cloudName);
	}

	public static boolean checkDuplexSupport(String plex) {
		// Only the exact string "Duplex" counts; null gives false.
		return "Duplex".equals(plex);
	}

	/**
	 * "one-sided" always comes first; with duplex both two-sided bindings follow, giving three
	 * entries.
	 */
	public static ArrayList<String> getBundlePlexList(boolean duplexSupported) {
		ArrayList<String> sides = new ArrayList<String>();
		sides.add("one-sided");
		if (duplexSupported) {
			sides.add("two-sided-long-edge");
			sides.add("two-sided-short-edge");
		}
		return sides;
	}

	public static boolean getBundleMarginLessSupported(String margin) {
		// Only "Borderless" counts as margin-less; null gives false.
		return "Borderless".equals(margin);
	}

	public static String getBundleMediaType(String cloudType) {
		String type = MEDIA_TYPES.get(cloudType);
		// An unknown or null type falls back to "auto".
		return (type != null) ? type : "auto";
	}

	public static String getBundlePrintQuality(String cloudQuality) {
		String quality = PRINT_QUALITIES.get(cloudQuality);
		// "Best" maps to "high"; anything unknown gives "normal".
		return (quality != null) ? quality : "normal";
	}

	public static String getBundleColorMode(String cloudColor) {
		String color = COLOR_MODES.get(cloudColor);
		// Unknown colour names give "monochrome", not "color".
		return (color != null) ? color : "monochrome";
	}
}
