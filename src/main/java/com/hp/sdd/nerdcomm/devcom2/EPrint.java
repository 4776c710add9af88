/*
 * Handles a printer's ePrint LEDM resource: it finds the ePrintConfigDyn URI, reads the
 * registration and connection status, and drives registration. processResource takes the URI from
 * the manifest or from a saved Bundle, and a non-null URI is what makes the resource supported.
 * The static entry points queue requests under the manifest type with a command code, and
 * processRequest switches on that code. Status reads GET the URI and parse it through the tag
 * handler built in init, so init must succeed before any status read. A successful registration
 * PUT starts one long-running poll task, which reports to the caller's callback and stops on the
 * shared cancel flag.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpStatus;

/**
 * ePrint tag handlers/encoders
 */
public final class EPrint extends LEDMBase {
    /**
     * Log tag used both for android.util.Log and for deviceContext.log.
     */
    private static final String TAG = "ePrint";

    // add resource types here, as they are specifically handled
    private static final String EPRINT_RESOURCE_TYPE_MANIFEST = "ledm:hpePrintManifest";
    /**
     * Resource type searched for among the manifest's nodes; the full URI of the matching node
     * becomes configDynResourceURI.
     */
    private static final String EPRINT_CONFIG_DYN_RESOURCE_TYPE = "ePrintConfigDyn";
    // internal resource type registered once the ePrint manifest is supported
    private static final String EPRINT_RESOURCE_TYPE_FAKE = "devcom:EprintResourceRest";
    /**
     * Comma-separated prefix and namespace entries handed to RestXMLWriter in makePayload; the ep
     * entry is also the namespace argument of every tag written there.
     */
    private static final String XML_SCHEMA_EPRINT_EP = "ep,http://www.hp.com/schemas/imaging/con/eprint/*,";
    private static final String XML_SCHEMA_DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";
    // element names
    private static final String XML_TAG__EPRINTCONFIGDYN__EPRINTCONFIGDYN = "ePrintConfigDyn";
    /**
     * Element names under ePrintConfigDyn; each one is registered in init and read back by the
     * same name in getEPrintStatus.
     */
    private static final String XML_TAG__EPDYN__REGISTRATION_STATE = "RegistrationState";
    private static final String XML_TAG__EPDYN__XMPP_CONNECTION_STATE = "XMPPConnectionState";
    private static final String XML_TAG__EPDYN__PRINTER_ID = "PrinterID";
    private static final String XML_TAG__EPDYN__REGISTRATION_STATE_REASON = "RegistrationStateReason";
    private static final String XML_TAG__EPDYN__BEACON_STATE = "BeaconState";
    private static final String XML_TAG__EPDYN__EMAIL_SERVICE = "EmailService";
    private static final String XML_TAG__EPDYN__SIP_SERVICE = "SipService";
    private static final String XML_TAG__EPDYN__MOBILE_APPS_SERVICE = "MobileAppsService";

    /**
     * Key under which saveInstanceState stores the config URI and processResource restores it.
     */
    private static final String BUNDLE_KEY__DYN_URI = "dynURI";

    /**
     * Equal to the RegistrationState element name, so a SetInfo name doubles as the element to
     * write; makePayload and processRequest compare names against it.
     */
    public static final String SET_REGISTRATION_STATE = XML_TAG__EPDYN__REGISTRATION_STATE;

    /**
     * Registration values: the first is compared with the state the device reports, the second is
     * sent to unregister first, and the third is what startEPrintRegistering requests.
     */
    public static final String WEB_SERVICES_REGISTER_REGISTERED_VALUE = "registered";
    public static final String WEB_SERVICES_REGISTER_UNREGISTERED_VALUE = "unregistered";
    public static final String WEB_SERVICES_REGISTER_VALUE = "registering";

    /**
     * Milliseconds passed to Thread.sleep after the unregister PUT and after each successful poll;
     * 60 polls at 2000 ms give roughly two minutes plus request time.
     */
    public static final long POLL_DELAY = 2000;             // poll for current state polling delay
    public static final String CONTENT_TYPE = "text/xml";

    /**
     * Non-null while a poll task exists; the task's cleanup sets it back to null, and
     * pollForWebServiceState starts no second task while it is set.
     */
    private Device.LongRunningTask mWebServiceEnableJob = null;
    /**
     * Set by the cancel command, cleared at the start of each registering command, and read by the
     * poll loop after every status read.
     */
    Boolean cancelTheJobRequested = false;

    /**
     * Command codes only need to match between the static queueing methods and the switch in
     * processRequest.
     */
    private static final int EPRINT_COMMAND_IS_SUPPORTED = 0;
    private static final int EPRINT_COMMAND_GET_STATUS = 1;
    private static final int EPRINT_COMMAND_SET_REGISTERING = 2;
    private static final int EPRINT_COMMAND_CANCEL_WAIT_CHECK = 3;


    // data
    private RestXMLTagHandler ePrintConfigDynHandler;
    /**
     * Stays null until a manifest node or a restored Bundle supplies it; every GET and PUT in this
     * class targets this URI.
     */
    private String configDynResourceURI = null;

    /**
     * ePrint resource support
     */
    EPrint() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String[] getSupportedResources() {
        // Only the manifest type is claimed here; the internal type is added later, in
        // processResource, once support is confirmed.
        return new String[]{EPRINT_RESOURCE_TYPE_MANIFEST
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int init(final Device context) {
        // A nonzero result from the base init is returned unchanged, and no tag handler is built
        // in that case.
        int retVal = super.init(context);
        if (retVal == 0) {
            // Each of the eight status elements gets the same end-tag handler and no start
            // handler, so only element text is captured.
            ePrintConfigDynHandler = new RestXMLTagHandler();
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__REGISTRATION_STATE, null,
                    _epdyn_subfield__end);
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__XMPP_CONNECTION_STATE, null,
                    _epdyn_subfield__end);
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__BEACON_STATE, null,
                    _epdyn_subfield__end);
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__PRINTER_ID, null,
                    _epdyn_subfield__end);
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__REGISTRATION_STATE_REASON, null,
                    _epdyn_subfield__end);
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__EMAIL_SERVICE, null,
                    _epdyn_subfield__end);
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__SIP_SERVICE, null,
                    _epdyn_subfield__end);
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__MOBILE_APPS_SERVICE, null,
                    _epdyn_subfield__end);

        }
        return retVal;
    }

    /**
     * Stores each registered element's text under its tag name, which is how getEPrintStatus later
     * reads values with getTagData.
     */
    private RestXMLTagHandler.XMLEndTagHandler _epdyn_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler ph, RestXMLParser.XMLTagStack tagStack, String uri, String tag, String text) {
            ph.setTagData(tag, text);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    Bundle saveInstanceState() {
        // Only the config URI is saved; processResource uses this Bundle instead of parsing the
        // manifest again.
        final Bundle toReturn = new Bundle();
        toReturn.putString(BUNDLE_KEY__DYN_URI, configDynResourceURI);
        return toReturn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int processResource(String resourceType, String resourceURI,
                        ManifestParser resources, Bundle instanceBundle) {
        // 0xDEAD is returned for any resource type other than the manifest, and for a manifest
        // whose config URI cannot be found.
        int retVal = 0xDEAD;
        boolean isSupported = false;

        // A resource type we recognize is found, get dynURI from it.
        if (EPRINT_RESOURCE_TYPE_MANIFEST.equals(resourceType)) {
            // restore from bundle
            if (instanceBundle != null) {
                // With a Bundle present the manifest is not parsed at all; a Bundle without the
                // key gives null through getString, so the resource is reported unsupported.
                configDynResourceURI = instanceBundle.getString(BUNDLE_KEY__DYN_URI);
            } else if (resources != null) {
                // eprintConfig
                resources.parseManifest(resourceURI, new ManifestParser.ManifestResourceCallback() {
                    @Override
                    public void resourceNode(boolean isRoot, String resourceType,
                                             String relativeURI, String fullURI) {
                        if ((configDynResourceURI == null) && (resourceType != null) &&
                                EPRINT_CONFIG_DYN_RESOURCE_TYPE.equals(resourceType))
                            configDynResourceURI = fullURI;
                    }
                });
            }

            // now, final verification of all data
            if (configDynResourceURI != null)
               isSupported = true;

        }

        if (isSupported) {
            // The poll task in pollForWebServiceState is created under this internal type, so it must
            // be registered here.
            deviceContext.addSupportedResource(EPRINT_RESOURCE_TYPE_FAKE, this);
            // 0 tells the caller the manifest resource is supported.
            retVal = 0;
        } else {
            if (mIsDebuggable)
                Log.d(TAG, "LEDM EPRINT_RESOURCE_TYPE_MANIFEST  not all supported");
        }

        return retVal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void debug() {
        if (mIsDebuggable) {

            deviceContext.log(Log.DEBUG, TAG, String.format("\tePrintConfigDyn URI: %s", configDynResourceURI));
        }
    }

    /**
     * Command constructor to write to the EPRINT printer properties.
     *
     * @return the XML payload
     */
    private String makePayload(String name, String value) {
        // Builds an ePrintConfigDyn document; for example ("RegistrationState", "registering")
        // yields one RegistrationState child with text registering, while any other name yields an
        // empty ePrintConfigDyn element.
        RestXMLWriter pw = new RestXMLWriter(deviceContext.deviceXMLNSHandler,
                XML_SCHEMA_EPRINT_EP, XML_SCHEMA_DD);

        pw.writeStartTag(XML_SCHEMA_EPRINT_EP, XML_TAG__EPRINTCONFIGDYN__EPRINTCONFIGDYN, null);
        if (name.equals(SET_REGISTRATION_STATE)) {
            // The value is passed as an argument to a "%s" format, so it goes into the document as
            // text and is not used as a format string.
            pw.writeTag(XML_SCHEMA_EPRINT_EP, XML_TAG__EPDYN__REGISTRATION_STATE, null, "%s", value);
        }

        pw.writeEndTag(XML_SCHEMA_EPRINT_EP, XML_TAG__EPRINTCONFIGDYN__EPRINTCONFIGDYN);

        String payload = pw.getXMLPayload();
        if (mIsDebuggable)
            Log.d(TAG, "makePayload " + name + " " + value);
        if (mIsDebuggable)
            Log.d(TAG, payload);
        return payload;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Message processRequest(int request, Object params, int handlerID) {
        // Returns the reply Message for the queued command, with what set to handlerID and arg1
        // carrying the result code, or null when the poll task will deliver the result through the
        // callback instead.
        Message rtnMsg = null;
        // Becomes true only when a poll task was started; the method then returns without building
        // a reply.
        boolean doneMsg = false;
        switch (request) {
            case EPRINT_COMMAND_IS_SUPPORTED: {
                // Replies with arg1 0 and makes no further check; reaching this command at all
                // depends on the request being queued under the manifest type.
                rtnMsg = Message.obtain(null, handlerID, 0, 0, null);
                break;
            }

            case EPRINT_COMMAND_GET_STATUS: {
                if (mIsDebuggable) Log.d(TAG, "EPRINT_COMMAND_GET_STATUS ");
                rtnMsg = getEPrintStatus(handlerID);
                break;
            }

            case EPRINT_COMMAND_CANCEL_WAIT_CHECK: {
                if (mIsDebuggable) Log.d(TAG, "EPRINT_COMMAND_CANCEL_WAIT_CHECK ");
                // Only raises the flag; rtnMsg stays null, so the fallback at the end replies with
                // arg1 0xDEAD.
                cancelTheJobRequested = true;
                break;
            }

            case EPRINT_COMMAND_SET_REGISTERING: {
                // Cleared so that a cancel left over from an earlier run does not stop the poll
                // this command may start.
                cancelTheJobRequested = false;
                // urc ends as 3 for an empty name or value or an HTTP 400, 2 for a name other than
                // RegistrationState, 12 on an exception, 0 on 200 or 204, and otherwise stays 9.
                int urc = 9;
                int responseStatus = 0;
                // params must be a SetInfo, as queued by setEPrintValues and
                // startEPrintRegistering.
                SetInfo setValue = (SetInfo) params;
                // Starts empty, so the reply's obj is a StatusInfo on every path of this command;
                // it is replaced by the status read when that read succeeds.
                StatusInfo statusInfoSer = new StatusInfo();
                if (!TextUtils.isEmpty(setValue.name) && !TextUtils.isEmpty(setValue.value)) {
                    if (mIsDebuggable) {
                        Log.d(TAG ,"processRequest EPRINT_COMMAND_SET_REGISTERING: name: " + setValue.name + " value to set: " + setValue.value);
                    }
                    if (setValue.name.equals(SET_REGISTRATION_STATE)) {

                        // The current state is read first, and a PUT is attempted only if this
                        // read returns arg1 0; otherwise urc stays 9.
                        rtnMsg = getEPrintStatus(handlerID);

                        if (rtnMsg.arg1 == 0) {
                            statusInfoSer = (StatusInfo) rtnMsg.obj;
                            if (mIsDebuggable) {
                                Log.d(TAG, "EPRINT_COMMAND_SET_REGISTERING:  first get status: " + statusInfoSer.registrationState);
                            }
                            urc = 9;
                            // The status message is dropped so it cannot be returned as the reply;
                            // the final reply is built below or comes from the poll task.
                            rtnMsg = null;
                            // registered but without a printer ID: unregister first
                            if (WEB_SERVICES_REGISTER_REGISTERED_VALUE.equals(statusInfoSer.registrationState) &&
                                    TextUtils.isEmpty(statusInfoSer.printerID)) {
                                // The outcome of this unregister PUT does not gate the register
                                // PUT: if it throws, urc is 12, but a later 200 still resets urc
                                // to 0.
                                String payload = makePayload(setValue.name, WEB_SERVICES_REGISTER_UNREGISTERED_VALUE);
                                try {
                                    Device.HttpRequestResponsePair reqResp =
                                            deviceContext.doHttpPut(configDynResourceURI,
                                                    null, CONTENT_TYPE, payload, 0);
                                    int status = reqResp.response.getStatusLine().getStatusCode();
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.DEBUG, TAG, "WEB_SERVICES_REGISTER_UNREGISTERED_VALUE sent; status: " + status);
                                    }
                                    if (mIsDebuggable) {
                                        Log.d(TAG, "WEB_SERVICES_REGISTER_UNREGISTERED_VALUE sent; status: " + status);
                                    }
                                    // Called after the status is read and before the pause and the
                                    // next PUT on the same device context.
                                    deviceContext.httpConsumeContent();
                                    // Gives the device 2000 ms between the unregister PUT and the
                                    // register PUT.
                                    Thread.sleep(POLL_DELAY);
                                } catch (Exception e) {
                                    urc = 12;
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.ERROR, TAG, "WEB_SERVICES_REGISTER_UNREGISTERED_VALUE:  Exception" + e);
                                    }
                                    if (mIsDebuggable)
                                        Log.e(TAG, "WEB_SERVICES_REGISTER_UNREGISTERED_VALUE:  Exception" + e);
                                }
                            }

                            // The register PUT carries the caller's own value, for example
                            // registering.
                            String payload = makePayload(setValue.name, setValue.value);
                            try {
                                Device.HttpRequestResponsePair reqResp =
                                        deviceContext.doHttpPut(configDynResourceURI,
                                                null, CONTENT_TYPE, payload, 0);
                                // With a null response, urc keeps its earlier value and no content
                                // is consumed.
                                if (reqResp.response != null) {
                                    responseStatus = reqResp.response.getStatusLine().getStatusCode();
                                    // 200 and 204 both map to 0 and 400 maps to 3; any other code
                                    // leaves urc as it was, which is 9, or 12 if the unregister
                                    // PUT threw.
                                    switch (responseStatus) {
                                        case HttpStatus.SC_OK: {
                                            if (mIsDebuggable) {
                                                Log.d(TAG, "EPRINT_COMMAND_SET_REGISTERING: response OK: " + responseStatus);
                                            }
                                            if (mIsDebuggable) {
                                                deviceContext.log(Log.DEBUG, TAG, "EPRINT_COMMAND_SET_REGISTERING: response OK: " + responseStatus);
                                            }
                                            urc = 0;
                                            break;
                                        }
                                        case HttpStatus.SC_NO_CONTENT: {
                                            if (mIsDebuggable) {
                                                Log.d(TAG, "EPRINT_COMMAND_SET_REGISTERING: SC_NO_CONTENT: " + responseStatus);
                                            }
                                            if (mIsDebuggable) {
                                                deviceContext.log(Log.DEBUG, TAG, "EPRINT_COMMAND_SET_REGISTERING: SC_NO_CONTENT, mapping to Device.RequestOK: " + responseStatus);
                                            }
                                            urc = 0;
                                            break;
                                        }
                                        case HttpStatus.SC_BAD_REQUEST: {
                                            if (mIsDebuggable) {
                                                Log.d(TAG, "EPRINT_COMMAND_SET_REGISTERING: SC_BAD_REQUEST: " + responseStatus);
                                            }
                                            if (mIsDebuggable) {
                                                deviceContext.log(Log.DEBUG, TAG, "EPRINT_COMMAND_SET_REGISTERING" + responseStatus);
                                            }
                                            urc = 3;
                                            break;
                                        }
                                        default: {
                                            if (mIsDebuggable) {
                                                deviceContext.log(Log.DEBUG, TAG, "EPRINT_COMMAND_SET_REGISTERING not SC_OK: " + responseStatus);
                                            }
                                            if (mIsDebuggable) {
                                                Log.d(TAG, "EPRINT_COMMAND_SET_REGISTERING not SC_OK: " + responseStatus);
                                            }
                                            break;
                                        }
                                    }
                                    deviceContext.httpConsumeContent();
                                }
                            } catch (Exception e) {
                                // Any failure in the PUT or in reading its status gives 12,
                                // overwriting the result of the unregister step.
                                urc = 12;
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.ERROR, TAG, "EPRINT_CONFIG_COMMAND_SET:  Exception" + e);
                                }
                                if (mIsDebuggable)
                                    Log.d(TAG, "EPRINT_CONFIG_COMMAND_SET:  Exception" + e);
                            }
                        }

                        // If successful put, go poll status
                        if (urc == 0) {
                            // If a poll task is already running this returns false, and the reply
                            // below goes out right away with urc 0.
                            doneMsg = pollForWebServiceState(handlerID, setValue.callback);
                        }
                    } else {
                        // Any name other than RegistrationState is refused with 2, although
                        // setEPrintValues accepts any name.
                        urc = 2;
                    }
                } else {
                    // A null or empty name or value is refused with 3 before any request is made.
                    urc = 3;
                }


                if (!doneMsg) {
                    if (mIsDebuggable)
                        Log.d(TAG, "processRequest sending message: command " + request + " returnCode: " + urc);
                    // arg2 is the HTTP status of the register PUT, or 0 if no PUT got a status;
                    // obj is the StatusInfo read before the PUT.
                    rtnMsg = Message.obtain(null, handlerID, urc, responseStatus, statusInfoSer);
                }

                break;

            }

            default: {
                break;
            }
        }
        // Fallback for the cancel command, unknown commands and IS_SUPPORTED-style cases that left
        // rtnMsg null; it is skipped when the poll task owns the reply.
        if (!doneMsg) {
            if (rtnMsg == null) {
                rtnMsg = Message.obtain(null, handlerID, 0xDEAD, 0, null);
            }
        }
        return rtnMsg;
    }

    /**
     * Queries the LEDM device for EPRINT support
     *
     * @param context   The device to check against
     * @param handlerID Request ID of the result message; its arg1 holds the status.
     * @param callback  Callback to deliver the result to.
     */
    public static void isEPrintSupported(final Device context, int handlerID, Device.RequestCallback callback) {

        // The request is queued only when initialRequestCheck returns true.
        if (initialRequestCheck(context, handlerID, callback)) {

            context.queueRequest(EPRINT_RESOURCE_TYPE_MANIFEST, EPRINT_COMMAND_IS_SUPPORTED, null,
                    handlerID, callback);
        }
    }

    public static void getStatus(Device device, int handlerID, Device.RequestCallback
            callback) {
        if (initialRequestCheck(device, handlerID, callback)) {
            device.queueRequest(EPRINT_RESOURCE_TYPE_MANIFEST,
                    EPRINT_COMMAND_GET_STATUS,
                    null,
                    handlerID, callback);
        }
    }

    public static void setEPrintValues(Device device, int handlerID, String name, String value, Device.RequestCallback
            callback) {
        // The callback is stored in SetInfo as well, because the poll task reports through it
        // after processRequest has returned.
        SetInfo setValue = new SetInfo(name, value, callback);
        if (initialRequestCheck(device, handlerID, callback)) {

            device.queueRequest(EPRINT_RESOURCE_TYPE_MANIFEST, EPRINT_COMMAND_SET_REGISTERING, setValue, handlerID, callback);
        }
    }

    public static void startEPrintRegistering(Device device, int handlerID, Device.RequestCallback
            callback) {
        // Same command as setEPrintValues, with the name and value fixed to request a registering
        // state.
        SetInfo setValue = new SetInfo(SET_REGISTRATION_STATE, WEB_SERVICES_REGISTER_VALUE, callback);
        if (initialRequestCheck(device, handlerID, callback)) {
            device.queueRequest(EPRINT_RESOURCE_TYPE_MANIFEST,
                    EPRINT_COMMAND_SET_REGISTERING,
                    setValue,
                    handlerID, callback);
        }
    }

    public static void doCancel(Device device, int handlerID, Device.RequestCallback
            callback) {
        // mIsDebuggableS is the static flag this static method can read.
        if (mIsDebuggableS)
            device.log(Log.WARN, TAG, " doCancel entered");

        // Here initialRequestCheck only gates the log line; the cancel request is queued whatever
        // it returns.
        if (initialRequestCheck(device, handlerID, callback)) {
            if (mIsDebuggableS)
                device.log(Log.WARN, TAG, " doCancel before queue request");
        }

        device.queueRequest(EPRINT_RESOURCE_TYPE_MANIFEST,
                EPRINT_COMMAND_CANCEL_WAIT_CHECK,
                null,
                handlerID, callback);
    }


    /**
     * An instance of a StatusInfo is returned as the obj of the message delivered for
     * a call to getStatus(Device, int, RequestCallback), if successful.
     */
    public final class StatusInfo {
        /**
         * Each field is copied in getEPrintStatus from the text of the element of the same
         * meaning.
         */
        public String beaconState = null;
        public String registrationState = null;
        public String connectionState = null;
        public String printerID = null;
        public String cloudConfigEmailService = null;
        public String cloudConfigSipService = null;
        public String cloudConfigMobileAppsService = null;
        public String registrationStateReason = null;


        /**
         * Instances are created only inside EPrint, both as the parsed status and as empty
         * placeholders.
         */
        private StatusInfo() {
        }

        @Override
        public String toString() {
            // Used by the poll loop's debug log to show each polled state.
            return " registrationState: " + registrationState + "\n" +
                    "connectionState: " + connectionState + "\n" +
                    "cloudConfigEmailService: " + cloudConfigEmailService + "\n" +
                    "cloudConfigSipService: " + cloudConfigSipService + "\n" +
                    "cloudConfigMobileAppsService: " + cloudConfigMobileAppsService + "\n" +
                    "beaconState: " + beaconState + "\n" +
                    "printerID: " + printerID + "\n" +
                    "registrationStateReason: " + registrationStateReason;
        }
    }


    /**
     * Command constructor to get the EPRINT printer properties.
     *
     * @return the result message, with a StatusInfo as obj on success
     */
    private Message getEPrintStatus(int handlerID) {
        // arg1 is 9 when there is no response or the status is not 200, 10 when both the
        // connection and registration states are empty, 0 otherwise, and 12 on an exception, which
        // then goes in obj.
        StatusInfo rtnStatusInfo = null;

        int returnCode = 9;
        // Reaches the message's arg2 only on the exception path; the normal message always carries
        // arg2 0.
        int httpResponseCode = 0;

        Message statusMsg = null;

        try {

            Device.HttpRequestResponsePair reqResp =
                    deviceContext.doHttpGet(configDynResourceURI,
                            null, 0);
            if (reqResp.response != null) {
                httpResponseCode = reqResp.response.getStatusLine().getStatusCode();
                // Only 200 is parsed; every other code falls through with returnCode 9 and a null
                // obj.
                switch (reqResp.response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK: {
                        rtnStatusInfo = new StatusInfo();
                        // Parsing runs the end-tag handler, which fills the tag data read on the
                        // next lines.
                        deviceContext.parseXMLResponse(reqResp, ePrintConfigDynHandler, 0);
                        rtnStatusInfo.connectionState = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__XMPP_CONNECTION_STATE);
                        rtnStatusInfo.registrationState = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__REGISTRATION_STATE);
                        rtnStatusInfo.beaconState = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__BEACON_STATE);
                        rtnStatusInfo.printerID = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__PRINTER_ID);
                        rtnStatusInfo.registrationStateReason = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__REGISTRATION_STATE_REASON);

                        rtnStatusInfo.cloudConfigEmailService = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__EMAIL_SERVICE);
                        rtnStatusInfo.cloudConfigSipService = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__SIP_SERVICE);
                        rtnStatusInfo.cloudConfigMobileAppsService = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__MOBILE_APPS_SERVICE);

                        // For example, a 200 reply with RegistrationState registered but no
                        // XMPPConnectionState still returns 0, because only one of the two needs
                        // text.
                        if (TextUtils.isEmpty(rtnStatusInfo.connectionState) && TextUtils.isEmpty(rtnStatusInfo.registrationState)) {
                            returnCode = 10;
                        } else {
                            returnCode = 0;
                        }
                        break;
                    }
                }
                deviceContext.httpConsumeContent();
            }

            statusMsg = Message.obtain(null, handlerID, returnCode, 0, rtnStatusInfo);
        } catch (Exception e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.ERROR, TAG, "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  Exception" + e);
            }
            if (mIsDebuggable)
                Log.e(TAG, "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  Exception" + e);
            statusMsg = Message.obtain(null, handlerID, 12, httpResponseCode, e);
        }

        // Runs on every path, including exceptions, after the fields have been copied out, so
        // values from one response are not read during the next one.
        ePrintConfigDynHandler.cleanupData();
        return statusMsg;
    }

    /**
     * Bundles the name and value to set with the callback that receives the poll result.
     */
    private static final class SetInfo {
        String name;
        String value;
        Device.RequestCallback callback;
        public SetInfo(String setName, String setValue, Device.RequestCallback cbk) {
            name = setName;
            value = setValue;
            callback = cbk;
        }

        @Override
        public String toString() {
            return " name: " + name + " value: " + value;
        }
    }

    /**
     * Returns true only when it creates a new task, which then owns the reply; if a task already
     * exists it returns false and starts nothing.
     */
    private boolean pollForWebServiceState(final int handlerID, final Device.RequestCallback callback) {
        boolean rtnValue = false;

        if (mWebServiceEnableJob == null) {
            mWebServiceEnableJob = deviceContext.createLongRunningTask(EPRINT_RESOURCE_TYPE_FAKE);
            mWebServiceEnableJob.run(new Device.LongRunningTaskHandler() {
                // A field of the handler object, so each new task starts counting at zero; it
                // counts only polls that showed neither a printer ID nor a reason.
                int tries = 0;
                @Override
                public void runTask(Object params) {
                    StatusInfo webSrvStatusInfo = new StatusInfo();
                    boolean breturncode = false;
                    // Upper bound on empty polls; together with POLL_DELAY this gives about 120
                    // seconds.
                    int polls = 60;      //  2 secs*60 = 120 sec = 2 minutes;

                    Message getStatMsg = null;

                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "WEB_SERVICE_ENABLE_COMMAND_POLL_STATE runTask: fw update poll started; configDynResourceURI: " + configDynResourceURI);
                    }

                    do {
                        // Each pass issues a fresh GET; a failing read ends the loop and is itself
                        // what the callback receives.
                        getStatMsg = getEPrintStatus(handlerID);

                        if (getStatMsg.arg1 == 0) {


                            try {
                                Thread.sleep(POLL_DELAY);
                            } catch (Exception wE) {

                            }
                            webSrvStatusInfo = (StatusInfo) getStatMsg.obj;
                            // The loop ends on a non-empty printer ID, or on an empty ID with a
                            // non-empty state reason; for example, a first poll with both empty
                            // sets tries to 1, and a second poll with an ID ends the loop.
                            if (TextUtils.isEmpty(webSrvStatusInfo.printerID)) {
                                if (!TextUtils.isEmpty(webSrvStatusInfo.registrationStateReason)) {
                                    breturncode = true;
                                } else {
                                    tries++;
                                }
                            } else {
                                breturncode = true;   //  Printer ID not empty
                            }
                            if (mIsDebuggable) {
                                Log.d(TAG, "pollFor Web Service State: webSrvStatusInfo " + webSrvStatusInfo.toString() + '\n' + "tries: " + tries);
                            }
                        } else {
                            // Setting tries to the limit forces the loop to exit, and the failed
                            // status message, with arg1 9, 10 or 12, is what gets delivered.
                            tries = 60;
                        }       // fake a stop if getStatus fails

                        // The flag is checked only after each GET and its pause, so a cancel takes
                        // effect at the end of the current pass.
                        if (cancelTheJobRequested) {
                            if (mIsDebuggable) Log.d(TAG, "poll for Web Service State, cancel polling");
                            tries = 60;
                        }
                    }
                    while (!breturncode && tries < polls);
                    // The last status message is delivered, whether the loop ended by success,
                    // timeout, failure or cancel.
                    callback.requestResult(deviceContext, getStatMsg);
                }
            }, 0, new Device.LongRunningTaskCleanup() {
                @Override
                public void cleanupTask(Object params) {
                    if (mIsDebuggable)
                        deviceContext.log(Log.DEBUG, TAG, "cleaning up after long task");
                    // Clearing the field lets a later registering command start a new poll task.
                    mWebServiceEnableJob = null;
                }
            });
            rtnValue = true;
        }
        return rtnValue;

    }

}
