package com.hp.mobileprint.jni;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Native bridge for opening a PDF file to be previewed and rendered
 */

public class PDFPreviewJNI implements IwprintPDFPreviewJNI {

    /**
     * Opens the PDF file in the native library.
     *
     * @param pPDFFile
     * @return result of the native open call
     */
    @Override
    public long openFile(final String pPDFFile) {
        return nativeopenFile(pPDFFile);
    }

    /**
     * Opens the PDF file at the path of the given uri in the native library.
     *
     * @param contentUri
     * @return result of the native open call, -1 if the uri has no path
     */
    @Override
    public long openFile(final Uri contentUri) {
        // -1 means the uri had no path; in that case the native library is never called.
        long err = -1;
        // Only the path part is passed on, so the scheme and authority are dropped and the path is
        // opened as a plain file name.
        String absPath = contentUri.getPath();
        if (absPath != null) {
            err = nativeopenFile(absPath);
        }

        return err;
    }

    /**
     * Closing the currently opened file
     */
    @Override
    public long closeFile() {
        return nativecloseFile();
    }

    @Override
    public int getCountPages() {
        return nativegetCountPages();
    }

    @Override
    public float getPageWidth() {
        return nativegetPageWidth();
    }

    @Override
    public float getPageHeight() {
        return nativegetPageHeight();
    }

    @Override
    public String getOrientation() {
        return nativegetOrientation();
    }

    @Override
    public int getPreviewQuality() {
        return nativegetPreviewQuality();
    }

    @Override
    public String getOutputPaperSize() {
        return nativegetOutputPaperSize();
    }

    /**
     * This only selects the page; the pixels come from the next drawPage call.
     */
    @Override
    public void gotoPage(final int iPageNumber) {
        nativegotoPage(iPageNumber);
    }

    @Override
    public void drawPage(final Bitmap bitmap, final int pageW, final int pageH, final int patchX, final int patchY, final int patchW, final int patchH) {
        // The arguments pass through unchanged; the patch offsets and sizes are not checked here
        // against the page or bitmap size.
        nativedrawPage(bitmap, pageW, pageH, patchX, patchY, patchW, patchH);
    }

    @Override
    public void setOrientation(final String orientationRequested) {
        nativesetOrientation(orientationRequested);
    }

    @Override
    public void setPreviewQuality(final int iQuality) {
        nativesetPreviewQuality(iQuality);
    }

    @Override
    public void setOutputPaperSize(final String pPaperSize) {
        nativesetOutputPaperSize(pPaperSize);
    }

    @Override
    public void registerErrorHandlingCallback(final IPdfPreviewError iError) {
        // The native library keeps this callback and reports later errors through its setError
        // method.
        nativeregisterErrorHandlingCallback(iError);
    }

    /**
     * Cleaning up for preview library
     */
    @Override
    public void destroy() {
        // All cleanup is left to the native library; this object holds no Java state of its own.
        nativedestroy();
    }

    /**
     * These are resolved from the native library, so their names and signatures must match its
     * entry points. Nothing in this class loads that library.
     */
    private native long nativecloseFile();

    private native long nativeopenFile(final String pPDFFile);

    private native int nativegetCountPages();

    private native float nativegetPageWidth();

    private native float nativegetPageHeight();

    private native String nativegetOrientation();

    private native int nativegetPreviewQuality();

    private native String nativegetOutputPaperSize();

    private native void nativegotoPage(final int iPageNumber);

    private native void nativesetOrientation(final String orientationRequested);

    private native void nativesetPreviewQuality(final int iQuality);

    private native void nativesetOutputPaperSize(final String pPaperSize);

    private native void nativeregisterErrorHandlingCallback(final IPdfPreviewError iError);

    private native void nativedrawPage(final Bitmap bitmap, final int pageW, final int pageH, final int patchX, final int patchY, final int patchW, final int patchH);

    private native void nativedestroy();
}
