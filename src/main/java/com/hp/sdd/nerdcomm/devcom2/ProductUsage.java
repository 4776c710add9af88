/*
 * Serves one command that fetches the dynamic product usage resource and hands back its body
 * without parsing it. The URI is recorded by processResource during discovery, getInfo gates and
 * queues the request, and processRequest performs the GET. The reply's obj is a private Info, so
 * callers read the document through getRawXML instead of the type.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import org.apache.http.HttpStatus;

/**
 * Reads the product usage resource (page counts and the like), kept as the printer's document.
 */
public final class ProductUsage extends LEDMBase {

    public static final String PRODUCT_USAGE_RESOURCE_TYPE_DYN = "ledm:hpLedmProductUsageDyn";

    private static final int PRODUCT_USAGE_COMMAND_GET_INFO = 0;

    private String dynResourceURI = "";

    /**
     * Private so a reply's document can be read only through getRawXML, which also accepts any
     * other object.
     */
    private static final class Info {
        String rawXML = null;
    }

    ProductUsage() {
    }

    @Override
    String[] getSupportedResources() {
        return new String[] { PRODUCT_USAGE_RESOURCE_TYPE_DYN };
    }

    @Override
    int processResource(String resourceType, String uri, ManifestParser parser, Bundle savedState) {
        if (PRODUCT_USAGE_RESOURCE_TYPE_DYN.equals(resourceType) && uri != null) {
            dynResourceURI = uri;
            return 0;
        }
        return 57005;
    }

    /** arg1: 0 with the usage (see getRawXML), 10 for an empty document, 9 on a failed read, 12 on an exception. */
    @Override
    Message processRequest(int command, Object params, int requestID) {
        if (command != PRODUCT_USAGE_COMMAND_GET_INFO) {
            return Message.obtain(null, requestID, 57005, 0, null);
        }
        // There is no try here, so an exception from the GET or the status read leaves
        // processRequest instead of becoming a reply.
        Device.HttpRequestResponsePair pair = deviceContext.doHttpGet(dynResourceURI, null, 0);
        if (pair.response == null) {
            return Message.obtain(null, requestID, 12, 0, Device.getException(pair));
        }
        int httpStatus = pair.response.getStatusLine().getStatusCode();
        Info info = null;
        int status = 9;
        if (httpStatus == HttpStatus.SC_OK) {
            info = new Info();
            info.rawXML = pair.payload;
            // The payload is kept as is; an empty or null payload on a 200 gives 10 with the Info
            // still attached.
            status = TextUtils.isEmpty(info.rawXML) ? 10 : 0;
        }
        // Called only after the payload string is already held in the Info, for any status.
        deviceContext.httpConsumeContent();
        return Message.obtain(null, requestID, status, httpStatus, info);
    }

    public static void getInfo(Device device, int requestID, Device.RequestCallback callback) {
        if (initialRequestCheck(device, requestID, callback)) {
            device.queueRequest(PRODUCT_USAGE_RESOURCE_TYPE_DYN, PRODUCT_USAGE_COMMAND_GET_INFO, null, requestID, callback);
        }
    }

    /** The printer's usage document of a reply's obj, or null. */
    public static String getRawXML(Object usage) {
        // instanceof is false for null, so a reply whose obj is null or an exception gives null.
        return (usage instanceof Info) ? ((Info) usage).rawXML : null;
    }
}
