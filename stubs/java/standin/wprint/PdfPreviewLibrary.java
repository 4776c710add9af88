// Stand-in for the native PDF preview library behind PDFPreviewJNI (native code that can't be had here): a Robolectric shadow of
// its native methods that reads the page objects and their MediaBox from a PDF file and draws every page as a blank white page.
package standin.wprint;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.hp.mobileprint.jni.IPdfPreviewError;
import com.hp.mobileprint.jni.PDFPreviewJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PDFPreviewJNI.class)
public class PdfPreviewLibrary {
    /** What an open call returns when it fails, as PDFPreviewJNI.openFile does for a uri without a path. */
    private static final long FAILED = -1;
    private static final int ERROR_READ = 1;
    private static final int ERROR_NOT_PDF = 2;
    private static final int ERROR_NO_PAGE = 3;
    private static final int PAGE_COLOUR = Color.WHITE;

    /**
     * Pages are found by scanning the file's text for obj…endobj, so pages kept in compressed
     * object streams are missed. A real PDF reader follows the file's cross-reference data and
     * reads those streams.
     */
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

    private IPdfPreviewError error;
    /** Width and height in points of each page of the open file; empty when none is open. */
    private final List<float[]> pages = new ArrayList<float[]>();
    private int page;
    private String orientation;
    private int quality;
    private String paperSize;

    @Implementation
    protected long nativeopenFile(String pdfFile) {
        pages.clear();
        String pdf;
        try {
            pdf = new String(Files.readAllBytes(Paths.get(pdfFile)), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return fail("cannot read " + pdfFile + " (" + e.getClass().getSimpleName() + ")", ERROR_READ);
        }
        if (!pdf.startsWith("%PDF-")) {
            return fail(pdfFile + " is not a PDF file", ERROR_NOT_PDF);
        }
        // A page without a MediaBox of its own inherits it from its page tree: the file's first one is taken for it.
        Matcher inherited = MEDIA_BOX.matcher(pdf);
        float[] fileBox = inherited.find() ? size(inherited) : null;
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            if (PAGE.matcher(object.group(1)).find()) {
                Matcher box = MEDIA_BOX.matcher(object.group(1));
                float[] size = box.find() ? size(box) : fileBox;
                if (size == null) {
                    String message = pdfFile + ": page " + (pages.size() + 1) + " has no MediaBox";
                    pages.clear();
                    return fail(message, ERROR_NO_PAGE);
                }
                pages.add(size);
            }
        }
        if (pages.isEmpty()) {
            return fail(pdfFile + " has no page objects", ERROR_NO_PAGE);
        }
        page = 1;
        return 0;
    }

    private static float[] size(Matcher box) {
        return new float[] {Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
    }

    private long fail(String message, int number) {
        if (error != null) {
            error.setError(message, number);
        }
        return FAILED;
    }

    @Implementation
    protected long nativecloseFile() {
        pages.clear();
        return 0;
    }

    @Implementation
    protected int nativegetCountPages() {
        return pages.size();
    }

    @Implementation
    protected float nativegetPageWidth() {
        return pages.isEmpty() ? 0 : pages.get(page - 1)[0];
    }

    @Implementation
    protected float nativegetPageHeight() {
        return pages.isEmpty() ? 0 : pages.get(page - 1)[1];
    }

    /** Pages count from 1. */
    @Implementation
    protected void nativegotoPage(int pageNumber) {
        if (pageNumber < 1 || pageNumber > pages.size()) {
            fail("no page " + pageNumber + " of " + pages.size(), ERROR_NO_PAGE);
        } else {
            page = pageNumber;
        }
    }

    /** The patch of the page, scaled to pageW x pageH, goes to the bitmap's top left corner; a page has no content but its colour. */
    @Implementation
    protected void nativedrawPage(Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        if (pages.isEmpty()) {
            fail("no file open", ERROR_NO_PAGE);
            return;
        }
        int width = Math.min(Math.min(patchW, pageW - patchX), bitmap.getWidth());
        int height = Math.min(Math.min(patchH, pageH - patchY), bitmap.getHeight());
        if (width > 0 && height > 0) {
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, PAGE_COLOUR);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    @Implementation
    protected String nativegetOrientation() {
        return orientation;
    }

    @Implementation
    protected void nativesetOrientation(String orientationRequested) {
        orientation = orientationRequested;
    }

    @Implementation
    protected int nativegetPreviewQuality() {
        return quality;
    }

    @Implementation
    protected void nativesetPreviewQuality(int quality) {
        this.quality = quality;
    }

    @Implementation
    protected String nativegetOutputPaperSize() {
        return paperSize;
    }

    @Implementation
    protected void nativesetOutputPaperSize(String paperSize) {
        this.paperSize = paperSize;
    }

    @Implementation
    protected void nativeregisterErrorHandlingCallback(IPdfPreviewError error) {
        this.error = error;
    }

    @Implementation
    protected void nativedestroy() {
        pages.clear();
        error = null;
    }
}
