package com.hp.mobileprint.jni;

/**
 * The PDFPreviewErrorHandler is a Error callback for the WPrint PDFPreview Library
 */
public class PDFPreviewErrorHandler implements IPdfPreviewError {

    /**
     * Only the most recent error is kept, because each setError call overwrites both fields.
     */
    private String _errMsg = null;
    private int _errNum = 0;

    /**
     * Getting the last occurred error message
     *
     * @return the error message, otherwise null
     */
    public String getLastError() {
        return _errMsg;
    }

    /**
     * Getting the last occurred error number
     *
     * @return the error number, otherwise 0
     */
    public int getLastErrorNumber() {
        return _errNum;
    }

    /**
     * Clearing the error message and error number
     */
    public void clearAllErrors() {
        // This restores the same null and 0 state as a new handler, so a null message means no
        // error since the last clear.
        _errMsg = null;
        _errNum = 0;
    }

    /**
     * This interface provides the one and only API for the PDF Preview library
     * to post events like errors to the caller (e.g. JNI caller like PdfPreviewErrorHandler)
     */
    @Override
    public void setError(final String errMsg, final int errNum) {
        _errMsg = errMsg;
        _errNum = errNum;
    }
}
