/*
 * Talks to a device's LEDM product-configuration resources over HTTP. It reads device identity,
 * firmware, language, country and timestamp from the dynamic resource, reads the supported
 * languages and countries from the capabilities resource, and writes country, language or
 * timestamp back with a PUT. processResource records the two resource URIs. init builds two XML
 * tag handlers that collect parsed values during each GET. The static entry points queue commands
 * on the Device, and processRequest later runs each one and packs the outcome into an
 * android.os.Message whose what is the request ID, arg1 the status and arg2 the HTTP code.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpStatus;

import java.util.ArrayList;

/**
 * One instance serves one Device. The URI fields and tag handlers are set up by processResource
 * and init before processRequest can use them.
 */
public final class ProductConfig extends LEDMBase {

	private static final String TAG = "ProductConfig";

    // Resource Names
    public static final String PRODUCT_CONFIG_RESOURCE_TYPE_CAP= "ledm:hpLedmProductConfigCap";
    /**
     * Also used as the queue key for the get-info and set commands, so both run against the
     * dynamic resource.
     */
    public static final String PRODUCT_CONFIG_RESOURCE_TYPE_DYN= "ledm:hpLedmProductConfigDyn";

    // commands
    private static final int PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO = 0;
    private static final int PRODUCT_CONFIG_COMMAND_GET_PRODUCT_CAP_INFO = 1;
    /**
     * These command codes travel through Device.queueRequest and come back into processRequest's
     * switch.
     */
    private static final int PRODUCT_CONFIG_COMMAND_SET = 2;
    
    // items that can be set
    public static final String SET_LANGUAGE = "Language";
    public static final String SET_COUNTRY = "Country";
    /**
     * Exactly these three names are accepted by the set command; processRequest rejects any other
     * name with status 2.
     */
    public static final String SET_TIMESTAMP = "TimeStamp";
    
    /**
     * Content type sent with the PUT body built by makePayload.
     */
    public static final String IOMGMT_CONTENT_TYPE  = "text/xml";

    /**
     * Stays empty until processResource stores the manifest URI, and is the target of both the GET
     * and the PUT for the dynamic resource.
     */
    private String dynResourceURI = "";
    private String capResourceURI = "";
    
    /**
     * Copied from the last successful dynamic GET; makePayload only reads these to log a debug
     * error when one is still null.
     */
    private String mPreferredLanguage = null;
    private String mDeviceLanguage = null;
    private String mCountry = null;
     
    // XML constants
    private static final String XML_TAG__DD__MAKE_AND_MODEL = "MakeAndModel";
    private static final String XML_TAG__DD__MAKE_AND_MODEL_BASE = "MakeAndModelBase";
    private static final String XML_TAG__DD__UUID = "UUID";
    private static final String XML_TAG__DD__SERIAL_NUMBER = "SerialNumber";
    private static final String XML_TAG__DD__PRODUCT_NUMBER = "ProductNumber";
    private static final String XML_TAG__DD__SERVICE_ID = "ServiceID";
    private static final String XML_TAG__DD__REVISION = "Revision";
    private static final String XML_TAG__DD__DATE = "Date";
    private static final String XML_TAG__DD__TIMESTAMP = "TimeStamp";
    private static final String XML_TAG__DD__LANGUAGE = "Language";
    private static final String XML_TAG__DD__VERSION = "Version";
    private static final String XML_TAG__DD__DEVICE_LANGUAGE = "DeviceLanguage";
    private static final String XML_TAG__DD__AVAILABLE_LANGUAGES = "AvailableLanguages";
    
    private static final String XML_TAG__DD__PREFERRED_LANGUAGE = "PreferredLanguage";
    
    private static final String XML_TAG__PRODUCTCONFIGDYN__PRODUCTLANGUAGE = "ProductLanguage";
    private static final String XML_TAG__PRODUCTCONFIGDYN__DEVICELANGUAGE = "DeviceLanguage";
    private static final String XML_TAG__PRODUCTCONFIGDYN__PREFERREDLANGUAGE = "PreferredLanguage";
    private static final String XML_TAG__PRODUCTCONFIGDYN__COUNTRYREGION = "CountryAndRegionName";

    /**
     * The trailing asterisk and the missing version in the second entry are passed as they stand
     * to RestXMLWriter, which maps the prefixes to namespaces.
     */
    private static final String XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN = "prdcfgdyn,http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/*,2007";
    private static final String XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2 =  "prdcfgdyn2,http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/*,";
    private static final String XML_SCHEMA_DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";
    private static final String XML_TAG__PRODUCTCONFIGDYN__PRODUCTINFO = "ProductInformation";
    private static final String XML_TAG__PRODUCTCONFIGDYN__PRODUCTSETTINGS = "ProductSettings";
    private static final String XML_TAG__PRODUCTCONFIGDYN__PRODUCTCONFIGDYN = "ProductConfigDyn";

    
    private static final String XML_TAG__PRDCFGCAP__COUNTRY_SUPPORT = "CountryAndRegionNameSupport";
    private static final String XML_TAG__PRDCFGCAP__LANGUAGE_SUPPORT = "LanguageSupport";
    
    private static final String XML_TAG__PRDCFGCAP__COUNTRY_NAME = "CountryAndRegionName";
    /**
     * Aliases keep the cap handler's tag names identical to the dynamic ones, so
     * "CountryAndRegionName" and "Language" are the keys in both handlers.
     */
    private static final String XML_TAG__PRDCFGCAP__COUNTRY = XML_TAG__PRDCFGCAP__COUNTRY_NAME;
    private static final String XML_TAG__PRDCFGCAP__LANGUAGE = XML_TAG__DD__LANGUAGE;

    // dynamic parser
    private RestXMLTagHandler productConfigInfoDynHandler;
    /**
     * Runs at the end of every tag registered on the dynamic handler. Each Language element is
     * appended to the list that processRequest placed under the AvailableLanguages key; other tags
     * store their text under their own local name.
     */
    private RestXMLTagHandler.XMLEndTagHandler _productConfigDyn_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri, String localName, String data) {
            // check for language
            if (XML_TAG__DD__LANGUAGE.equals(localName)) {
                ArrayList<String> languages = (ArrayList<String>) handler.getTagData(XML_TAG__DD__AVAILABLE_LANGUAGES);
                if (languages != null && !TextUtils.isEmpty(data)) {
                    languages.add(data);
                }
            } else if ((XML_TAG__DD__REVISION.equals(localName)) || (XML_TAG__DD__DATE.equals(localName))) {
                // Revision and Date also appear outside the firmware block, so they are kept only
                // when both ProductInformation and Version are on the tag stack. Here empty text
                // is stored as well, unlike the branch below.
                if (stack.isTagInStack(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN, XML_TAG__PRODUCTCONFIGDYN__PRODUCTINFO)
                        && stack.isTagInStack(XML_SCHEMA_DD, XML_TAG__DD__VERSION)) {
                    handler.setTagData(localName, data);

                }
           } else if (!TextUtils.isEmpty(data)) {
                // Empty text is skipped, so a blank element does not overwrite a value stored
                // earlier in the same parse.
                handler.setTagData(localName, data);
            }

        }
    };

    // cap parser
    private RestXMLTagHandler productConfigInfoCapHandler;
    /**
     * Runs at the end of Language and CountryAndRegionName in a capabilities document, appending
     * each non-empty value to the matching list that processRequest put in the handler beforehand.
     */
    private RestXMLTagHandler.XMLEndTagHandler _productConfigCap_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri, String localName, String data) {
            // check for language
            if (XML_TAG__PRDCFGCAP__LANGUAGE.equals(localName)) {
                ArrayList<String> languages = (ArrayList<String>) handler
                        .getTagData(XML_TAG__PRDCFGCAP__LANGUAGE_SUPPORT);
                if (languages != null && !TextUtils.isEmpty(data)) {
                    languages.add(data);
                }
            } else if (XML_TAG__PRDCFGCAP__COUNTRY.equals(localName)) {
                // If no list was put under the CountryAndRegionNameSupport key, the value is
                // dropped rather than stored.
                ArrayList<String> countries = (ArrayList<String>) handler
                        .getTagData(XML_TAG__PRDCFGCAP__COUNTRY_SUPPORT);
                if (countries != null && !TextUtils.isEmpty(data)) {
                    countries.add(data);
                }
            } else if (!TextUtils.isEmpty(data)) {
                handler.setTagData(localName, data);

            }

        }
    };
 
    /**
     * Package-private, so instances come from code in this package, which then calls init and
     * processResource.
     */
    ProductConfig() {

    }

    @Override
    String[] getSupportedResources() {
        // Both resources are listed so the manifest can hand either URI to processResource.
        return (new String[] {
                PRODUCT_CONFIG_RESOURCE_TYPE_DYN, PRODUCT_CONFIG_RESOURCE_TYPE_CAP
                });
    }

    @Override
    int init(Device device) {
        // Handlers are created only when the base init returns 0. processRequest uses them without
        // a null check, so it relies on init having succeeded.
        int ret = super.init(device);
        if (ret == 0) {
        	// Only the registered local names trigger the end handler, so any element not listed
        	// here is ignored by the parse.
        	productConfigInfoDynHandler = new RestXMLTagHandler();
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__MAKE_AND_MODEL, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__MAKE_AND_MODEL_BASE, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__UUID, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__SERIAL_NUMBER, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__PRODUCT_NUMBER, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__SERVICE_ID, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__REVISION, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__DATE, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__PRODUCTCONFIGDYN__DEVICELANGUAGE, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__PRODUCTCONFIGDYN__PREFERREDLANGUAGE, null, _productConfigDyn_subfield__end);

            // Language entries are collected into a list by the end handler, not stored as single
            // values.
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__LANGUAGE, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__PRODUCTCONFIGDYN__COUNTRYREGION, null, _productConfigDyn_subfield__end);

            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__TIMESTAMP, null, _productConfigDyn_subfield__end);

            // The cap handler needs only its two list tags, since it builds no scalar fields.
            productConfigInfoCapHandler = new RestXMLTagHandler();
            productConfigInfoCapHandler.setXMLHandler(XML_TAG__PRDCFGCAP__COUNTRY, null, _productConfigCap_subfield__end);
            productConfigInfoCapHandler.setXMLHandler(XML_TAG__PRDCFGCAP__LANGUAGE, null, _productConfigCap_subfield__end);
        }
        return ret;
    }

    @Override
    int processResource(String resourceName, String uri, ManifestParser parser, Bundle resultBundle) {

        int ret = 0;
        boolean validURI = false;
        // A resource name other than these two leaves validURI false, so it also yields 57005.
        if (PRODUCT_CONFIG_RESOURCE_TYPE_DYN.equals(resourceName)) {
            dynResourceURI = uri;
            if (dynResourceURI != null) {
                validURI = true;
            } else {
                validURI = false;
            }
        } else if (PRODUCT_CONFIG_RESOURCE_TYPE_CAP.equals(resourceName)) {
            capResourceURI = uri;
            if (capResourceURI != null) {
                validURI = true;
            } else {
                validURI = false;
            }
        }

        // For example, a null URI for the dynamic resource returns 57005 and leaves dynResourceURI
        // null.
        if (!validURI) {
            ret = 57005;
        }
        return ret;
    }
    
    private String makePayload(String set, String value) {
    	 // The writer is given all three schemas so every prefix used below can be resolved
    	 // through the device's namespace handler.
    	 RestXMLWriter xmlTree = new RestXMLWriter(deviceContext.deviceXMLNSHandler,XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2,XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN,XML_SCHEMA_DD);
    	
    	 // The body is always ProductConfigDyn wrapping ProductSettings, and the chosen setting
    	 // goes inside it.
    	 xmlTree.writeStartTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2, XML_TAG__PRODUCTCONFIGDYN__PRODUCTCONFIGDYN, null);
    	 xmlTree.writeStartTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2, XML_TAG__PRODUCTCONFIGDYN__PRODUCTSETTINGS, null);
    	 
    	 // check if the set is country
    	 if (set.equals(SET_COUNTRY)) {
    		 // mCountry only affects this debug log; the value written is always the value
    		 // argument.
    		 if (mCountry == null && mIsDebuggable) { 
    			 Log.e(TAG, "makePayload : mCountry is NULL");
    	     }
    	     xmlTree.writeTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN, XML_TAG__PRODUCTCONFIGDYN__COUNTRYREGION, null,"%s",value);
    		 
    	 } else if (set.equals(SET_LANGUAGE)) {
    		 // A language change writes one ProductLanguage block holding both DeviceLanguage and
    		 // PreferredLanguage.
    		 xmlTree.writeStartTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN, XML_TAG__PRODUCTCONFIGDYN__PRODUCTLANGUAGE, null);
    		 if ((mDeviceLanguage == null) && mIsDebuggable) {
    			 Log.e(TAG, "makePayload : mDeviceLanguage is NULL");
    		 }
    		 // Both language elements get the same value, so setting "fr" sets device and
    		 // preferred language to "fr".
    		 xmlTree.writeTag(XML_SCHEMA_DD, XML_TAG__PRODUCTCONFIGDYN__DEVICELANGUAGE, null,"%s",value);
    		 
    		 if ((mPreferredLanguage == null) && mIsDebuggable) {
    			 Log.e(TAG, "makePayload : mDeviceLanguage is NULL");
    		 }
    		 xmlTree.writeTag(XML_SCHEMA_DD, XML_TAG__PRODUCTCONFIGDYN__PREFERREDLANGUAGE, null,"%s",value);
    			 
    		 xmlTree.writeEndTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN, XML_TAG__PRODUCTCONFIGDYN__PRODUCTLANGUAGE);
    		 
    	 } else if (set.equals(SET_TIMESTAMP)) {
    		 // A name that matches none of the three branches produces an empty ProductSettings
    		 // element, but processRequest filters such names out before calling this.
    		 xmlTree.writeTag(XML_SCHEMA_DD, XML_TAG__DD__TIMESTAMP, null,"%s",value);
    	 
    	 }

    	 xmlTree.writeEndTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2, XML_TAG__PRODUCTCONFIGDYN__PRODUCTSETTINGS);
    	 xmlTree.writeEndTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2, XML_TAG__PRODUCTCONFIGDYN__PRODUCTCONFIGDYN);
    	 
    	 // The end tags must close in reverse order of the start tags above before the payload is
    	 // taken.
    	 String payload = xmlTree.getXMLPayload();
    	 
    	 if (mIsDebuggable) {
    		 Log.d(TAG, "makePayload " + set + " " + value);
    	 }
    	 if (mIsDebuggable) {
    		Log.d(TAG, payload);
    	 	}
    	 return payload;
    }

    /**
     * Filled only in processRequest after a 200 response; an inner class with a private
     * constructor, so only this class creates it.
     */
    public final class ProductInfo {
        public String makeAndModel = null;
        public String makeAndModelBase = null;
        public String uuid = null;
        public String serialNumber = null;
        public String productNumber = null;
        public String serviceID = null;
        public String firmwareRevision = null;
        public String firmwareDate = null;
        public String deviceLanguage = null;
        public String preferredLanguage = null;
        /**
         * Set to a new list before parsing and shared with the dynamic handler, which appends to
         * it. toString depends on it being non-null.
         */
        private ArrayList<String> availableLanguages = null;
        public String countryName = null;
        public String timeStamp = null;
        /**
         * The whole response body, kept alongside the parsed fields.
         */
        public String rawXML = null;

        private ProductInfo() {

        }

        /**
         * Fields the response lacked print as "null".
         */
        @Override
        public String toString() {
            return "Product Info: " + "MakeAndModel: " + makeAndModel + " MakeAndModelBase: " + makeAndModelBase
                    + " serial number: " + serialNumber + "\n uuid: " + uuid + " product #: " + productNumber
                    + " serviceID: " + serviceID + " firmwareRevision: " + firmwareRevision + " firmware date: "
                    + firmwareDate + " timeStamp: " + timeStamp + "\n device lanugage: " + deviceLanguage
                    + " preferred language: " + preferredLanguage + "\n available language: " + availableLanguages.toString();
        }

    }
    
    /**
     * Both lists are created before the capabilities parse and filled by the cap end handler; they
     * are empty when the response lists nothing.
     */
    public final class ProductCapInfo {
        public ArrayList<String> countryAndRegionNameSupport = null;
        public ArrayList<String> availableLanguages = null;

        private ProductCapInfo() {

        }

        @Override
        public String toString() {
            // Called only after processRequest has assigned both lists.
            return "ProductCaps Info: " 
        			+ "\n available language: " + availableLanguages.toString()
        			+ "\n available country/region: " + countryAndRegionNameSupport.toString();

        }

    }

    /**
     * Carries the setting name and value from setProductInfo through the request queue to the set
     * command.
     */
    private static final class ProductSetInfo {
    	String name;
    	String value;

    	public ProductSetInfo(String set, String value) {
    		this.name = set;
    		this.value = value;
    	}

    	@Override
    	public String toString() {
    		return " name: " + this.name + " value: " + this.value;
    	}
    }
    
    @Override
    Message processRequest(int command, Object objectData, int rqstID) {
        // Stays null for an unknown command, and then the fallback at the end builds the reply.
        Message resultMsg = null;
        int status = 0;
        int httpStatusCode = 0;
        
        if (mIsDebuggable) {
        	deviceContext.log(Log.DEBUG, TAG," ProductConfig - processRequest called RequestID: " + rqstID);
        }
      
        switch (command) {

            case PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO: {
            	Object data = null;
                // Status 9 is the starting value; it becomes 0 only on a 200 response and 12 on a
                // missing response or an exception.
                status = 9;
                try {
                	// A null pair.response is handled below. Any exception, including one from
                	// this call, leads to status 12 with the exception as the message object.
                	Device.HttpRequestResponsePair pair = deviceContext.doHttpGet(dynResourceURI, null, 0);
                    if (pair.response != null) {
                        httpStatusCode = pair.response.getStatusLine().getStatusCode();
                        switch (httpStatusCode) {
                            case HttpStatus.SC_OK:
                                ProductInfo productInfo = new ProductInfo();
                                // The list must be set in the handler before parsing, because the
                                // end handler fetches it by key and skips Language values when it
                                // finds none.
                                productInfo.availableLanguages = new ArrayList<String>();
                                productConfigInfoDynHandler.setTagData(XML_TAG__DD__AVAILABLE_LANGUAGES,
                                        productInfo.availableLanguages);
                                // The end handler fills the tag data during this call, and the
                                // lines below read it back by the same local names.
                                deviceContext.parseXMLResponse(pair, productConfigInfoDynHandler, 0);
                                productInfo.makeAndModel = (String) productConfigInfoDynHandler
                                        .getTagData(XML_TAG__DD__MAKE_AND_MODEL);
                                productInfo.makeAndModelBase = (String) productConfigInfoDynHandler
                                        .getTagData(XML_TAG__DD__MAKE_AND_MODEL_BASE);
                                productInfo.productNumber = (String) productConfigInfoDynHandler
                                        .getTagData(XML_TAG__DD__PRODUCT_NUMBER);
                                productInfo.serialNumber = (String) productConfigInfoDynHandler
                                        .getTagData(XML_TAG__DD__SERIAL_NUMBER);
                                productInfo.serviceID = (String) productConfigInfoDynHandler
                                        .getTagData(XML_TAG__DD__SERVICE_ID);
                                productInfo.uuid = (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__UUID);
                                productInfo.firmwareRevision = (String) productConfigInfoDynHandler
                                        .getTagData(XML_TAG__DD__REVISION);
                                productInfo.firmwareDate = (String) productConfigInfoDynHandler
                                        .getTagData(XML_TAG__DD__DATE);
                                // "DeviceLanguage" is the same string used to register the
                                // handler, so the stored value is found here.
                                productInfo.deviceLanguage = (String) productConfigInfoDynHandler
                                .getTagData(XML_TAG__DD__DEVICE_LANGUAGE); 
                                
                                productInfo.preferredLanguage = (String) productConfigInfoDynHandler
                                .getTagData(XML_TAG__DD__PREFERRED_LANGUAGE);
                                
                                productInfo.countryName = (String) productConfigInfoDynHandler
                                .getTagData(XML_TAG__PRODUCTCONFIGDYN__COUNTRYREGION);
         
                                productInfo.timeStamp = (String) productConfigInfoDynHandler
                                .getTagData(XML_TAG__DD__TIMESTAMP);

                                productInfo.rawXML = pair.payload;
                                
                                // Cached for makePayload's null checks on later set commands.
                                mPreferredLanguage = productInfo.preferredLanguage;
                                mDeviceLanguage = productInfo.deviceLanguage;
                                mCountry = productInfo.countryName;

                                status = 0;
                                if (mIsDebuggable) {
                                	Log.w(TAG, "ProductConfig: process request: " + productInfo.toString());
                                }
                                data = productInfo;
                                break;

                            // A non-200 status still yields a message, with status 9, the HTTP
                            // code in arg2 and no data.
                            default:
                                break;
                        }

                        // For example, a 404 gives what=rqstID, arg1=9, arg2=404 and obj=null.
                        resultMsg = Message.obtain(null, rqstID, status, httpStatusCode, data);

                        // Runs for every response that has a status line, whether or not it was
                        // parsed.
                        deviceContext.httpConsumeContent();

                    } else {
                        // serious http error. Return the exception object.
                        data = Device.getException(pair);
                        // arg2 stays 0 here, because no status code was read.
                        status = 12;
                        resultMsg = Message.obtain(null, rqstID, status, httpStatusCode,data);
                    }

                } catch (Exception e) {
	                if (mIsDebuggable) {
	                	deviceContext.log(Log.ERROR, TAG,"PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  Exception" + e);   
	                }                   
	                if (mIsDebuggable) {
	                	Log.e(TAG,   "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  Exception" + e);   
	                }                	                
                	                
                    // After this block the handler's data is cleared in every case, so values from
                    // one request do not leak into the next.
                    status = 12;
                    resultMsg = Message.obtain(null, rqstID, status, httpStatusCode, e);
                }
                // need to clear out document when done
                productConfigInfoDynHandler.cleanupData();
            }
                break;

            // Same flow as the dynamic GET, but the result is two lists and no device state is
            // cached.
            case PRODUCT_CONFIG_COMMAND_GET_PRODUCT_CAP_INFO: {
            	Object data = null;
                status = 9;
                try {
    
                	Device.HttpRequestResponsePair pair = deviceContext.doHttpGet(capResourceURI, null, 0);
                    if (pair.response != null) {
                        httpStatusCode = pair.response.getStatusLine().getStatusCode();
                        switch (httpStatusCode) {
                            case HttpStatus.SC_OK:
                            	   ProductCapInfo productCapInfo = new ProductCapInfo();
                            	   // Both lists must exist before parsing, since the end handler
                            	   // only appends to lists it finds under its keys.
                            	   productCapInfo.availableLanguages = new ArrayList<String>();
                            	   productCapInfo.countryAndRegionNameSupport = new ArrayList<String>();
                            	   
                                productConfigInfoCapHandler.setTagData(XML_TAG__PRDCFGCAP__LANGUAGE_SUPPORT,
                                        productCapInfo.availableLanguages);
                                productConfigInfoCapHandler.setTagData(XML_TAG__PRDCFGCAP__COUNTRY_SUPPORT,
                                        productCapInfo.countryAndRegionNameSupport);
                                // The collected values end up in productCapInfo's lists; no scalar
                                // fields are read back.
                                deviceContext.parseXMLResponse(pair, productConfigInfoCapHandler, 0);            
                                
                                status = 0;
                                
                                if (mIsDebuggable) {
                                	Log.w(TAG, "-->ProductCapInfo: process request: " + productCapInfo.toString());
                                }
                                data = productCapInfo;
                               
                                break;

                            default:
                                break;
                        }

                        resultMsg = Message.obtain(null, rqstID, status, httpStatusCode, data);

                        deviceContext.httpConsumeContent();

                    } else {
                        // serious http error. Return the exception object.
                        data = Device.getException(pair);
                        status = 12;
                        resultMsg = Message.obtain(null, rqstID, status, httpStatusCode,data);
                    }

                } catch (Exception e) {
                     if (mIsDebuggable) {
                    	 deviceContext.log(Log.ERROR, TAG,"PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  Exception" + e);    
                     }                  	 
                     if (mIsDebuggable) {
                    	 Log.e(TAG,   "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:  Exception" + e);       
                     }                	                   
                         
                    status = 12;
                    resultMsg = Message.obtain(null, rqstID, status, httpStatusCode, e);
                }
                // need to clear out document when done
                productConfigInfoCapHandler.cleanupData();
            }
                break;
            // Builds a PUT for one setting. Status is 3 for an empty name or value, 2 for an
            // unknown name, 0 for a 200 or 204 reply, and stays 9 for any other reply or a missing
            // response.
            case PRODUCT_CONFIG_COMMAND_SET: {               
            	status = 9;
            	// objectData must be the non-null ProductSetInfo queued by setProductInfo; a null
            	// here fails before the try block below.
            	ProductSetInfo setInfo = (ProductSetInfo) objectData;
            	
            	// check if data is valid
            	if (TextUtils.isEmpty(setInfo.name) == false && TextUtils.isEmpty(setInfo.value) == false) {             		
            		// For example, name "Volume" with value "5" stops here with status 2, and no
            		// request is sent.
            		if (!setInfo.name.equals(SET_COUNTRY) && !setInfo.name.equals(SET_LANGUAGE) && !setInfo.name.equals(SET_TIMESTAMP)) {
            			status = 2;
            		} else {
            			String xmlPayload = null;
            			xmlPayload = makePayload(setInfo.name,setInfo.value);

            			try {

            				// The body goes to the same dynamic URI that the GET reads.
            				Device.HttpRequestResponsePair pair = deviceContext.doHttpPut(dynResourceURI, null,IOMGMT_CONTENT_TYPE, xmlPayload,0);
            				if (pair.response != null) {
            					httpStatusCode = pair.response.getStatusLine().getStatusCode();
            					switch (httpStatusCode) {
            						// 204 and 200 both count as success, since a device may answer
            						// a PUT with or without a body.
            						case HttpStatus.SC_NO_CONTENT:
            							status = 0;
            							if (mIsDebuggable) {
            								Log.d(TAG,  "PRODUCT_CONFIG_COMMAND_SET: SC_NO_CONTENT: " + httpStatusCode);        
            								deviceContext.log(Log.DEBUG, TAG,"PRODUCT_CONFIG_COMMAND_SET: SC_NO_CONTENT, mapping to Device.RequestOK: " + httpStatusCode );
            							}      	 
            							break;
            						case HttpStatus.SC_OK:
            							status = 0;           
            							if (mIsDebuggable) {
            								Log.d(TAG,  "PRODUCT_CONFIG_COMMAND_SET: response OK: " + httpStatusCode);        
            								deviceContext.log(Log.DEBUG, TAG,"PRODUCT_CONFIG_COMMAND_SET: response OK: " + httpStatusCode );
            							}
            							break;

            						// Any other code leaves status at 9, and the code is still
            						// returned in arg2.
            						default:
            							if (mIsDebuggable) {
            								deviceContext.log(Log.DEBUG, TAG,"PRODUCT_CONFIG_COMMAND_SET not SC_OK: " + httpStatusCode );
            							}
            							break;

            					}
            				}
            			} catch (Exception e) {
			                if (mIsDebuggable) {
			                	deviceContext.log(Log.ERROR, TAG,"PRODUCT_CONFIG_COMMAND_SET:  Exception" + e);                     	 
			                }                	                  
    
            				// httpStatusCode keeps whatever was read before the failure, or 0.
            				status = 12;
            			}    
            		}
             
            	} else {
            		// Both name and value must be non-empty; an empty value is never sent.
            		status = 3;
            	}
            	// A set reply never carries an object; success is only arg1 == 0.
            	resultMsg = Message.obtain(null, rqstID, status, httpStatusCode, null);
        
            }
        	break;
            default:
                break;

        }

        // An unrecognized command ends up here: status 57005, HTTP code 0, no data.
        if (resultMsg == null) {
            resultMsg = Message.obtain(null, rqstID, 57005, 0, null);
        }

        return resultMsg;
    }
    
    /**
     * The setting name must be one of SET_COUNTRY, SET_LANGUAGE or SET_TIMESTAMP, or the queued
     * command answers with status 2.
     */
    public static void setProductInfo(Device device, int rqstID, String set, String value, Device.RequestCallback callBack) {
    
    	// construct object
    	ProductSetInfo setInfo = new ProductSetInfo(set,value);
    	
        // The request is queued only when initialRequestCheck returns true; otherwise nothing is
        // queued here.
        boolean ok = initialRequestCheck(device, rqstID, callBack);
        if (ok) {
        	device.queueRequest(PRODUCT_CONFIG_RESOURCE_TYPE_DYN, PRODUCT_CONFIG_COMMAND_SET, setInfo, rqstID, callBack);
        }
    }
    
    /**
     * The reply's obj is a ProductInfo when arg1 is 0.
     */
    public static void getProductInfo(Device device, int rqstID, Device.RequestCallback callBack) {
        boolean ok = initialRequestCheck(device, rqstID, callBack);
        if (ok) {
            device.queueRequest(PRODUCT_CONFIG_RESOURCE_TYPE_DYN, PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO, null, rqstID, callBack);
        }
    }
    
    /**
     * Queued against the capabilities resource; the reply's obj is a ProductCapInfo when arg1 is
     * 0.
     */
    public static void getProductCapInfo(Device device, int rqstID, Device.RequestCallback callBack) {
        boolean ok = initialRequestCheck(device, rqstID, callBack);
        if (ok) {
            device.queueRequest(PRODUCT_CONFIG_RESOURCE_TYPE_CAP, PRODUCT_CONFIG_COMMAND_GET_PRODUCT_CAP_INFO, null, rqstID, callBack);
        }
    }
    
    
    
}
