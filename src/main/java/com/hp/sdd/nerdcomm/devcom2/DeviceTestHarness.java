/*
 * Holds a script file and describes it by its path in toString; the file itself is never opened
 * here.
 */
package com.hp.sdd.nerdcomm.devcom2;

import java.io.File;

/**
 * Names the test script a debug build hands to a Device (Device.setTestHarness).
 */
public class DeviceTestHarness {

    private final File mScript;

    public DeviceTestHarness(File script) {
        mScript = script;
    }

    @Override
    public String toString() {
        return "script " + mScript;
    }
}
