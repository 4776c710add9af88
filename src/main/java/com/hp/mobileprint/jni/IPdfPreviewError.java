package com.hp.mobileprint.jni;

/**
 * The IPdfPreviewError is a Error callback for the WPrint PDFPreview Library
 * An object which extends this interface will need to be registered with the WPrint library call
 * After setting this interface every occurring error will be posted using the API of this interface
 */
public interface IPdfPreviewError {

    /**
     * This interface provides the one and only API for the PDF Preview library
     * to post events like errors to the caller (e.g. JNI caller like PdfPreviewErrorHandler)
     */
    void setError(final String errMsg, final int errNum);
}
