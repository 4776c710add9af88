/*
 * Holds a public pattern that tells Wi-Fi Direct peers that are printers from other devices by
 * their primary device type string.
 */
package com.hp.android.printservice;

import java.util.regex.Pattern;

public class ServiceAndroidPrint {
    /**
     * Matches the Wi-Fi Direct primary device type of a printer, "category-OUI-subcategory" with
     * WPS category 3 (printer), e.g. "3-0050F204-1".
     */
    public static final Pattern WIFI_DIRECT_TYPE_PATTERN_FILTER = Pattern.compile("^3-\\p{XDigit}{8}-\\d+$");
}
