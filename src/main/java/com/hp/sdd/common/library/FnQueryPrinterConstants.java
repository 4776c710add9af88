/*
 * Maps a boolean query outcome to SUPPORTED or NOT_SUPPORTED; queryResult never produces
 * COMMUNICATION_ERROR.
 */
package com.hp.sdd.common.library;

public class FnQueryPrinterConstants {

    public static ValidateResult queryResult(boolean success) {
        return success ? ValidateResult.SUPPORTED : ValidateResult.NOT_SUPPORTED;
    }

    public static enum ValidateResult {
        SUPPORTED,
        NOT_SUPPORTED,
        COMMUNICATION_ERROR
    }
}
