/*
 * Turns the printer's dynamic consumables resource into a list of field maps. Device calls
 * processResource during discovery to give it the resource URI. getConsumablesInfo later queues a
 * request, which Device runs through processRequest on its request thread. That GET is parsed by
 * two callbacks that share the RestXMLTagHandler's tag data: the reply list under the resource
 * type, and the entry being built under ConsumableInfo. Callers only see the list as List<Object>
 * and read entries through the static accessors.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the consumables configuration: one entry per ConsumableInfo element, read through the
 * static accessors, which take any object and give null (or -1) when it is not an entry.
 */
public final class ConsumablesConfig extends LEDMBase {

    /**
     * Both the resource type this handler claims in the discovery tree and the tag-data key that
     * holds the list of the current reply.
     */
    public static final String CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN = "ledm:hpLedmConsumableConfigDyn";

    private static final int CONSUMABLES_CONFIG_COMMAND_GET_INFO = 0;

    /**
     * Used with isTagInStack to tell whether the current element lies inside ConsumableLifeState.
     */
    private static final String XML_SCHEMA__CCDYN = "ccdyn,http://www.hp.com/schemas/imaging/con/ledm/consumableconfigdyn/*,";
    private static final String XML_TAG__CCDYN__CONSUMABLE_INFO = "ConsumableInfo";
    private static final String XML_TAG__CCDYN__CONSUMABLE_LIFE_STATE = "ConsumableLifeState";
    private static final String XML_TAG__DD__CONSUMABLE_TYPE = "ConsumableTypeEnum";
    private static final String XML_TAG__DD__CONSUMABLE_ID = "ConsumableUniqueID";
    private static final String XML_TAG__DD__PERCENT_REMAINING = "ConsumablePercentageLevelRemaining";
    private static final String XML_TAG__DD__LABEL_CODE = "ConsumableLabelCode";
    private static final String XML_TAG__DD__PRODUCT_NUMBER = "ProductNumber";
    private static final String XML_TAG__DD__SELECTIBILITY_NUMBER = "ConsumableSelectibilityNumber";
    private static final String XML_TAG__DD__MEASURED_QUANTITY_STATE = "MeasuredQuantityState";
    private static final String XML_TAG__DD__CONSUMABLE_STATE = "ConsumableState";

    /**
     * Empty until processResource accepts a URI; Device routes requests here only after that has
     * happened.
     */
    private String dynResourceURI = "";
    private RestXMLTagHandler consumablesHandler;

    /** The entries of one reply, with the printer's document. */
    private static final class ConsumableList extends ArrayList<Object> {
        /**
         * Holds the whole reply body; it stays valid after the HTTP content is released, because
         * payload is a separate String.
         */
        String rawXML = null;
    }

    /** Field texts by local name; those inside ConsumableLifeState are prefixed with it. */
    private static final class Consumable {
        /**
         * A field met twice in one entry keeps the last text.
         */
        final HashMap<String, String> fields = new HashMap<String, String>();
    }

    /**
     * Each ConsumableInfo start replaces the entry being built with a fresh one.
     */
    private RestXMLTagHandler.XMLStartTagHandler _consumable__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri, String localName, Attributes attributes) {
            handler.setTagData(XML_TAG__CCDYN__CONSUMABLE_INFO, new Consumable());
        }
    };

    /**
     * Registered both for ConsumableInfo and, per request, as the generic end handler, so it sees
     * every closing tag of the document.
     */
    private RestXMLTagHandler.XMLEndTagHandler _consumable__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri, String localName, String data) {
            Consumable consumable = (Consumable) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
            // End tags outside any ConsumableInfo element, and those after an entry was stored,
            // are ignored.
            if (consumable == null) {
                return;
            }
            // Closing ConsumableInfo stores the finished entry and clears the slot, so the next
            // entry starts empty.
            if (XML_TAG__CCDYN__CONSUMABLE_INFO.equals(localName)) {
                ((ConsumableList) handler.getTagData(CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN)).add(consumable);
                handler.setTagData(XML_TAG__CCDYN__CONSUMABLE_INFO, null);
            } else if (!data.isEmpty()) {
                // Example: ConsumableState inside ConsumableLifeState is stored as
                // "ConsumableLifeState/ConsumableState", so it does not clash with a
                // ConsumableState directly under ConsumableInfo; empty texts are never stored.
                boolean lifeState = stack.isTagInStack(XML_SCHEMA__CCDYN, XML_TAG__CCDYN__CONSUMABLE_LIFE_STATE);
                consumable.fields.put(lifeState ? XML_TAG__CCDYN__CONSUMABLE_LIFE_STATE + "/" + localName : localName, data);
            }
        }
    };

    /**
     * Package-private no-argument constructor; Device creates handlers through it by reflection.
     */
    ConsumablesConfig() {
    }

    @Override
    String[] getSupportedResources() {
        return new String[] { CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN };
    }

    @Override
    int init(Device device) {
        int ret = super.init(device);
        if (ret == 0) {
            consumablesHandler = new RestXMLTagHandler();
            // The ConsumableInfo callbacks are set once here, and the generic end handler is set
            // again on each request.
            consumablesHandler.setXMLHandler(XML_TAG__CCDYN__CONSUMABLE_INFO, _consumable__start, _consumable__end);
        }
        return ret;
    }

    @Override
    int processResource(String resourceType, String uri, ManifestParser parser, Bundle savedState) {
        // A null URI is refused, so the handler is only registered when it has a URI to read.
        if (CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN.equals(resourceType) && uri != null) {
            dynResourceURI = uri;
            return 0;
        }
        // Any other type or a missing URI returns a non-zero code, so Device does not register
        // this handler for it.
        return 57005;
    }

    /** arg1: 0 with the List of entries, 9 on a failed read, 12 on an exception. */
    @Override
    Message processRequest(int command, Object params, int requestID) {
        if (command != CONSUMABLES_CONFIG_COMMAND_GET_INFO) {
            // An unknown command is answered with 57005 in arg1 and no object.
            return Message.obtain(null, requestID, 57005, 0, null);
        }
        Device.HttpRequestResponsePair pair = deviceContext.doHttpGet(dynResourceURI, null, 0);
        if (pair.response == null) {
            // No response means the GET failed, and the exception goes out as the object.
            return Message.obtain(null, requestID, 12, 0, Device.getException(pair));
        }
        int httpStatus = pair.response.getStatusLine().getStatusCode();
        ConsumableList list = null;
        // Only status 200 is parsed; any other status leaves list null, so the reply gets code 9
        // with the status in arg2.
        if (httpStatus == HttpStatus.SC_OK) {
            list = new ConsumableList();
            list.rawXML = pair.payload;
            // The list has to be in tag data before parsing, because the end handler adds finished
            // entries to it there.
            consumablesHandler.setTagData(CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN, list);
            consumablesHandler.setGenericXMLHandler(null, _consumable__end);
            deviceContext.parseXMLResponse(pair, consumablesHandler, 0);
            // Called after every parse, before the shared handler is used for the next request.
            consumablesHandler.cleanupData();
        }
        // The response is released after parsing; the list keeps its own copy of the body.
        deviceContext.httpConsumeContent();
        return Message.obtain(null, requestID, list != null ? 0 : 9, httpStatus, list);
    }

    public static void getConsumablesInfo(Device device, int requestID, Device.RequestCallback callback) {
        // The request is queued only when initialRequestCheck passes for this device, ID and
        // callback.
        if (initialRequestCheck(device, requestID, callback)) {
            device.queueRequest(CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN, CONSUMABLES_CONFIG_COMMAND_GET_INFO, null, requestID, callback);
        }
    }

    private static String field(Object consumable, String name) {
        // Anything that is not an entry from this class, including null, gives null for every
        // field.
        return (consumable instanceof Consumable) ? ((Consumable) consumable).fields.get(name) : null;
    }

    public static boolean isInkOrToner(Object consumable) {
        String type = field(consumable, XML_TAG__DD__CONSUMABLE_TYPE);
        // Case-sensitive substring match on the lowered type: "tonerCartridge" and "INK" both
        // count, while a missing type does not.
        return type != null && (type.toLowerCase().contains("ink") || type.toLowerCase().contains("toner"));
    }

    public static String getConsumableID(Object consumable) {
        return field(consumable, XML_TAG__DD__CONSUMABLE_ID);
    }

    /** The printer's consumables document of a reply's list, or null. */
    public static String getRawXML(List<Object> consumables) {
        // Only lists made by this class carry a body; any other list, or null, gives null.
        return (consumables instanceof ConsumableList) ? ((ConsumableList) consumables).rawXML : null;
    }

    /** @return the percent left, or -1 when unknown. */
    public static int getPercentRemaining(Object consumable) {
        try {
            // A missing field also ends here, because parseInt(null) throws NumberFormatException:
            // "45" gives 45, while "45%" or no field gives -1.
            return Integer.parseInt(field(consumable, XML_TAG__DD__PERCENT_REMAINING));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String getConsumableLabelCode(Object consumable) {
        return field(consumable, XML_TAG__DD__LABEL_CODE);
    }

    public static String getProductNumber(Object consumable) {
        return field(consumable, XML_TAG__DD__PRODUCT_NUMBER);
    }

    public static String getSelectibilityNumber(Object consumable) {
        return field(consumable, XML_TAG__DD__SELECTIBILITY_NUMBER);
    }

    public static String getLifeStateMeasuredQuantityState(Object consumable) {
        // Reads the key with the ConsumableLifeState prefix, so it matches only a
        // MeasuredQuantityState nested inside ConsumableLifeState.
        return field(consumable, XML_TAG__CCDYN__CONSUMABLE_LIFE_STATE + "/" + XML_TAG__DD__MEASURED_QUANTITY_STATE);
    }

    public static String getLifeStateStatus(Object consumable) {
        return field(consumable, XML_TAG__CCDYN__CONSUMABLE_LIFE_STATE + "/" + XML_TAG__DD__CONSUMABLE_STATE);
    }
}
