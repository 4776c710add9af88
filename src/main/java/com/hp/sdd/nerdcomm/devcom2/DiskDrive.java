package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

/**
 * Access to the DiskDrive object on the device.
 * </p>
 * This object always exist but resources on the printer must exist to get content from
 * the object.
 * </p>
 */
public final class DiskDrive extends LEDMBase {

    private static final String TAG = "DiskDrive";

    // Manifest resource type we will be looking for.
    public static final String DISKDRIVE_RESOURCE_TYPE_MANIFEST = "ledm:hpLedmDiskDriveManifest";

    // Manifest subtypes for REST RDD.
    private static final String REST_RDD_DISKDRIVE_CLAIMSTATE_RESOURCE_TYPE = "DiskClaimState";

    // Internal commands, processed by the Device thread.
    private static final int DISKDRIVE_USAGE_COMMAND_GET_CLAMESTATE = 0;

    /**
     * Only these three tags are captured from the DiskClaimState response. ClaimStatus and
     * ScanToNC are read as booleans, DeviceId as raw text.
     */
    private static final String XML_TAG__RDD__DISKDRIVE_CLAIM_STATUS = "ClaimStatus";
    private static final String XML_TAG__RDD__DISKDRIVE_SCAN_TO_NC = "ScanToNC";
    private static final String XML_TAG__RDD__DISKDRIVE__DEVICE_ID = "DeviceId";


    // Bundle keys
    private static final String BUNDLE_KEY__REST_RDD_DISKDRIVE_CLAIMSTATE_URI = "rddDiskClaimStateURI";

    // URI for the REST-RDD DiskClaimState resource.
    private String claimStateResourceURI = "";

    // Class that will handle the XML responses.
    private RestXMLTagHandler diskDriveInfoHandler;

    /**
     * Package protected constructor because this object is created on-the-fly by
     * Device.Context.
     */
    DiskDrive() {
    }

    // Interface to Device object.

    public final class Info {
        /**
         * Booleans stay false when their tag text is empty. driveDeviceID is passed through as is,
         * possibly null.
         */
        public boolean driveIsClaimed = false;
        public boolean driveScanToNC = false;
        public String driveDeviceID = null;

        private Info() {
        }
    }


    @Override
    String[] getSupportedResources() {
        return new String[]{DISKDRIVE_RESOURCE_TYPE_MANIFEST};
    }

    @Override
    int init(final Device devContext) {
        int result = super.init(devContext);
        if (result == 0) {

            // Set up the XML handlers that will parse a DiskDrive claim state response.
            diskDriveInfoHandler = new RestXMLTagHandler();
            diskDriveInfoHandler.setXMLHandler(XML_TAG__RDD__DISKDRIVE__DEVICE_ID, null, _dd_subfield__end);
            diskDriveInfoHandler.setXMLHandler(XML_TAG__RDD__DISKDRIVE_CLAIM_STATUS, null, _dd_subfield__end);
            diskDriveInfoHandler.setXMLHandler(XML_TAG__RDD__DISKDRIVE_SCAN_TO_NC, null, _dd_subfield__end);
        }

        return result;
    }

    @Override
    Bundle saveInstanceState() {

        if(mIsDebuggable)Log.d(TAG, " DiskDrive saveInstanceState");
        Bundle savedState = new Bundle();
        // Saved unconditionally, even when empty. Restoring an empty or null URI makes
        // processResource report unsupported.
        savedState.putString(BUNDLE_KEY__REST_RDD_DISKDRIVE_CLAIMSTATE_URI, claimStateResourceURI);
        return savedState;
    }

    @Override
    int processResource(String colResourceType, String targetResourceColPath, ManifestParser mfp, Bundle savedState) {
        int retValue = 0;
        boolean isSupported = false;

        // Always process the same resource type (DISKDRIVE_RESOURCE_TYPE_MANIFEST).

        if (DISKDRIVE_RESOURCE_TYPE_MANIFEST.equals(colResourceType)) {

            if (savedState != null) {
                if(mIsDebuggable)Log.d(TAG, " DiskDrive processResource have SavedInstanceState:  resourceType " + colResourceType + " resourceURI: " + targetResourceColPath);

                // We already have the information we need.
                claimStateResourceURI =
                        savedState.getString(BUNDLE_KEY__REST_RDD_DISKDRIVE_CLAIMSTATE_URI);
            }
            else if (mfp != null) {
                // Parse the DiskDrive manifest to see if it is supported. This only
                // needs to happen once. If we don't figure that out, then rest of the commands are
                // no-ops.
                mfp.parseManifest(targetResourceColPath,
                        new ManifestParser.ManifestResourceCallback() {
                            @Override
                            public void resourceNode(boolean isCollection,
                                                     String name, String type, String fullURI) {
                                // Matching here ignores case, unlike ConsumableSubscription. If
                                // several nodes match, the last one wins.
                                if ((name != null)
                                        &&  (REST_RDD_DISKDRIVE_CLAIMSTATE_RESOURCE_TYPE.equalsIgnoreCase(name))) {
                                    claimStateResourceURI = fullURI;
                                }
                            }
                        });
            }
            // The claim state URI is the only requirement for support. Null and empty both count
            // as missing.
            if (TextUtils.isEmpty(claimStateResourceURI)) {
                isSupported = false;
            } else {
                isSupported = true;
            }
        }

        // No extra type is registered here. Requests are queued under the manifest type itself, so
        // this return code is the only support signal.
        if (!isSupported) {
            retValue = 57005;
        }
        else {
            retValue = 0;
        }


        return retValue;
    }

    @Override
    Message processRequest(int command, Object params, int requestID) {
        Message msg;
        Info usageInfo = null;

        int lastError;

        switch (command) {
            case DISKDRIVE_USAGE_COMMAND_GET_CLAMESTATE:

                // set up for an HTTP get request.

                lastError = 9;

                // Unlike ConsumableSubscription, this call is not wrapped in a try, and arg2 is
                // always 0.
                Device.HttpRequestResponsePair reqResp = deviceContext.doHttpGet(claimStateResourceURI, null, 0);
                if (reqResp.response != null) {
                    switch (reqResp.response.getStatusLine().getStatusCode()) {
                        case 200:
                            usageInfo = new Info();

                            deviceContext.parseXMLResponse(reqResp, diskDriveInfoHandler, 0);

                            String temp = (String) diskDriveInfoHandler.getTagData(XML_TAG__RDD__DISKDRIVE_CLAIM_STATUS);
                            // Boolean.valueOf(String) is true only for "true" in any letter case.
                            // Any other text, such as "1" or "yes", gives false.
                            usageInfo.driveIsClaimed = TextUtils.isEmpty(temp)?false:Boolean.valueOf(temp);

                            temp = (String) diskDriveInfoHandler.getTagData(XML_TAG__RDD__DISKDRIVE_SCAN_TO_NC);
                            usageInfo.driveScanToNC = TextUtils.isEmpty(temp)?false:Boolean.valueOf(temp);

                            temp = (String) diskDriveInfoHandler.getTagData(XML_TAG__RDD__DISKDRIVE__DEVICE_ID);
                            usageInfo.driveDeviceID = temp;
                            // Tag data is cleared only on the 200 path, the only path that parsed
                            // the response.
                            diskDriveInfoHandler.cleanupData();
                            lastError = 0;

                            break;
                    }
                    deviceContext.httpConsumeContent();
                }
                // arg1 is 0 with an Info object for 200. Any other status or a missing response
                // gives 9 with a null obj.
                msg = Message.obtain(null, requestID, lastError, 0, usageInfo);
                break;

            default:
                // Caller passed a command we do not recognize; should never get here.
                msg = null;
                break;
        }
        // Unknown commands reply with arg1 57005 and a null obj.
        if (msg == null) {
            msg = Message.obtain(null, requestID, 57005, 0, null);
        }

        return msg;
    }

    // Externally exposed command: issue requests that will be serviced by a Device.

    public static final void getInfo(Device targetDevice, int requestID, Device.RequestCallback requestCallback) {
        if (initialRequestCheck(targetDevice, requestID, requestCallback)) {
            // Queued under the manifest type, so it reaches this object through the manifest
            // registration rather than a separate devcom type.
            targetDevice.queueRequest(DISKDRIVE_RESOURCE_TYPE_MANIFEST, DISKDRIVE_USAGE_COMMAND_GET_CLAMESTATE, null, requestID, requestCallback);
        }
    }

    /**
     * Declared after init but assigned by the field initializer at construction, so it is set
     * before init passes it to the handler.
     */
    private RestXMLTagHandler.XMLEndTagHandler _dd_subfield__end =
            new RestXMLTagHandler.XMLEndTagHandler() {
                public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack,
                                    String namespace, String tag, String data) {
                    handler.setTagData(tag, data);
                }
            };
}
