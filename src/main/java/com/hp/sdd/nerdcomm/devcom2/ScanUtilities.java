package com.hp.sdd.nerdcomm.devcom2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

/**
 * Posts scan jobs, downloads the scanned image, and for feeder scans copies the DNL line count
 * into the JPEG frame header. A job is cancelled through setCancelFlag.
 */
public class ScanUtilities extends LEDMBase {
    /*
    These are needed to support getting the image height from the image passed back from AiO
    It is needed when the scanner supports auto length detection

    JPEG markers used:
    FF D8  Start of Image
    FF C0  Start of Frame (baseline DCT)
    FF DC  Define Number of Lines
     */
    private final static byte HEX_00 = (byte) 0x00;
    private final static byte HEX_04 = (byte) 0x04;
    private final static byte HEX_FF = (byte) 0xFF;
    private final static byte HEX_C0 = (byte) 0xC0;
    private final static byte HEX_D8 = (byte) 0xD8;
    private final static byte HEX_DC = (byte) 0xDC;

    private static String TAG = ScanUtilities.class.getSimpleName();

    /**
     * Checked before posting, before and between image reads, and before the height patch. Once
     * true, it stays set until setCancelFlag(false).
     */
    Boolean mCancelTheJob = false;

    ScanUtilities() {
    }


    @Override
    int init(Device device) {
        return super.init(device);
    }

    /**
     * Returns the Location value on 200/201. On 503 it returns the string "-105", so callers must
     * tell a status from a URI. It returns null for other codes, a null response, an exception, a
     * missing Location or an already cancelled job.
     */
    String postTheJob(String scanJobSettings, ScanSettings.ScanDoneCallback scanInfoCallback, String scanJobURI) {

        String locationHeaderValue = null;
        Integer postTheJobStatus = 0;
        if (mCancelTheJob == false) {
            try {
                Device.HttpRequestResponsePair httpRequestResponsePair = deviceContext.doHttpPost(scanJobURI,
                        null, "text/xml",
                        scanJobSettings, 0);

                // A null response sends no callback and returns null.
                if (httpRequestResponsePair.response != null) {

                    int scanPostStatusCode = httpRequestResponsePair.response.getStatusLine().getStatusCode();
                    switch (scanPostStatusCode) {
                        case HttpStatus.SC_OK: /* 200 */
                        case HttpStatus.SC_CREATED: /* 201 */
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "ScanUtilities:postTheJob : PostedScan SC_CREATED: " + scanPostStatusCode);
                            }
                            Header locationHeader = httpRequestResponsePair.response.getFirstHeader("Location");
                            // A success code without Location still returns null and sends no
                            // callback.
                            if (locationHeader != null) {
                                locationHeaderValue = locationHeader.getValue();
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.DEBUG, TAG, "ScanUtilities:postTheJob : PostedScan HttpStatus.SC_CREATED: (rest) locationHeader: " + locationHeader + " location: " + locationHeaderValue);
                                }
                            } else {
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.ERROR, TAG, "ScanUtilities:postTheJob : PostedScan HttpStatus.SC_CREATED: but locationHeader is null ");
                                }

                            }
                            break;

                        case HttpStatus.SC_SERVICE_UNAVAILABLE: /* 503 */
                        /* job not posted because the printer is busy; the busy status is returned as the location */
                            postTheJobStatus = -105;
                            scanInfoCallback.scanStatus(postTheJobStatus, 0);
                            // The busy status is returned in place of a location, as the text
                            // "-105".
                            locationHeaderValue = postTheJobStatus.toString();
                            if (mIsDebuggable) {
                                deviceContext.log(Log.WARN, TAG, "ScanUtilities:postTheJob : PostedScan SC_SERVICE_UNAVAILABLE: (Busy??) " + scanPostStatusCode + " " + locationHeaderValue);
                            }
                            break;

                        // all other status codes mean the post failed
                        default:
                            if (mIsDebuggable) {
                                deviceContext.log(Log.ERROR, TAG, "ScanUtilities:postTheJob : PostedScan not OK: response: " + scanPostStatusCode + " restScanJobURI: " + scanJobURI);
                            }
                            postTheJobStatus = -104;
                            scanInfoCallback.scanStatus(postTheJobStatus, 0);
                            break;
                    }

                }

            } catch (Exception e) {
                if (mIsDebuggable) {
                    deviceContext.log(Log.ERROR, TAG, "ScanUtilities:postTheJob Exception" + e);
                }
                postTheJobStatus = -104;
                doScanInfoCallback(scanInfoCallback, postTheJobStatus, 0);
            }
            if (mIsDebuggable) {
                deviceContext.log(Log.DEBUG, TAG, "ScanUtilities:postTheJobt long task done");
            }
        } else {
            if (mIsDebuggable) {
                deviceContext.log(Log.WARN, TAG, "ScanUtilities:postTheJob : job already cancelled");
            }
            // No request is sent once the job is cancelled.
            postTheJobStatus = -103;
            doScanInfoCallback(scanInfoCallback, postTheJobStatus, 0);

        }
        return locationHeaderValue;
    }

    /**
     * Callback to the code interested in knowing when the Asynch scan activities are finished.
     * This could be an activity or a base class. It shouldn't matter.
     *
     * @param scanInfoCallback , the callback to tickle upon completion
     * @param cbStatus         the status from the Asynch operation
     * @param cbDetail         more information on the event
     */
    public void doScanInfoCallback(ScanSettings.ScanDoneCallback scanInfoCallback, int cbStatus, int cbDetail) {

        // A null callback is ignored, so the exception and cancel paths work without a listener.
        if (scanInfoCallback != null) {
            scanInfoCallback.scanStatus(cbStatus, cbDetail);
        }
    }


    /*
     * Prepares the directory for saving scan images.
     */
    protected File makeFile() {
        /* Make a temporary directory for saving scan images */
        File dir = new File(ScanConstants.TEMP_SCAN_DIRECTORY);
        // The result of mkdirs is not checked. A failure only shows up later, when files are
        // written.
        if (!dir.exists())
            dir.mkdirs();

        /* Prevent scans from appearing in gallery folder */
        dir = new File(dir.getAbsolutePath() + "/.nomedia");
        if (!dir.exists()) {
            try {
                dir.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // The same directory is returned, not the .nomedia file that dir last pointed to.
        dir = new File(ScanConstants.TEMP_SCAN_DIRECTORY);
        return dir;
    }

    /**
     * Methods to handle saving the scanned image to a png/jpg file.
     *
     * @throws IOException when file operation fails
     */
    protected int saveFile(String firstImage, String scanFileName, String sholder, int bandIter,
                           ScanSettings.ScanDoneCallback callback) throws IOException {

        // Each read takes up to 3200 bytes and counts as one band.
        int scanBufferSize = 3200;


        if (mIsDebuggable) {
            Log.d(TAG, "saveFile:  mScanBufferSize: " + scanBufferSize);
        }

        // Returns 0 for a 404, a cancelled job or an exception, and -1 for any other non-200 code.
        long tempTimeRaw = System.currentTimeMillis();

        String getImageUri;
        /* These values will be returned to indicate bytes transferred and the number of times
         * the stream was read */
        int numBytesTransfered = 0;
        int numBandsTransfered = 0;
        BufferedInputStream content = null;
        FileOutputStream fo = null;

        getImageUri = firstImage;
        try {
            Device.HttpRequestResponsePair reqResPair = deviceContext.doHttpGet(
                    getImageUri, null, 0, new BasicHeader("TE", "chunked"));
            // The clock restarts after the GET returns, so the logged time covers only the body
            // transfer.
            tempTimeRaw = System.currentTimeMillis();
            if (reqResPair.response != null) {
                int responseCode = reqResPair.response.getStatusLine().getStatusCode();
                switch (responseCode) {

                    // The page is not ready yet: nothing is written and 0 is returned.
                    case HttpStatus.SC_NOT_FOUND:
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "saveFile 404 !!! - page not ready: binaryImageUri :" + firstImage + " responseCode: " + responseCode);
                        }
                        break;

                    case HttpStatus.SC_OK:
                        /* Response is OK, do the file transfer portion here */
                        HttpEntity entity = reqResPair.response.getEntity();
                        content = new BufferedInputStream(entity.getContent());
                        File f = new File(scanFileName);
                        // The file is created before the cancel check, so a job cancelled here can
                        // leave an empty file.
                        if (!f.exists()) {
                            f.createNewFile();
                        }

                        /* We have a valid file, do the file IO here */
                        if (mCancelTheJob == false) {

                            fo = new FileOutputStream(f);
                            byte buffer[] = new byte[scanBufferSize];
                            int length = content.read(buffer, 0, scanBufferSize);
                            numBytesTransfered = length;
                            numBandsTransfered++;
                            // Reported once per call, after the first read, with the caller's
                            // bandIter.
                            callback.scanStatus(-108, bandIter);
                            while (length > 0) {
                                // Cancelling between reads keeps the partial file, still closes
                                // both streams and skips the height patch.
                                if (mCancelTheJob == true) {
                                    break;
                                }

                                fo.write(buffer, 0, length);
                                length = content.read(buffer, 0, scanBufferSize);
                                if (length > 0) {
                                    numBytesTransfered += length;
                                    numBandsTransfered++;
                                }

                            }
                            fo.close();
                            content.close();
                            /* Auto length detection is required for images coming in from the feeder as printer
                             * hasn't supplied the height
                             * */
                            if (sholder.equals("Feeder") && mCancelTheJob == false) {
                                patchImageHeight(scanFileName);
                            }
                        } else {
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "saveFile: user cancelled the scan job so no point in transfering anything :");
                            }
                        }


                        break;

                    default:
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "saveFile error: binaryImageUri :" + firstImage + " responseCode: " + responseCode);
                        }
                        numBytesTransfered = -1;  //designates error
                        break;
                }

            }
        } catch (UnsupportedEncodingException e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.ERROR, TAG, "getImages: UnsupportedEncodingException:" + e);
            }
        } catch (IllegalArgumentException e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.ERROR, TAG, "getImages: IllegalArgumentException:" + e);
            }
        } catch (Exception e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.ERROR, TAG, "getImages:  Exception:" + e);
            }
            numBytesTransfered = 0;
        } finally {
            if (fo != null) {
                fo.close();
            }
            if (content != null) {
                content.close();
            }
        }
        if (mIsDebuggable) {
            // The elapsed milliseconds are divided by 100, so 2500 ms logs as 25.
            deviceContext.log(Log.DEBUG, TAG, "getImages: binaryImageUri: " + firstImage + " absolutePath " + scanFileName + " bytes transfered:" + numBytesTransfered + " bands: " + numBandsTransfered + " time: " + (System.currentTimeMillis() - tempTimeRaw) / 100);
        }

        return numBytesTransfered;

    }

    /**
     * Reads the DNL line count from the last 20 bytes and writes it into the SOF0 height field in
     * place. A missing file throws, and other I/O errors are caught and printed.
     */
    protected void patchImageHeight(String catfile) throws FileNotFoundException {
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "patchImageHeight absolutePath: " + catfile);
        }
        RandomAccessFile f = new RandomAccessFile(catfile, "rw");

        try {
            long imageFileLen = f.length();
            byte byte1 = 0;
            byte byte2 = 0;
            // Files under 20 bytes are left untouched.
            if (imageFileLen >= 20) {
                f.seek(imageFileLen - 20);
                /* The DNL marker is FF DC 00 04, followed by the two-byte number of lines (high, low) */

                int numBytes = 20;
                byte buffer[] = new byte[numBytes];
                /* Read the last 20 bytes of the file into buffer */
                f.read(buffer, 0, numBytes);
                int hex00pos = -1;

                /* Find the DNL marker in the last 20 bytes */
                for (int i = 0; i < (buffer.length - 6); i++) {
                    if (buffer[i + 0] == HEX_FF) {
                        if (buffer[i + 1] == HEX_DC) {
                            if (buffer[i + 2] == HEX_00) {
                                if (buffer[i + 3] == HEX_04) {
                                    hex00pos = i;
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.DEBUG, TAG, "found DNL marker");
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                /* If found, the two bytes after the marker hold the image height */
                if (hex00pos >= 0) {
                    // byte1 and byte2 stay 0 when no marker is found, which later blocks the
                    // write.
                    byte1 = buffer[hex00pos + 4];
                    byte2 = buffer[hex00pos + 5];
                    /* Convert the bytes to an int */
                    int high = byte1 < 0 ? byte1 + 256 : byte1;
                    int low = byte2 < 0 ? byte2 + 256 : byte2;
                    int height = (high << 8) | (low << 0);
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "height : " + height);
                    }
                }

                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "patchImageHeight buffer end first pass: imageSize " + imageFileLen);
                }

                /* Update the JPEG baseline DCT SOF parameter, but first check if there is an FF D8
                 * marker, then walk through the segments to look for FF C0 (JPEG baseline DCT marker)
                 * updating the height parameter based on non-zero values */
                int nameLength = 2;
                int readBytes;
                byte buffer2[] = new byte[nameLength];
                int markerOffset = 0;

                // The file must start with FF D8 (SOI). Otherwise nothing is changed.
                f.seek(0);
                readBytes = f.read(buffer2, 0, nameLength);  /* Read the first 2 bytes */

                /* First byte of marker is FF and the second is D8 */

                if ((buffer2[0] == HEX_FF) && (buffer2[1] == HEX_D8)) {
                    // SOI has no length field, so the first pass skips 0 bytes. Each later pass
                    // skips the rest of the previous segment. The loop stops at FF C0, at a non-FF
                    // byte, or at end of file.
                    do {
                        f.skipBytes(markerOffset);
                        readBytes = f.read(buffer2, 0, nameLength);   /* Read the next 2 bytes */
                        if (readBytes != nameLength) {
                            break; /* break when end of file reached */
                        }
                        // The segment length is big-endian and counts its own 2 bytes. For
                        // example, 0x0011 (17) leaves 15 payload bytes to skip.
                        markerOffset = f.readUnsignedByte() << 8;   /* Read next byte */
                        markerOffset += f.readUnsignedByte();  /* Read next byte */
                        markerOffset -= nameLength;  /* Adjust for the 2 bytes just read */
                    } while (buffer2[0] == HEX_FF && (buffer2[0] != HEX_FF || buffer2[1] != HEX_C0));

                    /* If found, then update the height in the segment as needed */
                    if (buffer2[0] == HEX_FF && buffer2[1] == HEX_C0) {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "found the baseline DCT");
                        }

                        // A height is written only when it is non-zero. So no DNL, or a DNL
                        // height of 0, leaves the header unchanged.
                        if ((byte1 != 0) || (byte2 != 0)) {
                            /* Update the image height with the adjusted height */
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "resetting image height");
                            }
                            // The pointer sits just after the SOF0 length. Skipping the 1-byte
                            // sample precision reaches the 2-byte height, written high byte first.
                            f.skipBytes(nameLength - 1);
                            f.write(byte1);
                            f.write(byte2);
                        } else {
                            /* Don't update the image height with a bad value */
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "skipped setting image height, bad values");
                            }
                        }
                    } else {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "didn't find the baseline DCT");
                        }
                    }
                }
            } else {
                if (mIsDebuggable) {
                    deviceContext.log(Log.ERROR, TAG, "patchImageHeight buffer problem: imageSize " + imageFileLen);
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                f.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Also used to clear the flag; a cancelled job stays cancelled until this is called with
     * false.
     */
    protected void setCancelFlag(boolean cancel) {
        mCancelTheJob = cancel;
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "setCancelFlag: cancelTheJob: " + mCancelTheJob);
        }
    }

    /**
     * Saves the list of scanned images to shared preferences.
     *
     * @param ctx    the context
     * @param images the array list of images
     * @param fname  shared preference file name
     */
    protected void saveFileList(Context ctx, ArrayList<String> images, String fname) {
		/*  Save the File list */
        SharedPreferences MyPreferences = ctx.getSharedPreferences(fname, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = MyPreferences.edit();
        /* Clear out the preference file first */
        prefsPrivateEditor.clear();
        // Readers get Image_Size and then keys Image_0 to Image_(size-1).
        prefsPrivateEditor.putInt("Image_Size", images.size());
        for (int i = 0; i < images.size(); i++) {
            prefsPrivateEditor.remove("Image_" + i);
            prefsPrivateEditor.putString("Image_" + i, images.get(i));
        }
        // commit() writes synchronously on the calling thread; its result is ignored.
        prefsPrivateEditor.commit();
    }

}
