/*
 * Writes a small PDF to a temporary file and drives PDFPreviewJNI, with PdfPreviewLibrary as its
 * Robolectric shadow, through open, page queries, settings, one drawing and close. Results go to
 * standard output and nothing is asserted, so the run shows what the preview reports but cannot
 * fail on a wrong value. The error handler is registered before the first open, so it can report
 * why opening the missing file fails at the end.
 */
package com.hp.mobileprint.jni;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.wprint.PdfPreviewLibrary;

/** Start: the PDF preview opens a two-page PDF that it writes, gives its page count and sizes, draws page 1, then opens a missing file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfPreviewLibrary.class)
public class StartPdfPreview {

    @Test
    public void run() throws Exception {
        File pdf = File.createTempFile("preview", ".pdf");
        pdf.deleteOnExit();
        // Only page 3 has its own MediaBox, 595 x 842. Page 4 inherits 612 x 792 from its Pages
        // parent, so the two pages should print different sizes. ISO-8859-1 turns each character
        // into exactly one byte.
        Files.write(pdf.toPath(), ("%PDF-1.4\n"
                + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));

        PDFPreviewErrorHandler errors = new PDFPreviewErrorHandler();
        PDFPreviewJNI preview = new PDFPreviewJNI();
        preview.registerErrorHandlingCallback(errors);
        System.out.println("open " + pdf.getName() + ": " + preview.openFile(pdf.getPath()) + ", " + preview.getCountPages() + " pages");
        // Pages are numbered from 1 up to getCountPages() inclusive. Width and height are read
        // after gotoPage, so each pair describes the page just selected.
        for (int page = 1; page <= preview.getCountPages(); page++) {
            preview.gotoPage(page);
            System.out.println("page " + page + ": " + preview.getPageWidth() + " x " + preview.getPageHeight() + " pt");
        }
        preview.setOrientation("portrait");
        preview.setPreviewQuality(2);
        preview.setOutputPaperSize("iso_a4_210x297mm");
        System.out.println("settings: " + preview.getOrientation() + ", quality " + preview.getPreviewQuality() + ", " + preview.getOutputPaperSize());

        // The loop left the last page current, so page 1 is selected again before drawing.
        preview.gotoPage(1);
        Bitmap patch = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The bitmap is 100 x 100 and so are the last two arguments. The pixel printed at (50, 50)
        // is therefore the middle of the drawn patch.
        preview.drawPage(patch, 595, 842, 0, 0, 100, 100);
        System.out.println("page 1 drawn: pixel (50, 50) = #" + Integer.toHexString(patch.getPixel(50, 50)));
        preview.closeFile();

        // missing.pdf is never created, so this open fails. The handler registered above then
        // holds the number and text printed here.
        File missing = new File(pdf.getParentFile(), "missing.pdf");
        System.out.println("open " + missing.getName() + ": " + preview.openFile(missing.getPath())
                + ", error " + errors.getLastErrorNumber() + ": " + errors.getLastError());
        preview.destroy();
    }
}
