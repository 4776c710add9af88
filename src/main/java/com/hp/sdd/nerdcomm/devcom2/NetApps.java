/*
 * Serves one command that reads the Bonjour service and domain names from the dynamic NetApps
 * resource. processResource records the resource URI found during discovery; the static getInfo
 * gates and queues the request, and processRequest later performs the GET, parses the XML through
 * a tag handler built in init and replies with an Info. The tag handler's collected data is state
 * shared between requests, so every run ends by clearing it.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpStatus;

/**
 * Reads the network applications resource: the printer's Bonjour service and domain name.
 */
public final class NetApps extends LEDMBase {

    private static final String TAG = "NetApps";

    public static final String NETAPPS_RESOURCE_TYPE_DYN = "ledm:hpLedmNetAppsDyn";

    private static final int NETAPPS_COMMAND_GET_INFO = 0;

    private static final String XML_TAG__DD__DOMAIN_NAME = "DomainName";
    private static final String XML_TAG__DD__SERVICE_NAME = "ServiceName";

    /**
     * Empty until processResource records the discovered URI for the NetApps dynamic type.
     */
    private String dynResourceURI = "";
    /**
     * Built in init only when the base init returns 0; processRequest uses it without a null test.
     */
    private RestXMLTagHandler netAppsInfoHandler;

    /** Fields stay null when the printer did not name them. */
    public final class Info {
        public String bonjourServiceName = null;
        public String bonjourDomainName = null;

        private Info() {
        }

        @Override
        public String toString() {
            return "bonjourServiceName: " + bonjourServiceName + " bonjourDomainName: " + bonjourDomainName;
        }
    }

    /**
     * One end handler serves both tags: it stores the element's trimmed text under its local name,
     * so getTagData later reads each value by that same name.
     */
    private RestXMLTagHandler.XMLEndTagHandler _netapps_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri, String localName, String data) {
            handler.setTagData(localName, data);
        }
    };

    NetApps() {
    }

    @Override
    String[] getSupportedResources() {
        return new String[] { NETAPPS_RESOURCE_TYPE_DYN };
    }

    @Override
    int init(Device device) {
        int ret = super.init(device);
        if (ret == 0) {
            netAppsInfoHandler = new RestXMLTagHandler();
            // A null start handler still claims the name, so a generic start handler, if one is
            // set, is not called for these tags.
            netAppsInfoHandler.setXMLHandler(XML_TAG__DD__DOMAIN_NAME, null, _netapps_subfield__end);
            netAppsInfoHandler.setXMLHandler(XML_TAG__DD__SERVICE_NAME, null, _netapps_subfield__end);
        }
        return ret;
    }

    @Override
    int processResource(String resourceType, String uri, ManifestParser parser, Bundle savedState) {
        if (NETAPPS_RESOURCE_TYPE_DYN.equals(resourceType) && uri != null) {
            dynResourceURI = uri;
            return 0;
        }
        return 57005;
    }

    /** arg1: 0 with an Info, 10 when the printer names no Bonjour domain, 9 on a failed read, 12 on an exception. */
    @Override
    Message processRequest(int command, Object params, int requestID) {
        if (command != NETAPPS_COMMAND_GET_INFO) {
            return Message.obtain(null, requestID, 57005, 0, null);
        }
        Message msg;
        // Declared outside the try so an exception thrown after the status was read still reports
        // it in arg2.
        int httpStatus = 0;
        try {
            Device.HttpRequestResponsePair pair = deviceContext.doHttpGet(dynResourceURI, null, 0);
            if (pair.response == null) {
                // No response means the request itself failed; the exception from
                // Device.getException goes in obj with arg2 left at 0.
                msg = Message.obtain(null, requestID, 12, 0, Device.getException(pair));
            } else {
                httpStatus = pair.response.getStatusLine().getStatusCode();
                Info info = null;
                // Starts at 9 so any status other than 200 replies with a null Info while arg2
                // carries the actual status.
                int status = 9;
                if (httpStatus == HttpStatus.SC_OK) {
                    deviceContext.parseXMLResponse(pair, netAppsInfoHandler, 0);
                    info = new Info();
                    info.bonjourServiceName = (String) netAppsInfoHandler.getTagData(XML_TAG__DD__SERVICE_NAME);
                    info.bonjourDomainName = (String) netAppsInfoHandler.getTagData(XML_TAG__DD__DOMAIN_NAME);
                    // A missing or empty domain name gives 10 while the Info is still sent; for
                    // example a service name with a blank domain replies arg1 10, arg2 200 and the
                    // Info in obj.
                    status = TextUtils.isEmpty(info.bonjourDomainName) ? 10 : 0;
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, info.toString());
                    }
                }
                // Reached for every response, whatever its status, before the reply is built.
                deviceContext.httpConsumeContent();
                msg = Message.obtain(null, requestID, status, httpStatus, info);
            }
        } catch (Exception e) {
            msg = Message.obtain(null, requestID, 12, httpStatus, e);
        }
        // Runs after success and failure alike so names from this reply cannot show up in the next
        // request's Info.
        netAppsInfoHandler.cleanupData();
        return msg;
    }

    public static void getInfo(Device device, int requestID, Device.RequestCallback callback) {
        // Queued under the resource type this handler registered through processResource, with no
        // params.
        if (initialRequestCheck(device, requestID, callback)) {
            device.queueRequest(NETAPPS_RESOURCE_TYPE_DYN, NETAPPS_COMMAND_GET_INFO, null, requestID, callback);
        }
    }
}
