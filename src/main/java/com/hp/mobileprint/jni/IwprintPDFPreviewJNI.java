package com.hp.mobileprint.jni;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * This interface provides the pdf preview library features
 */
public interface IwprintPDFPreviewJNI {

    /**
     * Initialize the PDF preview library by opening the specified file
     *
     * @param pdfFileName to be opened
     * @return result of the native open call
     */
    long openFile(String pdfFileName);

    /**
     * Initialize the PDF preview library by opening the specified file
     *
     * @param contentUri url to be opened
     * @return result of the native open call, -1 if the uri has no path
     */
    long openFile(Uri contentUri);


    /**
     * Closing the currently opened file
     */
    long closeFile();

    /**
     * @return Count of the pages of the opened PDF file
     */
    int getCountPages();

    /**
     * @return width of page
     */
    float getPageWidth();

    /**
     * @return height of page
     */
    float getPageHeight();

    /**
     * @return the orientation currently set
     */
    String getOrientation();

    /**
     * @return the quality currently set
     */
    int getPreviewQuality();

    /**
     * @return the output paper size currently set
     */
    String getOutputPaperSize();

    /**
     * Goto page X
     *
     * @param iPageNumber to be drawn on next DrawPage call
     */
    void gotoPage(int iPageNumber);

    /**
     * Render page data to given bitmap
     *
     * @param bitmap the bitmap which should be used to copy the data to
     * @param pageW  width of the page
     * @param pageH  height of the page
     * @param patchX x offset of the patch to render
     * @param patchY y offset of the patch to render
     * @param patchW width of the patch to render
     * @param patchH height of the patch to render
     */
    void drawPage(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH);

    /**
     * Set orientation used in order to create preview image
     *
     * @param orientationPdf requested orientation
     */
    void setOrientation(String orientationPdf);

    /**
     * Set the quality of the preview
     *
     * @param iQuality preview quality
     */
    void setPreviewQuality(int iQuality);

    /**
     * Set the output paper size info.
     *
     * @param pPaperSize paper size name
     */
    void setOutputPaperSize(String pPaperSize);

    /**
     * Set the error callback for the PdfJNI library features
     */
    void registerErrorHandlingCallback(IPdfPreviewError iError);

    /**
     * Cleaning up for preview library
     */
    void destroy();
}
