/*
 * Parses the shop-for-supplies resource into a tree of plain holders and hands it out through
 * static accessors that take Object. processResource records the resource URI, and init registers
 * one start handler and one end handler on a RestXMLTagHandler that every request reuses.
 * processRequest fetches the URI and parses it; during the parse the handlers pass the open
 * Device, the open Supply and the last attributes list to one another as tag data keyed by tag
 * name. The result travels as the obj of the returned Message, and callers walk it with
 * getNumDevices, getDevice, getSupplies and the field getters.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the shop-for-supplies resource: its Devices, each with a model ID and Supplies. The
 * static accessors take any object and give null (or -1) when it is not of the kind they read.
 */
public final class ShopForSupplies extends LEDMBase {

    public static final String SHOP_FOR_SUPPLIES_RESOURCE_TYPE_DYN = "ledm:hpLedmShopForSuppliesDyn";

    private static final int SHOP_FOR_SUPPLIES_COMMAND_GET_DATA = 0;

    private static final String XML_TAG__SFS__DEVICE = "Device";
    private static final String XML_TAG__SFS__SUPPLY = "Supply";
    private static final String XML_TAG__SFS__DEVICE_MODEL_ID = "GloballyUniqueDeviceModelID";
    private static final String XML_TAG__SFS__SUPPLY_MODEL_ID = "GloballyUniqueSupplyModelID";
    private static final String XML_TAG__SFS__SUPPLY_ID = "GloballyUniqueSupplyID";
    private static final String XML_TAG__DD__LEVEL = "Level";
    private static final String XML_TAG__DD__MEASURED_QUANTITY_STATE = "MeasuredQuantityState";
    private static final String XML_TAG__DD__CONSUMABLE_STATE = "ConsumableState";
    /**
     * Tag-data key under which the start handler leaves a model ID's attributes, for the end
     * handler to pair with that element's text.
     */
    private static final String STORAGE__ATTRIBUTES = "Store_ATTRIBUTES";

    private String dynResourceURI = "";
    /**
     * Built once in init and reused for every request; per request only the result holder under
     * the resource-type key is replaced.
     */
    private RestXMLTagHandler suppliesHandler;

    private static final class SuppliesData {
        final ArrayList<SuppliesDevice> devices = new ArrayList<SuppliesDevice>();
    }

    private static final class SuppliesDevice {
        RestXMLElementAttributeDataPair modelID = null;
        /**
         * Holds Supply objects; getSupplies returns this list itself, so changing that list
         * changes the parsed data.
         */
        final ArrayList<Object> supplies = new ArrayList<Object>();
    }

    /** Field texts by local name, and the model ID with its attributes. */
    private static final class Supply {
        RestXMLElementAttributeDataPair modelID = null;
        /**
         * A repeated element name keeps only its last non-empty text, since put replaces the
         * earlier value.
         */
        final HashMap<String, String> fields = new HashMap<String, String>();
    }

    /**
     * Runs only for the four tags registered in init, because the generic start handler is null;
     * the last branch therefore serves the two model ID tags and saves their attributes until
     * their end tag.
     */
    private RestXMLTagHandler.XMLStartTagHandler _sfs__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri, String localName, Attributes attributes) {
            if (XML_TAG__SFS__DEVICE.equals(localName)) {
                handler.setTagData(XML_TAG__SFS__DEVICE, new SuppliesDevice());
            } else if (XML_TAG__SFS__SUPPLY.equals(localName)) {
                handler.setTagData(XML_TAG__SFS__SUPPLY, new Supply());
            } else {
                ArrayList<RestXMLElementAttribute> list = new ArrayList<RestXMLElementAttribute>();
                for (int i = 0; i < attributes.getLength(); i++) {
                    list.add(new RestXMLElementAttribute(attributes.getLocalName(i), attributes.getValue(i)));
                }
                handler.setTagData(STORAGE__ATTRIBUTES, list);
            }
        }
    };

    /**
     * Reads the open Device and Supply before branching, so each branch sees the holders the start
     * handler made. A Supply is attached only while a Device is open, and each holder is cleared
     * once attached, so a later end tag cannot add it a second time.
     */
    private RestXMLTagHandler.XMLEndTagHandler _sfs__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri, String localName, String data) {
            SuppliesDevice device = (SuppliesDevice) handler.getTagData(XML_TAG__SFS__DEVICE);
            Supply supply = (Supply) handler.getTagData(XML_TAG__SFS__SUPPLY);
            if (XML_TAG__SFS__DEVICE.equals(localName) && device != null) {
                ((SuppliesData) handler.getTagData(SHOP_FOR_SUPPLIES_RESOURCE_TYPE_DYN)).devices.add(device);
                handler.setTagData(XML_TAG__SFS__DEVICE, null);
            } else if (XML_TAG__SFS__SUPPLY.equals(localName) && device != null && supply != null) {
                device.supplies.add(supply);
                handler.setTagData(XML_TAG__SFS__SUPPLY, null);
            } else if (XML_TAG__SFS__DEVICE_MODEL_ID.equals(localName) && device != null) {
                device.modelID = new RestXMLElementAttributeDataPair(
                        (ArrayList<RestXMLElementAttribute>) handler.getTagData(STORAGE__ATTRIBUTES), data);
            } else if (XML_TAG__SFS__SUPPLY_MODEL_ID.equals(localName) && supply != null) {
                supply.modelID = new RestXMLElementAttributeDataPair(
                        (ArrayList<RestXMLElementAttribute>) handler.getTagData(STORAGE__ATTRIBUTES), data);
            } else if (supply != null && !data.isEmpty()) {
                // Catch-all for every other element inside a supply, such as Level or
                // ConsumableState, which reach this handler as the generic end handler; empty
                // texts are skipped, so an element that is present but empty reads back as null.
                supply.fields.put(localName, data);
            }
        }
    };

    ShopForSupplies() {
    }

    @Override
    String[] getSupportedResources() {
        return new String[] { SHOP_FOR_SUPPLIES_RESOURCE_TYPE_DYN };
    }

    @Override
    int init(Device device) {
        // Handlers are registered only when the base init returns 0; any other code is passed back
        // unchanged.
        int ret = super.init(device);
        if (ret == 0) {
            suppliesHandler = new RestXMLTagHandler();
            for (String tag : new String[] { XML_TAG__SFS__DEVICE, XML_TAG__SFS__SUPPLY, XML_TAG__SFS__DEVICE_MODEL_ID, XML_TAG__SFS__SUPPLY_MODEL_ID }) {
                suppliesHandler.setXMLHandler(tag, _sfs__start, _sfs__end);
            }
        }
        return ret;
    }

    @Override
    int processResource(String resourceType, String uri, ManifestParser parser, Bundle savedState) {
        if (SHOP_FOR_SUPPLIES_RESOURCE_TYPE_DYN.equals(resourceType) && uri != null) {
            dynResourceURI = uri;
            return 0;
        }
        // Any other resource type, or a null URI, is refused with 57005, and the recorded URI is
        // left as it was.
        return 57005;
    }

    /** arg1: 0 with the data, 9 on a failed read, 12 on an exception. */
    @Override
    Message processRequest(int command, Object params, int requestID) {
        if (command != SHOP_FOR_SUPPLIES_COMMAND_GET_DATA) {
            return Message.obtain(null, requestID, 57005, 0, null);
        }
        // Blocking GET of the URI recorded by processResource; a null response means the request
        // itself failed, and the exception from Device.getException goes in obj with arg1 12.
        Device.HttpRequestResponsePair pair = deviceContext.doHttpGet(dynResourceURI, null, 0);
        if (pair.response == null) {
            return Message.obtain(null, requestID, 12, 0, Device.getException(pair));
        }
        int httpStatus = pair.response.getStatusLine().getStatusCode();
        SuppliesData data = null;
        if (httpStatus == HttpStatus.SC_OK) {
            data = new SuppliesData();
            // A new holder goes in under the resource-type key before parsing, because the end
            // handler appends each finished Device to whatever object is stored there.
            suppliesHandler.setTagData(SHOP_FOR_SUPPLIES_RESOURCE_TYPE_DYN, data);
            suppliesHandler.setGenericXMLHandler(null, _sfs__end);
            deviceContext.parseXMLResponse(pair, suppliesHandler, 0);
            suppliesHandler.cleanupData();
        }
        // Content is consumed after a parsed 200 and after any other status alike; a 404 gives
        // arg1 9, arg2 404 and a null obj.
        deviceContext.httpConsumeContent();
        return Message.obtain(null, requestID, data != null ? 0 : 9, httpStatus, data);
    }

    public static void getSuppliesData(Device device, int requestID, Device.RequestCallback callback) {
        if (initialRequestCheck(device, requestID, callback)) {
            device.queueRequest(SHOP_FOR_SUPPLIES_RESOURCE_TYPE_DYN, SHOP_FOR_SUPPLIES_COMMAND_GET_DATA, null, requestID, callback);
        }
    }

    public static int getNumDevices(Object data) {
        return (data instanceof SuppliesData) ? ((SuppliesData) data).devices.size() : 0;
    }

    public static Object getDevice(Object data, int index) {
        // getNumDevices also checks the type, so a foreign object counts as 0 devices and every
        // index gives null; with 2 devices, index 2 or -1 also gives null.
        return (index >= 0 && index < getNumDevices(data)) ? ((SuppliesData) data).devices.get(index) : null;
    }

    public static ArrayList<Object> getSupplies(Object device) {
        return (device instanceof SuppliesDevice) ? ((SuppliesDevice) device).supplies : null;
    }

    public static RestXMLElementAttributeDataPair getGloballyUniqueDeviceModelID(Object device) {
        return (device instanceof SuppliesDevice) ? ((SuppliesDevice) device).modelID : null;
    }

    public static RestXMLElementAttributeDataPair getGloballyUniqueSupplyModelID(Object supply) {
        return (supply instanceof Supply) ? ((Supply) supply).modelID : null;
    }

    private static String field(Object supply, String name) {
        return (supply instanceof Supply) ? ((Supply) supply).fields.get(name) : null;
    }

    public static String getUniqueSupplyID(Object supply) {
        return field(supply, XML_TAG__SFS__SUPPLY_ID);
    }

    /** @return the level in percent, or -1 when unknown. */
    public static int getSupplyLevel(Object supply) {
        try {
            // A missing Level, or an argument that is not a Supply, passes null to parseInt, which
            // throws NumberFormatException just as any non-integer text does; so "80" gives 80,
            // while "80.5" or no Level gives -1.
            return Integer.parseInt(field(supply, XML_TAG__DD__LEVEL));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String getSupplyMeasuredQuantityState(Object supply) {
        return field(supply, XML_TAG__DD__MEASURED_QUANTITY_STATE);
    }

    public static String getSupplyConsumableState(Object supply) {
        return field(supply, XML_TAG__DD__CONSUMABLE_STATE);
    }
}
