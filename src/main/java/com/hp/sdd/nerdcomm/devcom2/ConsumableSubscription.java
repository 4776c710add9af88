package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

/**
 * Access to the ConsumableSubscription object on the device.
 * Supports determining if the device supports instant ink and gathering information from the device if it does.
 * </p>
 * This object always exists but resources on the printer must exist to get content from
 * the object.
 * </p>
 */
public final class ConsumableSubscription extends LEDMBase {
    /**
     * Requests are queued under the devcom type, and processResource registers this object under
     * it only after finding both the Cap and Info URIs.
     */
    private static final String TAG = "ConsumableSubscription";

    // Manifest resource type we will be looking for.
    // This is not a mainstream resource.
    private static final String CONSUMABLE_SUBSCRIPTION_RESOURCE_TYPE_FAKE = "devcom:ConsumableSubscription";

    /**
     * This is the only manifest type that processResource handles. Any other collection name
     * leaves isSupported false and returns 57005.
     */
    private static final String CONSUMABLE_SUBSCRIPTION_RESOURCE_TYPE_MANIFEST =
            "ledm:hpLedmConsumableSubscriptionManifest";

    /**
     * Cap and Info must both be found for the device to count as supported. DeviceKick and Config
     * are recorded and saved, but support does not depend on them.
     */
    private static final String CONSUMABLE_SUBSCRIPTION_CAP_RESOURCE_TYPE = "ConsumableSubscriptionCap";
    private static final String CONSUMABLE_SUBSCRIPTION_INFO_RESOURCE_TYPE = "ConsumableSubscriptionInfo";
    private static final String CONSUMABLE_SUBSCRIPTION_DEVICE_KICK_RESOURCE_TYPE = "DeviceKick";
    private static final String CONSUMABLE_SUBSCRIPTION_CONFIG_RESOURCE_TYPE = "ConsumableSubscriptionConfig";

    // Internal commands, processed by the Device thread.
    private static final int CONSUMABLE_SUBSCRIPTION_COMMAND_IS_SUPPORTED = 0;
    /**
     * These values travel through Device.queueRequest and come back as processRequest's command.
     * Any other value gets the 57005 reply.
     */
    private static final int CONSUMABLE_SUBSCRIPTION_COMMAND_GET_STATUS = 1;

    // Pause time between polling the printer.
    public static final long POLL_DELAY = 2000;

    // Bundle keys for saving object state.
    private static final String BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_CAP_URI = "consumableSubscriptionCapURI";
    private static final String BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_INFO_URI = "consumableSubscriptionInfoURI";
    private static final String BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_KICK_URI = "consumableSubscriptionDeviceKickURI";
    private static final String BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_CONFIG_URI = "consumableSubscriptionConfigURI";



    // XML tags used in the response.
    private static final String XML_TAG__CS__STATUS = "Status";
    private static final String XML_TAG__CS__URL_HPWEB = "HPWeb";
    private static final String XML_TAG__CS__URL_INSTANT_INK = "InstantInk";
    private static final String XML_TAG__CS__URL_INSTANT_INK_SUPPORT = "InstantInkSupport";

    // Local copies of resource URIs.
    private String consumableSubscriptionCapURI = "";
    /**
     * These start empty, so a device whose manifest lacks Cap or Info stays unsupported.
     */
    private String consumableSubscriptionInfoURI = "";
    private String consumableSubscriptionDeviceKickURI = "";
    private String consumableSubscriptionConfigURI = "";

    // True if all resources that must exit are discovered from the manifest during initialization
    // (defaults to false).
    private boolean isConsumableConfigSupported = false;

    // Class that will handle the XML responses.
    private RestXMLTagHandler consumableSubscriptionInfoHandler;

    // A subnode handler will need to be written to do more than just return
    // the subnode's data value.
    private RestXMLTagHandler.XMLEndTagHandler _cs_subfield__end =
            new RestXMLTagHandler.XMLEndTagHandler() {
                public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack,
                                    String namespace, String tag, String data) {
                    // Stores each watched tag's text under its own name, so
                    // getConsumableSubscriptionStatus reads the values back by tag name after
                    // parsing.
                    handler.setTagData(tag, data);
                }
            };

    /**
     * Package protected constructor because this object is created on-the-fly by
     * Device.Context.
     */
    ConsumableSubscription() {
    }

    // Interface to Device object.

    @Override
    String[] getSupportedResources() {
        // This manifest type is what triggers processResource. Requests are not queued under it
        // but under the devcom type.
        return new String[]{CONSUMABLE_SUBSCRIPTION_RESOURCE_TYPE_MANIFEST};
    }

    @Override
    int init(final Device devContext) {
        int result = super.init(devContext);
        if (result == 0) {

            // Set up the XML handlers that will parse a ConsumableSubscriptionInfo response.
            consumableSubscriptionInfoHandler = new RestXMLTagHandler();
            // All four tags share one end-tag handler. Only these tags are captured from the
            // ConsumableSubscriptionInfo response.
            consumableSubscriptionInfoHandler.setXMLHandler(XML_TAG__CS__STATUS, null, _cs_subfield__end);
            consumableSubscriptionInfoHandler.setXMLHandler(XML_TAG__CS__URL_HPWEB, null, _cs_subfield__end);
            consumableSubscriptionInfoHandler.setXMLHandler(XML_TAG__CS__URL_INSTANT_INK, null, _cs_subfield__end);
            consumableSubscriptionInfoHandler.setXMLHandler(XML_TAG__CS__URL_INSTANT_INK_SUPPORT, null, _cs_subfield__end);
        }

        return result;
    }

    @Override
    Bundle saveInstanceState() {

        Bundle savedState = new Bundle();
        // URIs are saved only when supported. An unsupported device saves an empty bundle, so on
        // restore getString returns null, the Cap check fails and the device stays unsupported.
        if (isConsumableConfigSupported) {

            // No need to store "isConsumableConfigSupported" because we would not be here unless
            // true
            savedState.putString(BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_CAP_URI, consumableSubscriptionCapURI);
            savedState.putString(BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_INFO_URI, consumableSubscriptionInfoURI);
            savedState.putString(BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_KICK_URI, consumableSubscriptionDeviceKickURI);
            savedState.putString(BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_CONFIG_URI, consumableSubscriptionConfigURI);
        }
        return savedState;
    }

    @Override
    int processResource(String collectionTagName, String resourceURI,
                        ManifestParser mfp, Bundle savedState) {

        int retValue = 0;
        boolean isSupported = false;

        // Always process the same resource type (CONSUMABLE_SUBSCRIPTION_RESOURCE_TYPE_MANIFEST).
        if (CONSUMABLE_SUBSCRIPTION_RESOURCE_TYPE_MANIFEST.equals(collectionTagName)) {

            // A saved state skips manifest parsing entirely. Each URI is null if its key was not
            // saved.
            if (savedState != null) {
                // We already have the information we need.
                consumableSubscriptionCapURI =
                        savedState.getString(BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_CAP_URI);
                consumableSubscriptionInfoURI =
                        savedState.getString(BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_INFO_URI);
                consumableSubscriptionDeviceKickURI =
                        savedState.getString(BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_KICK_URI);
                consumableSubscriptionConfigURI =
                        savedState.getString(BUNDLE_KEY__CONSUMABLE_SUBSCRIPTION_CONFIG_URI);
                if (mIsDebuggable) Log.d(TAG, "processResource: savedInstanceState " + consumableSubscriptionCapURI + " consumableSubscriptionInfoURI: " + consumableSubscriptionInfoURI + " consumableSubscriptionDeviceKickURI: " + consumableSubscriptionDeviceKickURI + " consumableSubscriptionConfigURI: " + consumableSubscriptionConfigURI );
            } else if (mfp != null) {
                // Parse the ConsumableSubscription manifest to see if it is supported. This only
                // needs to happen once. If we don't figure that out, then rest of the commands are
                // no-ops.
                mfp.parseManifest(resourceURI,
                        new ManifestParser.ManifestResourceCallback() {
                            @Override
                            public void resourceNode(boolean isCollection,
                                                     String name, String type, String fullURI) {


                                // Names are matched exactly and case-sensitively, and nodes
                                // without a name are skipped. If a name appears twice, the later
                                // URI replaces the earlier one.
                                if( (name != null) ) {
                                    if (mIsDebuggable) Log.v(TAG, "processResource: " +  name + " uri: " + fullURI);
                                    if (CONSUMABLE_SUBSCRIPTION_CAP_RESOURCE_TYPE.equals(name)) {
                                        consumableSubscriptionCapURI = fullURI;
                                        if (mIsDebuggable) Log.v(TAG, "processResource found consumableSubscriptionCapURI: " + consumableSubscriptionCapURI);
                                    }
                                    else if(CONSUMABLE_SUBSCRIPTION_INFO_RESOURCE_TYPE.equals(name)) {
                                        consumableSubscriptionInfoURI = fullURI;
                                        if (mIsDebuggable) Log.v(TAG, "processResource found consumableSubscriptionInfoURI: " + consumableSubscriptionInfoURI );
                                    }
                                    else if(CONSUMABLE_SUBSCRIPTION_DEVICE_KICK_RESOURCE_TYPE.equals(name)) {
                                        consumableSubscriptionDeviceKickURI = fullURI;
                                        if (mIsDebuggable) Log.v(TAG, "processResource found consumableSubscriptionDeviceKickURI: " + consumableSubscriptionDeviceKickURI );
                                    }
                                    else if(CONSUMABLE_SUBSCRIPTION_CONFIG_RESOURCE_TYPE.equals(name)) {
                                        consumableSubscriptionConfigURI = fullURI;
                                        if (mIsDebuggable) Log.v(TAG, "processResource found consumableSubscriptionConfigURI: " + consumableSubscriptionConfigURI);
                                    }
                                    else if (mIsDebuggable){
                                        Log.d(TAG, "processResource unhandled resource: " + name);
                                    }
                                }
                            }
                        });
            }

            // Null and empty both count as missing. Either missing URI makes the device
            // unsupported.
            if (TextUtils.isEmpty(consumableSubscriptionCapURI)) {
                isSupported = false;
            } else {
                if (TextUtils.isEmpty(consumableSubscriptionInfoURI)) {
                    isSupported = false;
                }
                else isSupported = true;
            }
        }

        // Registering under the devcom type is what ties requests queued by
        // isConsumableSubscriptionSupported and getStatus to this object.
        if (isSupported) {
            deviceContext.addSupportedResource(CONSUMABLE_SUBSCRIPTION_RESOURCE_TYPE_FAKE, this);
            if (mIsDebuggable) Log.d(TAG, "processResource result: consumableSubscriptionCapURI: + consumableSubscriptionCapURI consumableSubscriptionInfoURI: " + consumableSubscriptionInfoURI + " consumableSubscriptionDeviceKickURI: " + consumableSubscriptionDeviceKickURI + " consumableSubscriptionConfigURI: " + consumableSubscriptionConfigURI );
            isConsumableConfigSupported = true;
        } else {
            if (mIsDebuggable) Log.d(TAG, "LEDCONSUMABLE_SUBSCRIPTION  not all supported");
            // A nonzero return reports the manifest as unsupported. The flag is not set here, so
            // an IS_SUPPORTED request reaching this object would reply false with arg1 1.
            retValue = 57005;
        }

        return retValue;
    }

    @Override
    void debug() {
            if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, String.format("\tconsumableSubscriptionCapURI URI: %s", consumableSubscriptionCapURI + " consumableSubscriptionInfoURI: " + consumableSubscriptionInfoURI ));
    }

    @Override
    Message processRequest(int command, Object params, int requestID) {
        Message msg = null;
        boolean isReturnDone = false;

        // Reply contract for IS_SUPPORTED: arg1 0 with Boolean true in obj, or arg1 1 with Boolean
        // false.
        switch (command) {
            case CONSUMABLE_SUBSCRIPTION_COMMAND_IS_SUPPORTED:
                if( isConsumableConfigSupported){
                    msg = Message.obtain(null, requestID, 0, 0,
                            Boolean.valueOf(true));
                    if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, "CONSUMABLE_SUBSCRIPTION is supported (printer supports instant ink");
                    if (mIsDebuggable) Log.e(TAG, "Consumable Subscription is supported (printer supports instant ink");
                }
                else {
                    msg = Message.obtain(null, requestID, 1, 0,
                            Boolean.valueOf(false));
                    if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, "CONSUMABLE_SUBSCRIPTION: NOT supported (printer doesn't support instant ink");
                    if (mIsDebuggable) Log.e(TAG, "Consumable Subscription NOT supported (printer doesn't support instant ink");
                }
                break;

            // Unlike IS_SUPPORTED, this issues a network request on the calling thread, and the
            // reply comes from getConsumableSubscriptionStatus.
            case CONSUMABLE_SUBSCRIPTION_COMMAND_GET_STATUS:
                if (mIsDebuggable)
                    Log.d(TAG, "EPRINT_COMMAND_GET_STATUS ");
                // Set up for an HTTP get request.
                msg = getConsumableSubscriptionStatus(requestID);
                break;

            default:
                break;
        }

        // isReturnDone stays false in this method, so this check always runs. Only an unknown
        // command leaves msg null; it then gets arg1 57005 and a null obj.
        if (!isReturnDone) {
            // Caller passed a command we do not recognize; should never get here.
            if (msg == null)
                msg = Message.obtain(null, requestID, 57005, 0, null);

        }
        return msg;
    }

    // Implementation.

    /**
     * Issue an HTTP GET to the device for the ConsumableSubscriptionInfo resource.
     *
     * @param requestId the request ID used as the Message what value.
     * @return Message with a StatusInfo object stored in obj (or the exception on failure).
     */
    private Message getConsumableSubscriptionStatus( int requestId) {
        if (mIsDebuggable)
            Log.v(TAG, "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  Entry");

        Message msg;
        StatusInfo statusInfo = null;


        int httpStatus = 0;
        // arg1 outcomes: 9 stays when there is no response or the status is not 200; 10 means 200
        // with an empty Status tag; 0 means a nonempty Status. The exception path uses 12 instead.
        int lastError = 9;
        try {
            Device.HttpRequestResponsePair reqResp = deviceContext.doHttpGet(consumableSubscriptionInfoURI , null, 0);
            if (reqResp.response != null) {
                // Kept outside the try's inner flow so the exception reply can report the HTTP
                // status in arg2. It stays 0 if doHttpGet itself throws.
                httpStatus = reqResp.response.getStatusLine().getStatusCode();
                // Only 200 is parsed. Any other status keeps lastError 9 and sends a null obj.
                switch (reqResp.response.getStatusLine().getStatusCode()) {
                    case 200:
                        statusInfo = new StatusInfo();
                        deviceContext.parseXMLResponse(reqResp, consumableSubscriptionInfoHandler, 0);
                        statusInfo.status =
                                (String) consumableSubscriptionInfoHandler.getTagData(XML_TAG__CS__STATUS);
                        statusInfo.connectionUrlHpWeb =
                                (String) consumableSubscriptionInfoHandler.getTagData(XML_TAG__CS__URL_HPWEB);
                        statusInfo.connectionUrlInstantInk =
                                (String) consumableSubscriptionInfoHandler.getTagData(XML_TAG__CS__URL_INSTANT_INK);
                        statusInfo.connectionUrlInstantInkSupport =
                                (String) consumableSubscriptionInfoHandler.getTagData(XML_TAG__CS__URL_INSTANT_INK_SUPPORT);
                        if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG,
                                "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  status: " + statusInfo.status);
                        if (TextUtils.isEmpty(statusInfo.status)) {
                            lastError = 10;
                        } else {
                            lastError = 0;
                        }
                        break;

                }
                // Runs for every non-null response, whether it was parsed or not.
                deviceContext.httpConsumeContent();
            }

            msg = Message.obtain(null, requestId, lastError, 0,
                    statusInfo);
        } catch (Exception e) {
            if (mIsDebuggable) deviceContext.log(Log.ERROR, TAG,
                    "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  Exception" + e);
            if (mIsDebuggable) Log.e(TAG, "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  Exception" + e);
            // On failure obj holds the exception instead of a StatusInfo, so callers must check
            // arg1 before casting obj.
            msg = Message.obtain(null, requestId, 12, httpStatus, e);
        }
        // Reached on both the success and exception paths, so tag values from one request are not
        // read by the next.
        consumableSubscriptionInfoHandler.cleanupData(); // all done with this, time to clean up the data.
        return msg;
    }

    /**
     * Returned as the obj element in the Message passed back for a request issued by
     * {@link #getStatus(Device,int, Device.RequestCallback)}
     * containing ConsumableSubscription instance status information <br/>
     * null if not written
     */
    public final class StatusInfo {
        /**
         * Created only for a 200 response. The fields are copied straight from the parsed tag
         * data, and status is what decides arg1 0 versus 10.
         */
        public String status = null;
        public String connectionUrlHpWeb = null;
        public String connectionUrlInstantInk = null;
        public String connectionUrlInstantInkSupport = null;


        /**
         * Private, so instances come only from getConsumableSubscriptionStatus.
         */
        private StatusInfo() {
        }


        @Override
        public String toString() {
            return  " status: " + status + "\nHpWeb: " + connectionUrlHpWeb + "\nInstantInk: " + connectionUrlInstantInk + "\nInstantInk Support: " + connectionUrlInstantInkSupport;
        }
    }


    // Externally exposed command: (statically) issue requests that will be serviced by a Device.

    /**
     * Is consumable subscription (instant ink) supported on the device?
     * </p>
     * The result Message has arg1 set to the result code and obj set to a Boolean
     * indicating whether the feature is supported.
     *
     * @param device     the target printing device.
     * @param requestID  object to assign to the request (so the caller can take action when the result comes
     *                   back async).
     * @param requestCallback a callback to invoke upon completion of the request; or <code>null</code> if none
     */
    public static final void isConsumableSubscriptionSupported(Device device, int requestID,
            Device.RequestCallback requestCallback) {
        // Queued under the devcom type, so the request is handled only after processResource has
        // registered this object for it.
        if (initialRequestCheck(device, requestID, requestCallback)) {
            device.queueRequest(CONSUMABLE_SUBSCRIPTION_RESOURCE_TYPE_FAKE, CONSUMABLE_SUBSCRIPTION_COMMAND_IS_SUPPORTED, null, requestID, requestCallback);
        }
    }


    /**
     * Queues a ConsumableSubscriptionInfo read. The reply has arg1 0, 9, 10 or 12, and obj is a
     * StatusInfo, null, or the exception.
     */
    public static final void getStatus(Device device, int requestID,
                                                         Device.RequestCallback requestCallback) {
        if (initialRequestCheck(device, requestID, requestCallback)) {
            device.queueRequest(CONSUMABLE_SUBSCRIPTION_RESOURCE_TYPE_FAKE, CONSUMABLE_SUBSCRIPTION_COMMAND_GET_STATUS, null, requestID, requestCallback);
        }
    }
}
