/*
 * Holds a path on shared external storage, computed once when the class loads; the class cannot be
 * instantiated.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Environment;

/**
 * Constants of the scan path.
 */
public final class ScanConstants {

    /** Where scanned images are saved until the user keeps them. */
    public static final String TEMP_SCAN_DIRECTORY =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/Scans/.temp";

    private ScanConstants() {
    }
}
