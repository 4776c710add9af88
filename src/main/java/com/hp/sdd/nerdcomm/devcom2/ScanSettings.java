/*
 * Declares only a callback interface that reports a status and a detail code.
 */
package com.hp.sdd.nerdcomm.devcom2;

/**
 * Scan job settings; holds the callback through which scan steps report.
 */
public class ScanSettings {

    public interface ScanDoneCallback {
        void scanStatus(int status, int detail);
    }
}
