/*
 * Tracks a printer's product status over an XML REST interface. It records the two status resource
 * URIs announced during resource discovery, fetches the dynamic status document and parses it into
 * lists of Status and StatusAlertInfo objects, and writes acknowledgement documents back with an
 * HTTP PUT. Public static entry points queue commands on a Device using the same command numbers
 * that processRequest switches on, and processRequest replies with a Message whose arg1 is the
 * return code and whose obj is any payload. Parsing goes through one RestXMLTagHandler built in
 * init, whose callbacks share in-progress objects through its per-tag data map, so init must
 * succeed before any request runs.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.ListIterator;

import org.xml.sax.Attributes;

/**
 * Manages access to the StatusTable and AlertTable of an HP product (printer), returns StatusInfo in results,
 * caches resource uri;
 */

public final class ProductStatus extends LEDMBase {
    private static final String TAG = "ProductStatus";

    /**
     * Resource type names matched in processResource and listed by getSupportedResources; the Dyn
     * name is also the key every public entry point queues its requests under.
     */
    public final static String PRODUCT_STATUS_RESOURCE_TYPE_DYN = "ledm:hpLedmProductStatusDyn";
    public final static String PRODUCT_STATUS_RESOURCE_TYPE_CAP = "ledm:hpLedmProductStatusCap";
    private final static String PRODUCT_STATUS_CONTENT_TYPE = "text/xml";
    /**
     * URI of the dynamic status resource, set by processResource; every status GET and
     * acknowledgement PUT goes to it, so it stays empty until that resource has been reported.
     */
    private String dynResourceURI = "";
    /**
     * URI of the capabilities resource; it is only stored here and printed by debug.
     */
    private String capResourceURI = "";
    /**
     * Command numbers shared by the static entry points that queue requests and the switch in
     * processRequest; a number with no matching case there gets the default reply with code 57005.
     */
    private final static int PRODUCT_STATUS_COMMAND_GET_STATUS_INFO = 0;
    private final static int PRODUCT_STATUS_COMMAND_ADD_NOTIFY = 1;
    private final static int PRODUCT_STATUS_COMMAND_REMOVE_NOTIFY = 2;
    private final static int PRODUCT_STATUS_COMMAND_ACK_ALERTS = 3;

    // xml writing support
    private final static String XML_TAG__PSDYN__PRODUCT_STATUS_DYN = "ProductStatusDyn";
    private final static String XML_TAG__PSDYN__STATUS_TABLE = "StatusTable";
    private final static String XML_TAG__PSDYN__STATUS = "Status";
    private final static String XML_TAG__PSDYN__STATUS_CATEGORY = "StatusCategory";
    private final static String XML_TAG__PSDYN__ALERT_TABLE = "AlertTable";
    private final static String XML_TAG__PSDYN__ALERT = "Alert";

    /**
     * Comma-separated prefix, namespace pattern and version entries handed to RestXMLWriter for
     * acknowledgement output; the psdyn entry is also used to search the parser's tag stack when a
     * StringId closes.
     */
    private final static String XML_SCHEMA__PSDYN = "psdyn,http://www.hp.com/schemas/imaging/con/ledm/productstatusdyn/*,";
    private final static String XML_SCHEMA__LOCID = "locid,http://www.hp.com/schemas/imaging/con/ledm/localizationids/*,";
    private final static String XML_SCHEMA__DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";
    private final static String XML_SCHEMA__AD = "ad,http://www.hp.com/schemas/imaging/con/ledm/alertdetails/*,";
    private final static String XML_SCHEMA__PSCAT = "pscat,http://www.hp.com/schemas/imaging/con/ledm/productstatuscategories/*,";

    // for parsing responses
    private final static String XML_TAG__LOCID__STRING_ID = "StringId";
    private final static String XML_TAG__DD__RESOURCE_URI = "ResourceURI";
    private final static String XML_TAG__DD__RESOURCE_TYPE = "ResourceType";
    private final static String XML_TAG__AD__PRODUCT_STATUS_ALERT_ID = "ProductStatusAlertID";
    private final static String XML_TAG__AD__ALERT_DETAILS = "AlertDetails";
    private final static String XML_TAG__AD__SEVERITY = "Severity";
    private final static String XML_TAG__AD__ALERT_PRIORITY = "AlertPriority";
    private final static String XML_TAG__AD__ALERT_DETAILS_USER_ACTION = "AlertDetailsUserAction";

    /**
     * Single callback table created in init and reused for every GET; its tag data map holds the
     * in-progress Status, StatusAlertInfo, status list and alert list keyed by tag name.
     */
    private RestXMLTagHandler productStatusInfoHandler;
    /**
     * Callbacks registered through the add-notify command; contains() keeps the same callback from
     * being stored twice, and notifyEvent walks the list in registration order.
     */
    private ArrayList<StatusChangeCallback> statusChangeNotifyList;

    ProductStatus() {
    }

    /**
     * Receives the Device whose service saw an event; the status itself must be fetched
     * separately, for example with getProductStatus.
     */
    public interface StatusChangeCallback {
        // Called optionally when Status or Alert event causes a notification
        // This may happen multiple times, so the new status is not reported here.
        void notify(Device dev);
    }

    // Main data structure for status information sent back to the caller.
    public final class StatusInfo {
        /**
         * These are the lists built during parsing: statusList holds Status objects and alertList
         * holds StatusAlertInfo objects, typed as Object so callers read them through the static
         * accessors. alertList stays null when the response has no AlertTable element, and rawXML
         * holds the response payload.
         */
        public ArrayList<Object> statusList = null;
        public ArrayList<Object> alertList = null;
        public String rawXML = null;

        private StatusInfo() {
        }

        @Override
        public String toString() {
            String temp = null;
            if(statusList != null)
                temp = statusList.toString();
            if(alertList != null)
                temp += alertList.toString();

            return temp;
        }
    }

    /**
     * One StatusTable entry: the category text and the localization string id taken from nested
     * elements while its Status element is open.
     */
    final class Status {
        String statusCategory = null;
        String stringId = null;

        private Status() {
        }

        @Override
        public String toString() {
            return "\nStatusCategory: " + statusCategory + " StringId: " + stringId;
        }
    }

    /**
     * One parsed Alert, holding what an acknowledgement needs: the ID, severity, the raw
     * AlertDetails children and the user action to send back.
     */
    final class StatusAlertInfo {
        /**
         * Created when an AlertDetails element opens; stays null for alerts without one, which
         * acknowledgeAlerts then writes with no AlertDetails block and so with no user action.
         */
        public ArrayList<AlertDetails> alertDetails = null;
        // these are used in pulling the proper clear URI from a given alert
        public String resourceURI = null;
        /**
         * Alerts are grouped by resourceType when acknowledged; an alert whose type is null is
         * never grouped with another.
         */
        public String resourceType = null;

        public String productStatusAlertID = null;
        public String severity = null;
        public String alertPriority = null;
        /**
         * First non-empty AlertDetailsUserAction text seen while parsing; a non-empty value is
         * exactly what makes isAlertClearable return true.
         */
        public String alertAction = null;
        // This is populated separately from alertAction to preserve orig clear, which may be needed multiple times.
        public String selectedAction = null;
        public String stringId = null;

        private StatusAlertInfo() {
        }

        @Override
        public String toString() {
            String temp = "\nAlertId: " + productStatusAlertID + " StringId: " + stringId +
                    " severity: " + severity + " priority: " + alertPriority;
            if (alertDetails != null)
                temp += " alertDetails: " + alertDetails.toString();
            return temp;
        }
    }

    // Raw data used to create AlertDetail elements set to support
    // acknowledge (clearing) alerts
    final class AlertDetails {
        /**
         * Namespace, local tag name and text of one AlertDetails child, written back unchanged on
         * acknowledgement except for user-action entries, which are replaced by a single chosen
         * action.
         */
        public String ns;
        public String tag;
        public String data;

        private AlertDetails(String ns_, String tag_, String data_) {
            ns = ns_;
            tag = tag_;
            data = data_;
        }

        @Override
        public String toString() {
            String temp = " tag: " + tag + " data: " + data;
            return temp;
        }
    }

    // get the list of resources this service handles
    @Override
    String[] getSupportedResources() {
        // Matches the two names processResource stores URIs for.
        return new String[] {
                PRODUCT_STATUS_RESOURCE_TYPE_DYN,
                PRODUCT_STATUS_RESOURCE_TYPE_CAP,
        };
    }

    /**
     * Handlers are registered only when the base init returns 0; otherwise the handler and notify
     * list stay null and the base code is passed back unchanged.
     */
    @Override
    int init(Device dc) {
        int code = super.init(dc);
        if (code == 0) {
            statusChangeNotifyList = new ArrayList<>();
            productStatusInfoHandler = new RestXMLTagHandler();

            // Status gets both callbacks: its start puts a blank Status in the tag data map and
            // its end moves it into the status list.
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__PSDYN__STATUS, _psdyn_subfield__start, _psdyn_subfield__end);
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__PSDYN__STATUS_CATEGORY, null, _pscat_subfield__end);

            // AlertTable needs only a start callback, which creates a fresh alert list per parse;
            // nothing removes that list at the table's end, so it can still be read after parsing
            // finishes.
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__PSDYN__ALERT_TABLE, _psdyn_subfield__start, null);
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__PSDYN__ALERT, _psdyn_subfield__start, _psdyn_subfield__end);

            // Opening AlertDetails installs a generic end handler that records every nested
            // element, and closing it removes that handler, so recording is limited to the
            // AlertDetails body.
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__AD__ALERT_DETAILS, _ad_subfield__start, _ad_subfield__end);
            // These three leaf elements fill fields of the alert currently open when they close.
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__AD__PRODUCT_STATUS_ALERT_ID, null, _ad_subfield__end);
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__AD__SEVERITY, null, _ad_subfield__end);
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__AD__ALERT_PRIORITY, null, _ad_subfield__end);

            // ResourceURI and ResourceType are kept only when an Alert is in progress.
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__DD__RESOURCE_URI, null, _dd_subfield__end);
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__DD__RESOURCE_TYPE, null, _dd_subfield__end);

            // A StringId is given to whichever Status or Alert encloses it, decided from the tag
            // stack.
            productStatusInfoHandler.setXMLHandler(
                    XML_TAG__LOCID__STRING_ID, null, _locid_subfield__end);
        }
        return code;
    }

    /**
     * Shared start callback for AlertTable, Alert and Status: each opening stores a new empty
     * container in the tag data map under that element's name, replacing any earlier one, so the
     * end callbacks fill the object for the element currently open.
     */
    private RestXMLTagHandler.XMLStartTagHandler _psdyn_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        public void process(
                RestXMLTagHandler parent,
                RestXMLParser.XMLTagStack tagStack,
                String namespace, String tag, Attributes attributes) {

            if (XML_TAG__PSDYN__ALERT_TABLE.equals(tag)) {
                productStatusInfoHandler.setTagData(
                        XML_TAG__PSDYN__ALERT_TABLE, new ArrayList<StatusAlertInfo>());
            } else if (XML_TAG__PSDYN__ALERT.equals(tag)) {
                productStatusInfoHandler.setTagData(
                        XML_TAG__PSDYN__ALERT, new StatusAlertInfo());
            } else if (XML_TAG__PSDYN__STATUS.equals(tag)) {
                productStatusInfoHandler.setTagData(
                        XML_TAG__PSDYN__STATUS, new Status());
            }
        }
    };

    /**
     * End callback for Status and Alert: it appends the finished object to its table's list, then
     * clears the map slot, so a StatusCategory, StringId or alert field appearing after the
     * element closes finds no target and is ignored.
     */
    private RestXMLTagHandler.XMLEndTagHandler _psdyn_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(
                RestXMLTagHandler parent,
                RestXMLParser.XMLTagStack tagStack,
                String namespace, String tag, String text) {

            if (XML_TAG__PSDYN__STATUS.equals(tag)) {
                // The status list is seeded by processRequest before parsing; without that step sl
                // is null and every Status is dropped.
                Status status = (Status) productStatusInfoHandler.getTagData(
                        XML_TAG__PSDYN__STATUS);   // from local map using fwd ref
                ArrayList<Status> sl = (ArrayList<Status>) parent.getTagData(
                        XML_TAG__PSDYN__STATUS_TABLE);

                if( sl != null && status != null ) {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "_psdyn_subfield__end: status.statusCategory "
                                + status.statusCategory + " status.stringId: " + status.stringId);
                    }
                    sl.add(status);
                } else {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.VERBOSE, TAG, "_psdyn_subfield__end no Status to add");
                    }
                }

                productStatusInfoHandler.setTagData(XML_TAG__PSDYN__STATUS, null);
            } else if (XML_TAG__PSDYN__ALERT.equals(tag)) {
                // An Alert is kept only when an AlertTable opened first and created the list; an
                // Alert outside one is discarded.
                StatusAlertInfo alertInfo = (StatusAlertInfo) productStatusInfoHandler.getTagData(
                        XML_TAG__PSDYN__ALERT);   // from local map using fwd ref
                ArrayList<StatusAlertInfo> alertList = (ArrayList<StatusAlertInfo>) productStatusInfoHandler.getTagData(
                        XML_TAG__PSDYN__ALERT_TABLE);

                if ((alertList != null) && (alertInfo != null)) {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "_psdyn_subfield__end alertInfo alertInfo.productStatusAlertID "
                                + alertInfo.productStatusAlertID + " alertInfo.stringId: " + alertInfo.stringId);
                    }

                    if( TextUtils.isEmpty(alertInfo.alertPriority) )
                    {
                        // Device priority wins, and only a missing or empty one is derived from
                        // severity, compared case-insensitively: "Error" becomes "30", "Warning"
                        // or "StrictWarning" becomes "65", anything else "100". For example, an
                        // alert with Severity "warning" and no AlertPriority is stored with "65".
                        // An Alert's Severity is already set here because its end tag closes
                        // inside the Alert, before this handler runs; without one it is null.
                        if ("Error".equalsIgnoreCase(alertInfo.severity))
                            alertInfo.alertPriority = "30";
                        else if ("Warning".equalsIgnoreCase(alertInfo.severity) ||
                                "StrictWarning".equalsIgnoreCase(alertInfo.severity))
                            alertInfo.alertPriority = "65";
                        else
                            alertInfo.alertPriority = "100";

                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "_psdyn_subfield__end:  device status has no alertPriority so " +
                                    "assign one based on its alert severity: " + alertInfo.severity + " assigned alertPriority: "
                                    + alertInfo.alertPriority);
                        }
                    }


                    // Every Alert inside an AlertTable is appended, even one with no ID or action;
                    // whether it can be cleared is decided later by isAlertClearable.
                    alertList.add(alertInfo);
                }
                productStatusInfoHandler.setTagData(XML_TAG__PSDYN__ALERT, null);
            }
        }
    };

    /**
     * Writes the category only while a Status is open; a StatusCategory anywhere else is logged
     * and ignored, and a repeated one inside the same Status overwrites the earlier value.
     */
    private RestXMLTagHandler.XMLEndTagHandler _pscat_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(
                RestXMLTagHandler parent,
                RestXMLParser.XMLTagStack tagStack,
                String namespace, String tag, String text) {

            Status status = (Status) parent.getTagData(XML_TAG__PSDYN__STATUS);

            if (status != null) {
                if (XML_TAG__PSDYN__STATUS_CATEGORY.equals(tag)) {
                    status.statusCategory = text;
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "_pscat_subfield__end: " + text);
                    }
                }
            } else {
                if (mIsDebuggable)
                    deviceContext.log(Log.DEBUG, TAG, "_pscat_subfield__end status was null so could not add " + text);
            }
        }
    };

    /**
     * The tag stack decides whether a StringId belongs to a Status or an Alert, with Status
     * checked first; empty text never replaces an id already stored.
     */
    private RestXMLTagHandler.XMLEndTagHandler _locid_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler parent, RestXMLParser.XMLTagStack tagStack, String namespace, String tag, String text) {

            if (XML_TAG__LOCID__STRING_ID.equals(tag)) {

                // does caller want to keep locstring match info inside a status entry
                if (tagStack.isTagInStack(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__STATUS)) {

                    Status status = (Status) parent.getTagData(XML_TAG__PSDYN__STATUS);
                    if (status != null && !TextUtils.isEmpty(text)) {
                        status.stringId = text;
                        if (mIsDebuggable) {
                            Log.d(TAG, "_locid_subfield__end status.stringId " + status.stringId);
                        }
                    }

                // does caller want to keep locstring match info inside an alert entry
                } else if (tagStack.isTagInStack(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__ALERT)) {

                    StatusAlertInfo status = (StatusAlertInfo) parent.getTagData(XML_TAG__PSDYN__ALERT);
                    if (status != null && !TextUtils.isEmpty(text)) {
                        status.stringId = text;
                        if (mIsDebuggable) {
                            Log.d(TAG, "_locid_subfield__end alert.stringId " + status.stringId);
                        }
                    }
                }
            }

        }
    };


    /**
     * Sets up recording for an alert's AlertDetails: a new list replaces any from an earlier
     * AlertDetails in the same alert, and the generic handler is installed only while an alert is
     * open.
     */
    private RestXMLTagHandler.XMLStartTagHandler _ad_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        public void process(
                RestXMLTagHandler parent,
                RestXMLParser.XMLTagStack tagStack,
                String namespace, String tag, Attributes attributes) {

            if (XML_TAG__AD__ALERT_DETAILS.equals(tag)) {
                StatusAlertInfo alertInfo = (StatusAlertInfo) parent.getTagData(
                        XML_TAG__PSDYN__ALERT);   // from local map using fwd ref
                if (alertInfo != null) {
                    alertInfo.alertDetails = new ArrayList<>();


                    // put in the generic dictionary handler
                    productStatusInfoHandler.setGenericXMLHandler(
                            null, _alert_details_subfield__end);

                }
            }
        }
    };

    /**
     * Closing AlertDetails removes the generic handler even when no alert is open; the leaf
     * elements otherwise update the open alert, the last value winning if one repeats. Severity
     * set here is what the Alert end callback later uses to derive a missing priority.
     */
    private RestXMLTagHandler.XMLEndTagHandler _ad_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(
                RestXMLTagHandler parent,
                RestXMLParser.XMLTagStack tagStack,
                String namespace, String tag, String text) {

            StatusAlertInfo alertInfo = (StatusAlertInfo) parent.getTagData(
                    XML_TAG__PSDYN__ALERT);   // from local map using fwd ref

            if (XML_TAG__AD__ALERT_DETAILS.equals(tag)) {
                // remove the generic handler
                productStatusInfoHandler.setGenericXMLHandler(null, null);

            } else if (alertInfo != null) {

                if (XML_TAG__AD__PRODUCT_STATUS_ALERT_ID.equals(tag)) {

                    alertInfo.productStatusAlertID = text;

                } else if (XML_TAG__AD__SEVERITY.equals(tag)) {

                    alertInfo.severity = text;

                } else if (XML_TAG__AD__ALERT_PRIORITY.equals(tag)) {

                    alertInfo.alertPriority = text;
                }
            }
        }
    };

    /**
     * Stores the resource fields used to group alerts for acknowledgement; outside an Alert they
     * are ignored.
     */
    private RestXMLTagHandler.XMLEndTagHandler _dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(
                RestXMLTagHandler parent,
                RestXMLParser.XMLTagStack tagStack,
                String namespace, String tag, String text) {

            StatusAlertInfo alertInfo = (StatusAlertInfo) parent.getTagData(
                    XML_TAG__PSDYN__ALERT);   // from local map using fwd ref
            if (alertInfo != null) {
                if (XML_TAG__DD__RESOURCE_URI.equals(tag)) {
                    alertInfo.resourceURI = text;
                } else if (XML_TAG__DD__RESOURCE_TYPE.equals(tag)) {
                    alertInfo.resourceType = text;
                }
            }
        }
    };

    // AddaAll extra tags into list for use in submitting an ack reponse
    private RestXMLTagHandler.XMLEndTagHandler _alert_details_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        // Active only inside AlertDetails: each closing tag becomes an AlertDetails entry in
        // document order, and alertAction takes the first user action with non-empty text, since
        // an empty value still counts as unset for the next one. It relies on the list created by
        // the AlertDetails start callback.
        public void process(
                RestXMLTagHandler parent,
                RestXMLParser.XMLTagStack tagStack,
                String namespace, String tag, String text) {

            StatusAlertInfo alertInfo = (StatusAlertInfo) parent.getTagData(
                    XML_TAG__PSDYN__ALERT);   // from local map using fwd ref

            if (alertInfo != null) {

                alertInfo.alertDetails.add(new AlertDetails(namespace, tag, text));

                if (XML_TAG__AD__ALERT_DETAILS_USER_ACTION.equals(tag) && (TextUtils.isEmpty(alertInfo.alertAction)))
                    alertInfo.alertAction = text;
            }
        }
    };

    /**
     * Event names this service subscribes to; notifyEvent does not check which one arrived.
     */
    @Override
    String[] getEventNotifiers() {
        return new String[]{"AlertTableChanged", "JobEvent"};
    }

    /**
     * Calls every registered callback with this service's device, in registration order, whatever
     * the event name.
     */
    @Override
    void notifyEvent(String event) {
        // Here we assume any trapped event is of interest to notification requesters

        for (ListIterator<StatusChangeCallback> it = statusChangeNotifyList.listIterator(); it.hasNext(); ) {
            StatusChangeCallback statusChange = it.next();
            statusChange.notify(deviceContext);
        }
    }

    /**
     * Stores the URI for whichever of the two supported types is named. An unknown name or a null
     * URI returns 57005 instead of 0, and a null URI still overwrites the stored one.
     */
    @Override
    int processResource(String resourceName, String resourceURI, ManifestParser manifest, Bundle results) {
        boolean success = false;
        if (PRODUCT_STATUS_RESOURCE_TYPE_DYN.equals(resourceName)) {
            dynResourceURI = resourceURI;
            success = dynResourceURI != null;

        } else if (PRODUCT_STATUS_RESOURCE_TYPE_CAP.equals(resourceName)) {
            capResourceURI = resourceURI;
            success = capResourceURI != null;
        }
        return (success ? 0 : 57005);
    }

    /**
     * Runs one queued command and always returns a Message: what is the request ID, arg1 the
     * return code, arg2 is 0 and obj the result. Commands with no case fall through to a reply
     * with code 57005.
     */
    @Override
    Message processRequest(int command, Object param, int requestID) {
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "processRequest entry: command: " + command);
        }
        Message response = null;
        int requestReturnCode;

        switch (command) {

            // Fetches and parses the dynamic status document into a new StatusInfo on each call.
            case PRODUCT_STATUS_COMMAND_GET_STATUS_INFO: {
                // Do get here, this is state fetch command, just return the fresh status.
                requestReturnCode = 9;
                // The code 9 set above stays when there is no response or the status is not 200,
                // and statusInfo then stays null; only a 200 reply changes the code.
                StatusInfo statusInfo = null;

                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "processRequest entry: command: PRODUCT_STATUS_COMMAND_GET_STATUS_INFO"
                            + " call httpRequestResponse" + command);
                }

                Device.HttpRequestResponsePair requestResponsePair = deviceContext.doHttpGet(dynResourceURI, null, 0);

                if (requestResponsePair.response != null) {
                    int status = requestResponsePair.response.getStatusLine().getStatusCode();

                    if (mIsDebuggable) {
                        deviceContext.log(Log.VERBOSE, TAG, "processRequest entry: command: PRODUCT_STATUS_COMMAND_GET_STATUS_INFO"
                                + " requestResponsePair ok, status code is: " + status);
                    }

                    switch (status) {
                        case 200: {
                            // do parse here
                            statusInfo = new StatusInfo();
                            // Seeds the status list under the StatusTable key before parsing,
                            // because the Status end callback appends to whatever list is stored
                            // there; the alert list only exists if the document contains an
                            // AlertTable.
                            productStatusInfoHandler.setTagData(XML_TAG__PSDYN__STATUS_TABLE, new ArrayList<Status>());

                            deviceContext.parseXMLResponse(requestResponsePair, productStatusInfoHandler, 0);

                            // Both lists are read back from the handler's map after the parse; 10
                            // is returned only when nothing is found under the StatusTable key,
                            // and a missing alert list alone still gives 0.
                            ArrayList<Object> list = (ArrayList<Object>) productStatusInfoHandler.getTagData(XML_TAG__PSDYN__STATUS_TABLE);

                            statusInfo.statusList = list;

                            list = (ArrayList<Object>) productStatusInfoHandler.getTagData(XML_TAG__PSDYN__ALERT_TABLE);

                            statusInfo.alertList = list;
                            statusInfo.rawXML = requestResponsePair.payload;

                            if (statusInfo.statusList == null) {

                                requestReturnCode = 10; // Should be at least 1 status
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.DEBUG, TAG, "REQUEST_RETURN_CODE__DATA_NOT_FOUND");
                                }

                            } else {

                                requestReturnCode = 0;
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.DEBUG, TAG, " statusList size: " + statusInfo.statusList.size());
                                }
                            }
                            break;
                        }
                        default: {
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, "processRequest entry: command: PRODUCT_STATUS_COMMAND_GET_STATUS_INFO"
                                        + " requestResponsePair ok, status code is not: " + status);
                            }
                            break;
                        }

                    }
                    // Releases the response body for any status code once a response exists.
                    deviceContext.httpConsumeContent();

                } else {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "processRequest entry: command: PRODUCT_STATUS_COMMAND_GET_STATUS_INFO"
                                + " requestResponsePair is null");
                    }

                }

                // cleanupData runs after every GET attempt, failed or not, before the reply is
                // built.
                productStatusInfoHandler.cleanupData();

                // statusInfo is non-null only for a 200 reply.
                response = Message.obtain(null, requestID, requestReturnCode, 0, statusInfo);

                break;
            }
            case PRODUCT_STATUS_COMMAND_ADD_NOTIFY: {
                StatusChangeCallback statusChange = (StatusChangeCallback) param;
                requestReturnCode = 0; // same behavior if already set
                if (!statusChangeNotifyList.contains(statusChange)) {
                    statusChangeNotifyList.add(statusChange);
                }
                response = Message.obtain(null, requestID, requestReturnCode, 0, null);
                break;
            }
            case PRODUCT_STATUS_COMMAND_REMOVE_NOTIFY: {
                StatusChangeCallback statusChange = (StatusChangeCallback) param;
                requestReturnCode = 0; // same behavior if not set
                statusChangeNotifyList.remove(statusChange);
                response = Message.obtain(null, requestID, requestReturnCode, 0, null);
                break;
            }
            case PRODUCT_STATUS_COMMAND_ACK_ALERTS: {
                // Alerts are removed from the caller's list as they are processed, so the list
                // passed in is emptied unless a group fails.
                ArrayList<StatusAlertInfo> alertsToAck = (ArrayList<StatusAlertInfo>) param;

                if (alertsToAck != null) {
                    // service services the request and deletes the alert on behalf the caller
                    ArrayList<StatusAlertInfo> sameAlertTypeList = new ArrayList<>();
                    // The loop continues while alerts remain and every group acknowledged so far
                    // returned success.
                    requestReturnCode = 0;

                    // this iterator approach assumes we'll make one call per resourceType
                    while (!alertsToAck.isEmpty() && requestReturnCode == 0) {
                        // take the first element out
                        StatusAlertInfo alert = alertsToAck.remove(0);
                        // and aggregate the rest of the same resourceType
                        sameAlertTypeList.clear();

                        // An alert with no user action is dropped without any request. A clearable
                        // one gathers every later alert sharing its non-null resourceType, so
                        // three alerts of types A, B and A give one call with both A alerts, then
                        // one call with B.
                        if (isAlertClearable(alert)) {
                            sameAlertTypeList.add(alert);
                            for (ListIterator<StatusAlertInfo> it = alertsToAck.listIterator(); it.hasNext(); ) {
                                StatusAlertInfo iterateAlert = it.next();
                                if ((alert.resourceType != null) && (iterateAlert.resourceType != null)) {
                                    if (alert.resourceType.equals(iterateAlert.resourceType)) {
                                        sameAlertTypeList.add(iterateAlert);
                                        // remove the alert being prepped from loop list and execute
                                        it.remove();
                                    }
                                }
                            }

                            // acknowledgeEvents receives the first alert's resourceType and the
                            // whole group; the group may include later alerts that are not
                            // clearable, since only the first one is checked here.
                            requestReturnCode = deviceContext.acknowledgeEvents(alert.resourceType, sameAlertTypeList);
                            // device results 0..2 count as success, anything else ends the loop
                            switch (requestReturnCode) {
                                case 0:
                                case 1:
                                case 2:
                                    requestReturnCode = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    // A null list returns 10 without contacting the device.
                    requestReturnCode = 10;
                }

                response = Message.obtain(null, requestID, requestReturnCode, 0, null);
                break;
            }

            default:
                break;
        }

        // Covers the default branch and any case that built no reply.
        if (response == null) {
            response = Message.obtain(null, requestID, 57005, 0, null);
        }

        return response;
    }


    /**
     * Writes one ProductStatusDyn document with an AlertTable holding an Alert element for each
     * clearable alert, then PUTs it to the dynamic resource. It returns 10 for null, 0 for an
     * empty list with no request, 0 on HTTP 200 and 9 otherwise. Non-clearable alerts are skipped,
     * yet the PUT is still sent, possibly with an empty AlertTable.
     */
    @Override
    int acknowledgeAlerts(ArrayList<StatusAlertInfo> clearThese) {
        int requestReturnCode = 0;
        if (clearThese == null)
            requestReturnCode = 10;
        else if (clearThese.isEmpty()) {
            // we're done, in the sense of nothing left to do
            requestReturnCode = 0;
        } else {
            // Registers, through the device's namespace handler, the five schema entries used by
            // the tags written below.
            RestXMLWriter writer = new RestXMLWriter(deviceContext.deviceXMLNSHandler,
                    XML_SCHEMA__PSDYN,
                    XML_SCHEMA__DD,
                    XML_SCHEMA__AD,
                    XML_SCHEMA__PSCAT,
                    XML_SCHEMA__LOCID);

            writer.writeStartTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__PRODUCT_STATUS_DYN, null);

            writer.writeStartTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__ALERT_TABLE, null);

            for (ListIterator<StatusAlertInfo> it = clearThese.listIterator(); it.hasNext(); ) {

                StatusAlertInfo alert = it.next();
                if (isAlertClearable(alert)) {

                    writer.writeStartTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__ALERT, null);

                    // compose the request here
                    writer.writeTag(XML_SCHEMA__AD, XML_TAG__AD__PRODUCT_STATUS_ALERT_ID, null, "%s", alert.productStatusAlertID);
                    if (!TextUtils.isEmpty(alert.severity))
                        writer.writeTag(XML_SCHEMA__AD, XML_TAG__AD__SEVERITY, null, "%s", alert.severity);

                    // The user action is written only inside an AlertDetails block, so an alert
                    // parsed without AlertDetails is sent with only its ID and severity.
                    if (alert.alertDetails != null && !alert.alertDetails.isEmpty()) {
                        writer.writeStartTag(XML_SCHEMA__AD, XML_TAG__AD__ALERT_DETAILS, null);

                        for (ListIterator<AlertDetails> it2 = alert.alertDetails.listIterator(); it2.hasNext(); ) {
                            AlertDetails details = it2.next();
                            // skip acknowledge alerts just in case they end up in alertDetails
                            if (XML_TAG__AD__ALERT_DETAILS_USER_ACTION.equals(details.tag))
                                continue;
                            writer.writeTag(details.ns, details.tag, null, "%s", details.data);
                        }
                        // This will have selectedAction if alert contains multiple choices otherwise it will have
                        // the simple alertAction set during parse of original alert
                        writer.writeTag(XML_SCHEMA__AD, XML_TAG__AD__ALERT_DETAILS_USER_ACTION,
                                null, "%s", TextUtils.isEmpty(alert.selectedAction) ? alert.alertAction : alert.selectedAction);

                        writer.writeEndTag(XML_SCHEMA__AD, XML_TAG__AD__ALERT_DETAILS);
                    }

                    writer.writeEndTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__ALERT);
                }
            }

            writer.writeEndTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__ALERT_TABLE);
            writer.writeEndTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__PRODUCT_STATUS_DYN);


            // finally make and process request then relay result
            requestReturnCode = 9;
            // The code 9 stays unless the PUT gets a 200 status; a null response also skips
            // consuming content.
            Device.HttpRequestResponsePair requestResponsePair = deviceContext.doHttpPut(dynResourceURI,
                    null,
                    PRODUCT_STATUS_CONTENT_TYPE,
                    writer.getXMLPayload(), 0);
            if (requestResponsePair.response != null) {
                int status = requestResponsePair.response.getStatusLine().getStatusCode();

                switch (status) {
                    case 200:
                        requestReturnCode = 0;
                }
                deviceContext.httpConsumeContent();
            }
        }
        return requestReturnCode;
    }

    /**
     * Logs both stored URIs when debugging is on.
     */
    @Override
    void debug() {
        if (mIsDebuggable) {
            String temp = String.format(
                    "\tProductStatusDyn URI: %s\n" +
                            "\tProductStatusCap URI: %s",
                    dynResourceURI,
                    capResourceURI
            );
            deviceContext.log(Log.DEBUG, TAG, temp);
        }
    }


    /**
     * Queues a status fetch under the Dyn resource type when initialRequestCheck accepts the
     * arguments; processRequest answers that command with a StatusInfo as the Message object.
     */
    public static void getProductStatus(Device d, int requestID, Device.RequestCallback r) {
        if (initialRequestCheck(d, requestID, r)) {
            d.queueRequest(PRODUCT_STATUS_RESOURCE_TYPE_DYN, PRODUCT_STATUS_COMMAND_GET_STATUS_INFO, null, requestID, r);
        }
    }

    /**
     * Queues registration of s. A null s is answered at once through r with code 3, and with no
     * call at all when r is also null.
     */
    public static void addStatusChangeNotifier(
            Device d,
            int requestID,
            Device.RequestCallback r,
            StatusChangeCallback s) {
        if (initialRequestCheck(d, requestID, r)) {
            if (s != null) {
                d.queueRequest(PRODUCT_STATUS_RESOURCE_TYPE_DYN, PRODUCT_STATUS_COMMAND_ADD_NOTIFY, s, requestID, r);
            } else if (r != null) {
                // report the missing notifier straight back to the caller
                r.requestResult(d, Message.obtain(null, requestID, 3, 0, null));
            }
        }
    }

    /**
     * Same checks as addStatusChangeNotifier, queuing removal instead; removing a callback that is
     * not registered still returns 0.
     */
    public static void removeStatusChangeNotifier(
            Device d,
            int requestID,
            Device.RequestCallback r,
            StatusChangeCallback s) {
        if (initialRequestCheck(d, requestID, r)) {
            if (s != null) {
                d.queueRequest(PRODUCT_STATUS_RESOURCE_TYPE_DYN, PRODUCT_STATUS_COMMAND_REMOVE_NOTIFY, s, requestID, r);
            } else if (r != null) {
                // report the missing notifier straight back to the caller
                r.requestResult(d, Message.obtain(null, requestID, 3, 0, null));
            }
        }
    }

    /**
     * Queues acknowledgement of the given alerts; the list is passed as is, so processRequest
     * later removes entries from it, and a null list comes back with code 10.
     */
    public static void acknowledgeAlerts(Device d, int requestID, Device.RequestCallback r, ArrayList<Object> clearTheseAlerts) {
        if (initialRequestCheck(d, requestID, r)) {
            d.queueRequest(PRODUCT_STATUS_RESOURCE_TYPE_DYN, PRODUCT_STATUS_COMMAND_ACK_ALERTS,
                    clearTheseAlerts, requestID, r);
        }
    }

    /**
     * True only for a StatusAlertInfo whose alertAction is non-empty; null gives false, and any
     * other type gives false through the caught ClassCastException.
     */
    public static boolean isAlertClearable(Object computedAlert) {
        boolean ret = false;

        try {
            StatusAlertInfo alert = StatusAlertInfo.class.cast(computedAlert);
            if (alert != null) {
                ret = !TextUtils.isEmpty(alert.alertAction);
            }
        } catch (ClassCastException ignored) {
        }
        return ret;
    }

    /**
     * Collects the text of every non-empty AlertDetailsUserAction recorded for an alert, in
     * document order; null, non-alerts and alerts without details give an empty list.
     */
    public static ArrayList<String> alertClearableActions(Object computedAlert) {
        ArrayList<String> actionList = new ArrayList<String>();
        try {
            StatusAlertInfo alert = StatusAlertInfo.class.cast(computedAlert);
            if (alert != null && alert.alertDetails != null) {
                for (AlertDetails details : alert.alertDetails) {
                    if (details != null && details.tag != null &&
                            !TextUtils.isEmpty(details.data) &&
                            XML_TAG__AD__ALERT_DETAILS_USER_ACTION.equals(details.tag))
                        actionList.add(details.data);
                }
            }
        } catch (ClassCastException ignored) {
        }
        return actionList;
    }

    /**
     * Stores the chosen action in selectedAction and leaves alertAction untouched;
     * acknowledgeAlerts sends selectedAction whenever it is non-empty. Null or non-alert inputs
     * are ignored.
     */
    public static void setAlertAction(Object computedAlert, String action) {
        try {
            StatusAlertInfo alert = StatusAlertInfo.class.cast(computedAlert);
            if (alert != null) {
                alert.selectedAction = action;
            }
        } catch (ClassCastException ignored) {
        }
    }

    /**
     * Returns the alert ID, or an empty string for null, a non-alert or a missing ID; the severity
     * and priority accessors below follow the same pattern.
     */
    public static String getAlertID(Object computedAlert) {
        String ret = null;
        try {
            StatusAlertInfo alert = StatusAlertInfo.class.cast(computedAlert);
            if (alert != null) {
                ret = alert.productStatusAlertID;
            }
        } catch (ClassCastException ignored) {
        }
        return ret != null ? ret : "";
    }

    public static String getAlertSeverity(Object computedAlert) {
        String ret = null;
        try {
            StatusAlertInfo alert = StatusAlertInfo.class.cast(computedAlert);
            if (alert != null) {
                ret = alert.severity;
            }
        } catch (ClassCastException ignored) {
        }
        return ret != null ? ret : "";
    }


    /**
     * The value is either the device's AlertPriority or the one derived from severity during
     * parsing, so any parsed alert returns a non-empty string here.
     */
    public static String getAlertPriority(Object computedAlert) {
        String ret = null;
        try {
            StatusAlertInfo alert = StatusAlertInfo.class.cast(computedAlert);
            if (alert != null) {
                ret = alert.alertPriority;
            }
        } catch (ClassCastException ignored) {
        }
        return ret != null ? ret : "";
    }

    /**
     * Unlike the other alert accessors this returns null, not an empty string, when there is no id
     * or the input is not an alert.
     */
    public static String getAlertStringId(Object computedAlert) {
        String ret = null;
        try {
            StatusAlertInfo alert = StatusAlertInfo.class.cast(computedAlert);
            if (alert != null) {
                if(mIsDebuggableS)
                    Log.v(TAG,"getAlertStringId "+alert.productStatusAlertID+" "+alert.stringId);
                ret = alert.stringId;
            }
        } catch (ClassCastException ignored) {
        }
        return ret;
    }

    /**
     * Joins the four accessors into one line; a plain cast is used here, so null gives an empty
     * string and a wrong type is caught the same way.
     */
    public static String getAlertInfo(Object computedAlert) {
        String ret = "";
        try {
            StatusAlertInfo alert = (StatusAlertInfo) computedAlert;
            if (alert != null) {
                ret = " AlertID: " + getAlertID(computedAlert) +
                        " Severity: " + getAlertSeverity(computedAlert) +
                        " Priority: " + getAlertPriority(computedAlert) +
                        " StringId: " + getAlertStringId(computedAlert);
            }
        } catch (ClassCastException ignored) {
        }
        return ret;

    }

    /**
     * Returns tag and text pairs for every recorded AlertDetails child except user actions, which
     * alertClearableActions reports separately; empty for null or non-alerts.
     */
    public static ArrayList<Pair<String, String>> getAlertDetails(Object computedAlert) {
        ArrayList<Pair<String, String>> details = new ArrayList<Pair<String, String>>();

        try {
            StatusAlertInfo alert = (StatusAlertInfo) computedAlert;
            if (alert != null && alert.alertDetails != null) {
                for (AlertDetails detail : alert.alertDetails) {
                    if (detail != null && detail.tag != null &&
                            !XML_TAG__AD__ALERT_DETAILS_USER_ACTION.equals(detail.tag))
                        details.add(Pair.create(detail.tag, detail.data));
                }
            }
        } catch (ClassCastException ignored) {
        }
        return details;
    }


    /**
     * Returns the category of a Status, or an empty string for null, a non-Status or a missing
     * category.
     */
    public static String getStatusCategory(Object computedStatus) {
        String ret = null;
        try {
            Status status = Status.class.cast(computedStatus);
            if (status != null) {
                ret = status.statusCategory;
            }
        } catch (ClassCastException ignored) {
        }
        return ret != null ? ret : "";
    }

    /**
     * Returns the Status string id, or null when it is absent or the input is not a Status.
     */
    public static String getStatusStringId(Object computedStatus) {
        String ret = null;
        try {
            Status status = Status.class.cast(computedStatus);
            if (status != null) {
                if(mIsDebuggableS)
                    Log.v(TAG,"getStatusStringId: "+status.statusCategory+" "+status.stringId);
                ret = status.stringId;
            }
        } catch (ClassCastException ignored) {
        }
        return ret;
    }

}
