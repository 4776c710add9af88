package com.hp.mobileprint.jni;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Mappings between the WPrint integer paper size values and predefined names.
 */
public final class WPrintPaperSizeMappings {
    // List of all supported paper size pairs.
    private static final ArrayList<Pair<Integer, String>> mPaperSizePairs = new ArrayList<>();

    static {
        // The list is filled once here and never changed afterwards. Each code and each name
        // appears once; because both lookups stop at the first match, a duplicate would hide any
        // later entry.
        mPaperSizePairs.add(Pair.create(Integer.valueOf(26),
                "iso_a4_210x297mm"));
        mPaperSizePairs.add(Pair.create(Integer.valueOf(2),
                "na_letter_8.5x11in"));
        mPaperSizePairs.add(Pair.create(Integer.valueOf(3),
                "na_legal_8.5x14in"));
        mPaperSizePairs.add(Pair.create(Integer.valueOf(74),
                "na_index-4x6_4x6in"));
        mPaperSizePairs.add(Pair.create(Integer.valueOf(118),
                "om_small-photo_100x150mm"));
        mPaperSizePairs.add(Pair.create(Integer.valueOf(121),
                "oe_l_3.5x5in"));
        mPaperSizePairs.add(Pair.create(Integer.valueOf(78),
                "na_index-3x5_3x5in"));
        mPaperSizePairs.add(Pair.create(Integer.valueOf(122),
                "na_5x7_5x7in"));
    }

    /**
     * Getting WPrint paper size string name based on its integer value.
     *
     * @param paperSizeValue WPrint integer value.
     * @return WPrint paper size string name.
     */
    public static String getPaperSizeName(final int paperSizeValue) {
        // Codes that are not in the table return null, not an empty string.
        String paperSizeName = null;

        final ListIterator<Pair<Integer, String>> iter = mPaperSizePairs.listIterator();

        while (iter.hasNext()) {
            Pair<Integer, String> entry = iter.next();
            // The Integer is unboxed for this comparison, so the codes are compared by value
            // rather than by reference.
            if (entry.first == paperSizeValue) {
                paperSizeName = entry.second;
                break;
            }
        }

        return paperSizeName;
    }

    /**
     * Getting WPrint paper size integer value based on its name.
     *
     * @param paperSizeName WPrint paper size name.
     * @return WPrint paper size integer.
     */
    public static int getPaperSizeValue(final String paperSizeName) {
        // -1 means the name was not found; no entry in the table uses -1.
        int paperSizeValue = -1;

        final ListIterator<Pair<Integer, String>> iter = mPaperSizePairs.listIterator();

        while (iter.hasNext()) {
            Pair<Integer, String> entry = iter.next();
            // equals is called on the stored name, so a null argument just fails to match instead
            // of throwing.
            if (entry.second.equals(paperSizeName)) {
                paperSizeValue = entry.first;
                break;
            }
        }

        return paperSizeValue;
    }

    /**
     * Convert the array of integer paper size codes to a string name equivalent.
     *
     * @param paperSizes for which string name will be generated.
     * @return The string name equivalent paper sizes.
     */
    public static ArrayList<String> getPaperSizeNames(final int[] paperSizes) {
        ArrayList<String> paperSizeList = new ArrayList<>();

        // A null array is treated as an empty one.
        for (int i = 0; paperSizes != null && i < paperSizes.length; i++) {
            String paperSizeString = getPaperSizeName(paperSizes[i]);

            // Unknown codes are skipped, and repeated codes add their name only once, in the order
            // first seen. For example, {2, 26, 2, 999} gives [na_letter_8.5x11in,
            // iso_a4_210x297mm].
            if (!TextUtils.isEmpty(paperSizeString) && !paperSizeList.contains(paperSizeString)) {
                paperSizeList.add(paperSizeString);
            }
        }

        // When nothing maps, including for null or empty input, the caller gets null rather than
        // an empty list.
        if (paperSizeList.isEmpty()) {
            paperSizeList = null;
        }
        return paperSizeList;
    }
}
