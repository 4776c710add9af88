/*
 * Pulls the model name out of an IEEE 1284 device-id string by splitting it into "KEY:value"
 * entries and matching the key against a small set of model keys.
 */
package com.hp.mobileprint.discoveryservice.parsers;

/**
 * Reads entries of an IEEE 1284 device id, a list of "KEY:value;" pairs such as
 * "MFG:HP;MDL:Printer 100;CMD:PCL;".
 */
public class DeviceIdParser {
    private static final String[] MODEL_KEYS = { "MDL", "MODEL" };

    /**
     * Returns the value of the MDL (or MODEL) entry, trimmed, or null for a null id or an id
     * without one. Keys are matched without regard to case or surrounding spaces.
     */
    public String parseModel(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        for (String entry : deviceId.split(";")) {
            int colon = entry.indexOf(':');
            // Requires a non-empty key before the colon, so ":x" and entries without a colon are
            // skipped.
            if (colon > 0) {
                String key = entry.substring(0, colon).trim();
                for (String modelKey : MODEL_KEYS) {
                    if (modelKey.equalsIgnoreCase(key)) {
                        // The first matching entry wins. For example, " mdl : Printer 100 ;" gives
                        // the key "mdl", which matches MDL, and returns "Printer 100".
                        return entry.substring(colon + 1).trim();
                    }
                }
            }
        }
        return null;
    }
}
