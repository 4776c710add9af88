package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

/**
* LEDM Class to manage the "FirmwareUpdate" functionality.
* 
* <dl>
* <dt>LEDM GUID: <dd>{@value FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE}</dd>
*</dl>
*
*/
public class FirmwareUpdate extends LEDMBase {
	
	private static final String TAG ="FirmwareUpdate";
	
	/**
	 * Change this whenever bundle keys or their meaning change. Bundles with another version are
	 * then ignored and the manifest is parsed again.
	 */
	private static final int FWUPDATE_BUNDLE_VERSION = 2;
	
	/**
	 * This type never appears in a device manifest. It is registered only after all five firmware
	 * update URIs are known.
	 */
	private static final String FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE = "devcom:FuResource";
	
	// supported trees for this Driver
	
	// The Normal name we are looking for
		static private final String FIRMWARE_UPDATE_RESOURCE_TYPE_MANIFEST = "ledm:hpLedmFirmwareUpdateManifest";
		// Alternate name we are looking for
		static private final String FIRMWARE_UPDATE_RESOURCE_TYPE_MANIFEST_OLD = "hpFirmwareUpdateManifest";
  
		private static final String FIRMWARE_UPDATE_WEB_FW_UPDATE_RESOURCE_TYPE = "FirmwareUpdate";
	 	private static final String FIRMWARE_UPDATE_WEB_FW_UPDATE_STATE_RESOURCE_TYPE = "FirmwareUpdateState";
	 	private static final String FIRMWARE_UPDATE_WEB_FW_UPDATE_STATE_ACTION_RESOURCE_TYPE = "FirmwareUpdateAction";
	 	private static final String FIRMWARE_UPDATE_WEB_FW_UPDATE_CONFIG_RESOURCE_TYPE = "FirmwareUpdateConfig";
	 	private static final String FIRMWARE_UPDATE_WEB_FW_UPDATE_CAP_RESOURCE_TYPE = "FirmwareUpdateCap";
	
	
	
		    /**
		     * This is sent as the UpdateAction value by setFwUpdateAvailableCheck.
		     */
		    public static final String CHECK_FOR_UPDATE_VALUE = "check";
		    
		    public static final String FWUPDATE_STATUS_IDLE = "idle";
		    /**
		     * The polling loop goes on while the device reports this status.
		     */
		    public static final String FWUPDATE_STATUS_CHECKING = "checking";
		    public static final String FWUPDATE_STATUS_AVAILABLE = "available";
		    public static final String FWUPDATE_STATUS_NOT_AVAILABLE = "notAvailable";
		    public static final String FWUPDATE_STATUS_CHECK_FAILED = "checkFailed";
		    
		    public static final String FWUPDATE_CONFIG_ENABLED = "enabled";
		    public static final String FWUPDATE_CONFIG_DISABLED = "disabled";
		    
			public static final String FWUPDATE_TYPE_OPTIONAL = "optional";
			public static final String FWUPDATE_TYPE_RECOMMENDED = "recommended";
			public static final String FWUPDATE_TYPE_MANDATORY = "mandatory";
			
			
			// reason codes
			public static final String FWUPDATE_UPDATE_REASON_DEFECT_FIX = "defectFix";
			public static final String FWUPDATE_UPDATE_REASON_LATESTFW = "getLatestFW";
			public static final String FWUPDATE_UPDATE_REASON_CLOUDREG = "forCloudReg";

			
	public static final String CONTENT_TYPE = "text/xml";
   
			
	private String fwupdateWebFwUpdateURI = "";
	private String fwupdateWebFwUpdateStateURI = "";
	private String fwupdateWebFwUpdateStateActionURI = "";
	private String fwupdateWebFwUpdateConfigURI = "";
	private String fwupdateWebFwUpdateCapURI = "";
	
		 	
	// ------------  BEGIN BUNDLE KEYS -------------//
	private static final String BUNDLE_KEY__VERSION = "fwUpdateBundleVersion";

	private static final String  BUNDLE_KEY__FU_WEB_FW_UPDATE_URI = "fwUpdateWebFwUpdateURI";
	private static final String  BUNDLE_KEY__FU_WEB_FW_UPDATE_STATE_URI = "fwUpdateWebFwUpdateStateURI";
	private static final String  BUNDLE_KEY__FU_WEB_FW_UPDATE_STATE_ACTION_URI = "fwUpdateWebFwUpdateStateActionURI";
	private static final String  BUNDLE_KEY__FU_WEB_FW_UPDATE_CONFIG_URI = "fwUpdateWebFwUpdateConfigURI";
	private static final String  BUNDLE_KEY__FU_WEB_FW_UPDATE_CAP_URI = "fwupdateWebFwUpdateCapURI";
   

	
	// Handler for the dyn resources -- only need one for all commands
	private com.hp.sdd.nerdcomm.devcom2.RestXMLTagHandler firmwareUpdateDynHandler;

	
	
	 // XML  data starts here
 		// Namespace: dd
	
		private static final String XML_SCHEMA_DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";

		// Namespace: fwudyn
		//  setting and getting requests
		
		private static final String XML_SCHEMA__FIRMWARE_UPDATE = "fwudyn,http://www.hp.com/schemas/imaging/con/ledm/firmwareupdatedyn/*,";
	
		
		// XML  tags for both Set and Get
			private static final String XML_TAG__FIRMWARE_UPDATE__CONFIG = "FirmwareUpdateConfig";
			private static final String XML_TAG__FIRMWARE_UPDATE__STATE = "FirmwareUpdateState";

	    	// XML  sub tags for XML_TAG__FIRMWARE_UPDATE__CONFIG
			private static final String XML_TAG__FIRMWARE_UPDATE__CONFIG_AUTOMATIC_CHECK = "AutomaticCheck";
			private static final String XML_TAG__FIRMWARE_UPDATE__CONFIG_AUTOMATIC_UPDATE = "AutomaticUpdate";
			
			// XML  sub tags for XML_TAG__FIRMWARE_UPDATE__STATE
			private static final String XML_TAG__FIRMWARE_UPDATE__STATE_STATUS = "Status";
			private static final String XML_TAG__FIRMWARE_UPDATE__STATE_TYPE = "Type";
			private static final String XML_TAG__FIRMWARE_UPDATE__STATE_REASON = "Reason";
			
			//XML SUB TAG TO SET ACTIVATE
			private static final String XML_TAG__FIRMWARE_UPDATE__UPDATE_ACTION= "UpdateAction";
		
		
		// XML Data ends here
		

		// commands handled by processRequest
		   private static final int FIRMWARE_UPDATE_COMMAND_IS_SUPPORTED= 0;	
		   private static final int FIRMWARE_UPDATE_COMMAND_GET_STATE= 1;
		   private static final int FIRMWARE_UPDATE_COMMAND_SET_ACTION= 2;
	       private static final int FIRMWARE_UPDATE_COMMAND_GET_WEB_FWUPDATE_CONFIG= 3;
	       private static final int FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG= 4;
	       private static final int FIRMWARE_UPDATE_COMMAND_GET_WEB_FWUPDATE= 5;
   

		    /**
		     * This is null whenever no polling task is active. It is set when a task starts and
		     * cleared by its cleanup.
		     */
		    private Device.LongRunningTask mFwUpdateStateJob = null;
	   
	   /**
	    * This is set only by a successful processResource. The IS_SUPPORTED command answers from
	    * it without contacting the device.
	    */
	   private boolean isFirmwareUpdateSupported = false;

	   
	   
	   /**
	    * Only this class creates instances. Each field stays null when its tag was missing from
	    * the response.
	    */
	   public final class WebFwUpdateStateInfo {
			public String status = null;
			public String type = null;
			public String reason = null;

			private WebFwUpdateStateInfo() {}

			public String toString() {
				return " status: "
						+ status
						+ " type: "
						+ type
						+ " reason: "
						+ reason;	
			}
			
		}
	   
	   
	   public final class WebFwUpdateConfigInfo {
			public String automaticCheck = null;
			public String automaticUpdate = null;

			private WebFwUpdateConfigInfo() {}

			public String toString() {
				return " automaticCheck: "
						+ automaticCheck
						+ " automaticUpdate: "
						+ automaticUpdate;
				
			}
			
		}


	 
	    
	
	/**
	 * Nothing in this class creates one, but its fields mirror those of the state and config
	 * reads.
	 */
	public final class WebFwUpdateInfo {
		public String automaticCheck = null;
		public String automaticUpdate = null;
		public String status = null;

		private WebFwUpdateInfo() {}

		public String toString() {
			return " automaticCheck: "
					+ automaticCheck
					+ " automaticUpdate: "
					+ automaticUpdate
					+ " status: "
					+ status;
		}
		
	}
  
	  
	/**
	 * Class for set methods to retain the 2 parts of the REST PUT call, the name value pair.
	 */
	private static final class SetInfo {
		String name;
		String value;
		Device.RequestCallback callback;

		public SetInfo ( String name, String value, Device.RequestCallback callback ) {
			this.name = name;
			this.value = value;
			this.callback = callback;	
		}

		public String toString() {
			return " name: "
					+ name
					+ " value: "
					+ value;

		}

	}
	
		    /**
		     * This is the sleep between successful status reads while the device reports
		     * "checking".
		     */
		    public final static long POLL_DELAY = 500;  // 500 ms

	
	FirmwareUpdate() {}
	
	/**
	 * Used by Device managed LedmFactory.
	 * @return one or more strings, or an empty array, but not null.
	 */
	@Override
	String[] getSupportedResources() {
		// processResource accepts either manifest name and handles both the same way.
		return new String[] {
				FIRMWARE_UPDATE_RESOURCE_TYPE_MANIFEST,
				FIRMWARE_UPDATE_RESOURCE_TYPE_MANIFEST_OLD,
				};
	}

		
		@Override
	int init(Device dc) {
			// Tag handlers are set up only when base initialisation returns 0. On any other value
			// the handler stays null.
			int iReturn = super.init(dc);
			
			if ( iReturn == 0 ) {
		     firmwareUpdateDynHandler = new RestXMLTagHandler();
		     
		     	// Each registered tag keeps its text under its local name through
		     	// _fwudyn_subfield__end. One handler serves both the state and config reads.
		     	firmwareUpdateDynHandler.setXMLHandler(XML_TAG__FIRMWARE_UPDATE__STATE_STATUS, null, _fwudyn_subfield__end);
		     	firmwareUpdateDynHandler.setXMLHandler(XML_TAG__FIRMWARE_UPDATE__STATE_TYPE, null, _fwudyn_subfield__end);
		     	firmwareUpdateDynHandler.setXMLHandler(XML_TAG__FIRMWARE_UPDATE__STATE_REASON, null, _fwudyn_subfield__end);
		     	firmwareUpdateDynHandler.setXMLHandler(XML_TAG__FIRMWARE_UPDATE__CONFIG_AUTOMATIC_CHECK, null, _fwudyn_subfield__end);
		     	firmwareUpdateDynHandler.setXMLHandler(XML_TAG__FIRMWARE_UPDATE__CONFIG_AUTOMATIC_UPDATE, null, _fwudyn_subfield__end);
			}
	
			return iReturn;
	
		}

	/**
	 * @return The state information needed to be able to reconstruct this LEDM object.
	 */
	@Override
	Bundle saveInstanceState() {
	   	if ( mIsDebuggable ) Log.d(TAG, " WebFwUpdate saveInstanceState");
		
		Bundle b = new Bundle();
		// The version is written first so processResource can reject bundles saved under other
		// layouts.
		b.putInt(BUNDLE_KEY__VERSION, FWUPDATE_BUNDLE_VERSION);
		b.putString(BUNDLE_KEY__FU_WEB_FW_UPDATE_URI, fwupdateWebFwUpdateURI);
		b.putString(BUNDLE_KEY__FU_WEB_FW_UPDATE_STATE_URI, fwupdateWebFwUpdateStateURI);
		b.putString(BUNDLE_KEY__FU_WEB_FW_UPDATE_STATE_ACTION_URI, fwupdateWebFwUpdateStateActionURI);
		b.putString(BUNDLE_KEY__FU_WEB_FW_UPDATE_CONFIG_URI, fwupdateWebFwUpdateConfigURI);
		b.putString(BUNDLE_KEY__FU_WEB_FW_UPDATE_CAP_URI, fwupdateWebFwUpdateCapURI);


		return b;
	}
	/**
	     * @param resourceType
	     * @param resourceURI
	     * @param manifestParser
	     * @param savedInstanceState may be null.
	     * @return if no errors, return 0, otherwise 0xDEAD.
	     */
	@Override
	int processResource(final String resourceType, String resourceURI, ManifestParser manifestParser, Bundle savedInstanceState) {
		
		if ( mIsDebuggable ) Log.d(TAG, " processResource entry:  resourceType " + resourceType + " resourceURI: " + resourceURI);
		
		boolean success = false;
		boolean haveSavedInstanceState = false;
		
		if (FIRMWARE_UPDATE_RESOURCE_TYPE_MANIFEST.equals(resourceType) || FIRMWARE_UPDATE_RESOURCE_TYPE_MANIFEST_OLD.equals(resourceType)) {
			
			// first we see if we're resurrecting or not i.e. if we have SavedInstanceState, or not
			
			haveSavedInstanceState = ( ((savedInstanceState != null) && (savedInstanceState.getInt(BUNDLE_KEY__VERSION) == FWUPDATE_BUNDLE_VERSION)));
					
			// Saved state is used only when its version equals FWUPDATE_BUNDLE_VERSION. A null
			// bundle or any other version falls through to parsing the manifest.
			if (haveSavedInstanceState) {
				if ( mIsDebuggable ) Log.d(TAG, " WebFwUpdate processResource have SavedInstanceState:  resourceType " + resourceType + " resourceURI: " + resourceURI);
			
				// A missing key restores as null. The emptiness check below treats null like
				// empty, so the resource is then not registered.
				fwupdateWebFwUpdateURI = savedInstanceState.getString(BUNDLE_KEY__FU_WEB_FW_UPDATE_URI);
				fwupdateWebFwUpdateStateURI = savedInstanceState.getString(BUNDLE_KEY__FU_WEB_FW_UPDATE_STATE_URI);
				fwupdateWebFwUpdateStateActionURI = savedInstanceState.getString(BUNDLE_KEY__FU_WEB_FW_UPDATE_STATE_ACTION_URI);
				fwupdateWebFwUpdateConfigURI = savedInstanceState.getString(BUNDLE_KEY__FU_WEB_FW_UPDATE_CONFIG_URI);
				fwupdateWebFwUpdateCapURI = savedInstanceState.getString(BUNDLE_KEY__FU_WEB_FW_UPDATE_CAP_URI);
				
			} else {
				
				// no usable saved state, so parse the manifest
				
				if (manifestParser != null) {
					if ( mIsDebuggable ) Log.d(TAG, " WebFwUpdate processResource parseManifest:  resourceType " + resourceType + " resourceURI: " + resourceURI
							+ " Current Version Bundle: " + FWUPDATE_BUNDLE_VERSION +
							" existing bundle version: " + ((savedInstanceState != null) ? savedInstanceState.getInt(BUNDLE_KEY__VERSION) : "no savedInstanceState"));

					
					// Names match without regard to case, and unlisted names are ignored. If a
					// name appears twice, the later path replaces the earlier one.
					manifestParser.parseManifest(resourceURI, new ManifestParser.ManifestResourceCallback() {
		
						@Override
						public void resourceNode(boolean isPsuedoResource, String resourceName, String relativePath, String fullPath) {
							if (resourceName != null ) {
								if (FIRMWARE_UPDATE_WEB_FW_UPDATE_RESOURCE_TYPE.equalsIgnoreCase(resourceName)) {
										fwupdateWebFwUpdateURI = fullPath;
								} else if (FIRMWARE_UPDATE_WEB_FW_UPDATE_STATE_RESOURCE_TYPE.equalsIgnoreCase(resourceName)) {
									fwupdateWebFwUpdateStateURI = fullPath;
								} else if (FIRMWARE_UPDATE_WEB_FW_UPDATE_STATE_ACTION_RESOURCE_TYPE.equalsIgnoreCase(resourceName)) {
									fwupdateWebFwUpdateStateActionURI = fullPath;
								} else if (FIRMWARE_UPDATE_WEB_FW_UPDATE_CONFIG_RESOURCE_TYPE.equalsIgnoreCase(resourceName)) {
									fwupdateWebFwUpdateConfigURI = fullPath;
								} else if (FIRMWARE_UPDATE_WEB_FW_UPDATE_CAP_RESOURCE_TYPE.equalsIgnoreCase(resourceName)) {
									fwupdateWebFwUpdateCapURI = fullPath;
								}
		
							}
						}
					});
					
				} 
			
		} 	
		
			// note in both cases, it should be in a valid state now so check it
				success = ((!TextUtils.isEmpty(fwupdateWebFwUpdateURI)) && (!TextUtils.isEmpty(fwupdateWebFwUpdateStateURI)) 
						&& (!TextUtils.isEmpty(fwupdateWebFwUpdateStateActionURI)) && (!TextUtils.isEmpty(fwupdateWebFwUpdateConfigURI)) 
						&& (!TextUtils.isEmpty(fwupdateWebFwUpdateCapURI))
						);
				
				
				// All five URIs must be non-empty, whether restored or parsed. If any is missing,
				// processResource returns 0xDEAD and isFirmwareUpdateSupported stays false.
				if (success) {
					// Every driver call queues on this type. Requests reach this object only after
					// this registration.
					deviceContext.addSupportedResource(FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE, this);
					isFirmwareUpdateSupported = true;
				}
			
		}
		
		if ( mIsDebuggable ) Log.d(TAG, " processResource exit:  resourceType " + resourceType + " resourceURI: " + resourceURI
				+ " fwupdateWebFwUpdateURI: " + fwupdateWebFwUpdateURI
				+ " fwupdateWebFwUpdateStateURI: " + fwupdateWebFwUpdateStateURI +
				"\nfwupdateWebFwUpdateStateActionURI: " + fwupdateWebFwUpdateStateActionURI
				+ " fwupdateWebFwUpdateConfigURI: " + fwupdateWebFwUpdateConfigURI
				+ " fwupdateWebFwUpdateCapURI: " + fwupdateWebFwUpdateCapURI);


		// 0 means all five URIs were found and this object was registered. 0xDEAD covers a missing
		// URI and an unrecognised resource type.
		return (success) ? 0 : 0xDEAD;

	}
	

		
		// stores the text of each registered sub tag under its local name
		
		private RestXMLTagHandler.XMLEndTagHandler  _fwudyn_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
			@Override
			public void process(RestXMLTagHandler tag, com.hp.sdd.nerdcomm.devcom2.RestXMLParser.XMLTagStack tagStack, String uri,
					String localName, String text) {
				tag.setTagData(localName, text);
			}
		};
	
		
		
	
		/**
		 * Construct an xml set string.
		 * 
		 * @param action
		 * @param name
		 * @param value
		 * @return the xml payload
		 */
		private String makePayloadToSetOneValue(final int action, final String name, final String value) {
		
			if (mIsDebuggable) Log.d(TAG, "makePayloadToSetOneValue: " + "action: " + action + " name: " + name + " value: " + value);

			// construct a payload to set the one value
			RestXMLWriter xmlPayloadWriter = new RestXMLWriter(deviceContext.deviceXMLNSHandler, XML_SCHEMA__FIRMWARE_UPDATE, XML_SCHEMA_DD);
			
			String setXMLDataToSend = "";
			
			String xmlTagLevelOne = null;
			String xmlTagLevelTwo = null;
		
		
			// Only the action and config commands write elements. For example, UpdateAction
			// "check" becomes a FirmwareUpdateState element holding UpdateAction with text
			// "check", in the fwudyn namespace.
			if (action == FIRMWARE_UPDATE_COMMAND_SET_ACTION) {
				xmlTagLevelOne = XML_TAG__FIRMWARE_UPDATE__STATE ;		
			xmlPayloadWriter.writeStartTag(XML_SCHEMA__FIRMWARE_UPDATE, xmlTagLevelOne, null);
			xmlTagLevelTwo = name;
			xmlPayloadWriter.writeTag(XML_SCHEMA__FIRMWARE_UPDATE, xmlTagLevelTwo, null, "%s", value);
			xmlPayloadWriter.writeEndTag(XML_SCHEMA__FIRMWARE_UPDATE, xmlTagLevelOne);
			
			
			} else if (action == FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG) {
				xmlTagLevelOne = XML_TAG__FIRMWARE_UPDATE__CONFIG ;			
			
				xmlPayloadWriter.writeStartTag(XML_SCHEMA__FIRMWARE_UPDATE, xmlTagLevelOne, null);
				xmlTagLevelTwo = name;
				xmlPayloadWriter.writeTag(XML_SCHEMA__FIRMWARE_UPDATE, xmlTagLevelTwo, null, "%s", value);
				xmlPayloadWriter.writeEndTag(XML_SCHEMA__FIRMWARE_UPDATE, xmlTagLevelOne);
				
			
			}
			
			
			// Any other action value adds no tags before the payload is read.
			setXMLDataToSend = xmlPayloadWriter.getXMLPayload();
			
			if (mIsDebuggable) Log.d(TAG, "makePayloadToSetOneValue action: " + action + " name:  " + value );
			if (mIsDebuggable) Log.d(TAG, setXMLDataToSend );



			return setXMLDataToSend;

		
	
	}

		
		private Message getFwUpdateStatus(int requestID) {
            int innerHTTPstatus = 0; // http code
            WebFwUpdateStateInfo webFwUpdateStateInfo = null;   
                                           // in this case our device protocol type responses, not the http ones
           int resultCode = 9;
	        Message msg;
	        
			try {

				// get and process the information
					Device.HttpRequestResponsePair httpResultPacket = deviceContext.doHttpGet(fwupdateWebFwUpdateStateURI, null, 0);

				if (httpResultPacket.response != null) {
					innerHTTPstatus = httpResultPacket.response.getStatusLine().getStatusCode();

					switch (innerHTTPstatus) {

					case 200:
					{						
						webFwUpdateStateInfo = new WebFwUpdateStateInfo();
					
						deviceContext.parseXMLResponse(httpResultPacket, firmwareUpdateDynHandler, 0);
					
					webFwUpdateStateInfo.status = (String)firmwareUpdateDynHandler.getTagData(XML_TAG__FIRMWARE_UPDATE__STATE_STATUS);
					webFwUpdateStateInfo.type = (String)firmwareUpdateDynHandler.getTagData(XML_TAG__FIRMWARE_UPDATE__STATE_TYPE);
					webFwUpdateStateInfo.reason = (String)firmwareUpdateDynHandler.getTagData(XML_TAG__FIRMWARE_UPDATE__STATE_REASON);
					if ( mIsDebuggable ) Log.d(TAG, "getFwUpdateStatus " + webFwUpdateStateInfo.toString());
					if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "getFwUpdateStatus (dc) " + webFwUpdateStateInfo.toString());
										
					// Result codes here are 0 for a non-empty Status and 10 for a 200 without one.
					// A non-200 or missing response leaves 9, and an exception gives 12.
					resultCode = TextUtils.isEmpty(webFwUpdateStateInfo.status) ? 10 : 0;
					break;
					}
		
					}
			        // Content is consumed for every status once a response exists, not only for
			        // 200.
			        deviceContext.httpConsumeContent();
				}
		        // arg1 is the result code and arg2 the HTTP status, 0 when there was no response.
		        // obj is the state info, or null unless the status was 200.
		        msg = Message.obtain(null, requestID, resultCode, innerHTTPstatus, webFwUpdateStateInfo);
			} catch (Exception e) {
			   if ( mIsDebuggable ) deviceContext.log(Log.ERROR , TAG, "FIRMWARE_UPDATE_COMMAND_GET_STATE:  Exception" + e);
			if ( mIsDebuggable ) Log.e(TAG, "FIRMWARE_UPDATE_COMMAND_GET_STATE:  Exception" + e);
			// On an exception, obj carries the exception itself rather than state info.
			msg = Message.obtain(null, requestID, 12, innerHTTPstatus, e);
			}
			// The tag handler is shared by the state and config reads. Clearing it after every
			// read, including failed ones, keeps values from one response out of the next.
			firmwareUpdateDynHandler.cleanupData();
			return msg;
		}
		
		
		// if status is checking, commence polling, until done or timeout -- just do straight status, no supplemental info
		
		private boolean pollForUpdateStatus(final int requestID, final Device.RequestCallback externalCallbackHandler )  { 
			
			boolean beginningPolling = false;
			
			
			// Only one polling task runs at a time. While one is active this returns false, so the
			// caller sends its own immediate reply instead of waiting for a poll result.
			if (mFwUpdateStateJob == null)
		    	
		    {
		        
				mFwUpdateStateJob = deviceContext.createLongRunningTask(FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE);
				mFwUpdateStateJob.run(
						new Device.LongRunningTaskHandler() {
				            int tries = 0;
				
				            @Override
							public void runTask(Object cookie) {
				            	final int MAX_TRIES = 20;
				            	
				            	 WebFwUpdateStateInfo webFwUpdateStateInfo = new WebFwUpdateStateInfo();
				            	
				            	if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "FIRMWARE_UPDATE_COMMAND_POLL_STATE runTask: fw update poll started" 
				            	+ "; fwupdateWebFwUpdateStateURI: "
										+ fwupdateWebFwUpdateStateURI);
				      
					            
					            Message msg;
				                
				            	// Polls repeat only while a read succeeds, returns state info and
				            	// the status is "checking". With MAX_TRIES 20 and POLL_DELAY 500
				            	// ms that is at most 20 reads and about 10 s of sleeping, plus
				            	// request time.
				            	do 	{
				                
				                msg = getFwUpdateStatus(requestID);	
				                // arg1 0 means the read returned 200 and a non-empty Status. Any
				                // other result ends the loop, and that failed message is the one
				                // delivered.
				                if ((msg.arg1 == 0)) {
						                try {
						                    Thread.sleep(POLL_DELAY);
						                } catch (Exception e) {}	
						                webFwUpdateStateInfo = (FirmwareUpdate.WebFwUpdateStateInfo) msg.obj;
										if (webFwUpdateStateInfo != null) {
						                    tries++;
						                } else {
						                    // Null state info ends the loop on the next condition
						                    // check, the same way a failed read does.
						                    tries = (MAX_TRIES) ; // pretend we've tried enough times
						                }
						                
						                if (mIsDebuggable ) Log.d(TAG, "pollForUpdateStatus: webFwUpdateStateInfo " + webFwUpdateStateInfo.toString() + " tries: " + tries);
						                
						                
				                } else {
				                	// a failed request ends the polling
				                     tries = (MAX_TRIES) ; // pretend we've tried enough times
				                }					
					            
				            	}
				                
				                while ((webFwUpdateStateInfo != null) && (FWUPDATE_STATUS_CHECKING.equals(webFwUpdateStateInfo.status)) && (tries < MAX_TRIES) );
			            
					            
					            // The reply for an accepted action is sent from here, to the
					            // callback stored in SetInfo, with the last poll's message. It
					            // does not go through processRequest's return value.
					            externalCallbackHandler.requestResult(deviceContext, msg);
				               
					           }
				               
					       },
					       0, new Device.LongRunningTaskCleanup() {
				            @Override
							public void cleanupTask(Object cookie) {
				               
					            if (mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG , "cleaning up after long task");
					            // Clearing the job here is what lets a later accepted action start
					            // a new polling task. Until this cleanup runs, further actions get
					            // only the immediate reply.
					            mFwUpdateStateJob = null;
					        }	
					        
					    });
				
				// if everything's ok
				beginningPolling = true;
			}
			
			// return what happened
			return beginningPolling;
			
			
		}
			
		
		
		/**
		 * Follows the same result code and cleanup rules as getFwUpdateStatus, but reads the
		 * config URI.
		 */
		private Message getFwUpdateConfig (int requestID)  {
			
	            int innerHTTPstatus = 0; // http code
	            WebFwUpdateConfigInfo webFwUpdateConfigInfo = null;   
	                                           // in this case our device protocol type responses, not the http ones
	           int resultCode = 9;
		        Message msg;
		        
				try {

					// get and process the information
						Device.HttpRequestResponsePair httpResultPacket = deviceContext.doHttpGet(fwupdateWebFwUpdateConfigURI, null, 0);

					
					if (httpResultPacket.response != null) {
						innerHTTPstatus = httpResultPacket.response.getStatusLine().getStatusCode();

						switch (innerHTTPstatus) {

						case 200:
						{						
							webFwUpdateConfigInfo = new WebFwUpdateConfigInfo();
						
						deviceContext.parseXMLResponse(httpResultPacket, firmwareUpdateDynHandler, 0);
						webFwUpdateConfigInfo.automaticUpdate = (String)firmwareUpdateDynHandler.getTagData(XML_TAG__FIRMWARE_UPDATE__CONFIG_AUTOMATIC_UPDATE);
						webFwUpdateConfigInfo.automaticCheck = (String)firmwareUpdateDynHandler.getTagData(XML_TAG__FIRMWARE_UPDATE__CONFIG_AUTOMATIC_CHECK);
						if ( mIsDebuggable ) Log.d(TAG, "getFwUpdateConfig " + webFwUpdateConfigInfo.toString());
						if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "getFwUpdateConfig (dc) " + webFwUpdateConfigInfo.toString());
						// Both config values must be present for result 0. If either is empty the
						// result is 10.
						resultCode = TextUtils.isEmpty(webFwUpdateConfigInfo.automaticUpdate) || TextUtils.isEmpty(webFwUpdateConfigInfo.automaticCheck) ? 10 : 0;
							break;
						}
			
						}
						deviceContext.httpConsumeContent();
					}

			        // obj is the config info only for a 200. Otherwise it is null, with result 9
			        // and the HTTP status in arg2.
			        msg = Message.obtain(null, requestID, resultCode, innerHTTPstatus, webFwUpdateConfigInfo);
			  
				} catch (Exception e) {
				   if ( mIsDebuggable ) deviceContext.log(Log.ERROR , TAG, "getFwUpdateConfig:  Exception" + e);
				if ( mIsDebuggable )  Log.e(TAG, "getFwUpdateConfig:  Exception" + e);
				msg = Message.obtain(null, requestID, 12, innerHTTPstatus, e);
				}
				
				firmwareUpdateDynHandler.cleanupData();
		       return msg;
		      
		}

	
	/**
	 * Classes that extend LEDMBase are expected to know how to
	 * process commands with parameters, and map to the appropriate responses.
	 * @param command
	 * @param params
	 * @return a Message set with the result code, and possibly more.
	 */
	@Override
	Message processRequest(int command, Object params, int requestID) {
		
		 Message msg = null;
		  
		 // When set, this request's reply is sent later by the polling task, so none is built
		 // here.
		 boolean doNotSendMessage = false;  // when we start methods that will later send the message
		
		 int innerHTTPstatus = 0; // http code		
		 int resultCode;
		 
		
		 WebFwUpdateStateInfo webFwUpdateStateInfo = new WebFwUpdateStateInfo();

		SetInfo ourParams = null;
		if (params != null) {
				// Get commands pass null params. Both set commands read ourParams without a null
				// check, so they need a SetInfo.
				ourParams = (SetInfo)params;
		}
		
		
		switch(command) {
		

		//////////////////////////////////////FIRMWARE_UPDATE_COMMAND_IS_SUPPORTED /////////////////////////////////////
		
		case FIRMWARE_UPDATE_COMMAND_IS_SUPPORTED :
			if (isFirmwareUpdateSupported) {
				resultCode = 0;
				msg = Message.obtain(null, requestID, resultCode, 0, Boolean.valueOf(true));
				if (mIsDebuggable ) Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_IS_SUPPORTED: " + Boolean.toString(true));
			} else {
				resultCode = 1;
				msg = Message.obtain(null, requestID, resultCode, 0, Boolean.valueOf(false));		
				if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "FIRMWARE_UPDATE_COMMAND: NOT supported (printer doesn't support firmware update (some trees missing");

				if ( mIsDebuggable ) Log.e(TAG, "FIRMWARE_UPDATE_COMMAND not supported (printer doesn't support firmwareupdate");
			}
			break;
			
		//////////////////////////////////////FIRMWARE_UPDATE_COMMAND_GET_STATE/////////////////////////////////////
		case FIRMWARE_UPDATE_COMMAND_GET_STATE :
			if ( mIsDebuggable ) Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_GET_STATE ");
			msg = getFwUpdateStatus(requestID);
			
			break;		
			
			
		//////////////////////////////////////FIRMWARE_UPDATE_COMMAND_SET_ACTION/////////////////////////////////////
		case FIRMWARE_UPDATE_COMMAND_SET_ACTION : 
			
			resultCode = 9; 
							
			// Result 3 for an empty name or value, and 2 for any name other than UpdateAction.
			// UpdateAction is the only element this command will send.
			if (TextUtils.isEmpty(ourParams.name) || TextUtils.isEmpty(ourParams.value)) {
				resultCode = 3;
			} else {
				if (!(ourParams.name.equals(XML_TAG__FIRMWARE_UPDATE__UPDATE_ACTION))) {
					resultCode = 2;
				} else {

					
					// get the current WebFwUpdate state first
					msg = getFwUpdateStatus(requestID);
						
					// The action is sent only when the current state can be read first. A failed
					// read skips the PUT and the reply carries result 9.
					if ((msg.arg1 == 0)) {
						
						        webFwUpdateStateInfo = (FirmwareUpdate.WebFwUpdateStateInfo) msg.obj;
						        if ( mIsDebuggable ) Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_SET_ACTION:  first get status: " + webFwUpdateStateInfo.status);
						        resultCode = 9; 
						        // Clearing msg makes processRequest return null when polling
						        // starts. The final check skips the generic reply when
						        // doNotSendMessage is set, so no second message is sent.
						        msg = null;
						        
						        // construct a payload to set the update
						String setXMLDataToSend = makePayloadToSetOneValue(FIRMWARE_UPDATE_COMMAND_SET_ACTION,
								ourParams.name, ourParams.value);

						    	try {
						    		Device.HttpRequestResponsePair httpResultPacket = deviceContext.doHttpPut(fwupdateWebFwUpdateStateActionURI,
		                                     null, CONTENT_TYPE, setXMLDataToSend, 0);
		                             if (httpResultPacket.response != null) {
		                                 innerHTTPstatus = httpResultPacket.response.getStatusLine().getStatusCode();

		                                 switch (innerHTTPstatus) {
		                                 case 200:	   
		                                     if (mIsDebuggable ) Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_SET_ACTION: response OK: " + innerHTTPstatus);
		                                     if ( mIsDebuggable ) deviceContext.log(Log.DEBUG, TAG, "FIRMWARE_UPDATE_COMMAND_SET_ACTION: response OK: " + innerHTTPstatus);
		                                     // 200 and 204 both count as success, 400 maps to 3,
		                                     // and any other status leaves result 9.
		                                     resultCode = 0;
		                                     break;
		                                     
		                                 case 400:
		                                 	if ( mIsDebuggable )  Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_SET_ACTION: SC_BAD_REQUEST: " + innerHTTPstatus);
		                                 	if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "FIRMWARE_UPDATE_COMMAND_SET_ACTION" + innerHTTPstatus);
		                                     resultCode = 3;
		                                     break;
		                                     
		                                 case 204:
		                                 	if ( mIsDebuggable ) Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_SET_ACTION: SC_NO_CONTENT: " + innerHTTPstatus);
		                                 	if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "FIRMWARE_UPDATE_COMMAND_SET_ACTION: SC_NO_CONTENT, mapping to Device.RequestOK: " + innerHTTPstatus);
		                                     resultCode = 0;
		                                     break;
		                                     
		                                 default: 
		                                 	if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "FIRMWARE_UPDATE_COMMAND_SET_ACTION not SC_OK: " + innerHTTPstatus);
		                                 	break;

		                                 }  // end switch on inner HTTP status code

		                             }   // end (response not null check on http retrieved object
		                             
		                             
		                             // Polling starts only after the device accepts the PUT with
		                             // 200 or 204. If polling is already running, a normal reply
		                             // with result 0 is sent instead.
		                             if (resultCode == 0) {
		                            	  // call polling to get the update status
		               		          doNotSendMessage = pollForUpdateStatus(requestID, ourParams.callback);
		                             }

		                         } catch (Exception e) { 
		                        	 if ( mIsDebuggable ) deviceContext.log(Log.ERROR , TAG, "FIRMWARE_UPDATE_COMMAND_SET_ACTION:  Exception" + e);
		                        	 resultCode = 12; 		                         }
					}
				}
			}
			
			// the polling task sends its own message
			if (!doNotSendMessage) {
				// obj is the state read before the PUT. If that first read failed, it is the empty
				// WebFwUpdateStateInfo created at entry and the result stays 9.
				msg = Message.obtain(null, requestID, resultCode, innerHTTPstatus, webFwUpdateStateInfo);
			}
			break;
			
		//////////////////////////////////////FIRMWARE_UPDATE_COMMAND_GET_WEB_FWUPDATE_CONFIG/////////////////////////////////////	
		case FIRMWARE_UPDATE_COMMAND_GET_WEB_FWUPDATE_CONFIG :
			if ( mIsDebuggable ) Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_GET_WEB_FWUPDATE_CONFIG ");
		
				msg = getFwUpdateConfig(requestID); 
			
			break;
			
			
		//////////////////////////////////////FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG /////////////////////////////////////		
		case FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG :
			if ( mIsDebuggable ) Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG ");
			// The config value is sent as given. Only the public setFwUpdateConfig limits it to
			// "enabled" or "disabled".
			resultCode = 9; 
			// construct a payload to set
			String setXMLDataToSend = makePayloadToSetOneValue(FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG,
					ourParams.name, ourParams.value);
					
			try {
				
				Device.HttpRequestResponsePair httpResultPacket = deviceContext.doHttpPut(fwupdateWebFwUpdateConfigURI,
                      null, CONTENT_TYPE, setXMLDataToSend, 0);
				
				
				if (httpResultPacket.response != null) {
                    innerHTTPstatus = httpResultPacket.response.getStatusLine().getStatusCode();

                    switch (innerHTTPstatus) {
                    case 200:	   
                        if (mIsDebuggable ) Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG: response OK: " + innerHTTPstatus);
                        if ( mIsDebuggable ) deviceContext.log(Log.DEBUG, TAG, "FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG: response OK: " + innerHTTPstatus);
                        resultCode = 0;
                        break;
                        
                    case 400:
                    	if ( mIsDebuggable )  Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG: SC_BAD_REQUEST: " + innerHTTPstatus);
                    	if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG" + innerHTTPstatus);
                        resultCode = 3;
                        break;
                        
                    case 204:
                    	if ( mIsDebuggable ) Log.d(TAG, "FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG: SC_NO_CONTENT: " + innerHTTPstatus);
                    	if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG: SC_NO_CONTENT, mapping to Device.RequestOK: " + innerHTTPstatus);
                        resultCode = 0;
                        break;
                        
                    default: 
                    	if ( mIsDebuggable ) deviceContext.log(Log.DEBUG , TAG, "FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG not SC_OK: " + innerHTTPstatus);
                    	break;

                    }  // end switch on inner HTTP status code
                    
				}
				
		}
			catch (Exception e) { 
			if ( mIsDebuggable ) deviceContext.log(Log.ERROR , TAG, "FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG:  Exception" + e);
			resultCode = 12;
			}
			
			// Config replies carry no object, only the result code and HTTP status.
			msg = Message.obtain(null, requestID, resultCode, innerHTTPstatus, null);
			
			break;
			
		//////////////////////////////////////DEFAULT /////////////////////////////////////	
			
		default:
			// handled in global message def below
			break;
			
		}
		
		// unknown commands get the generic failure result
		if ( !doNotSendMessage && (msg == null )){
		    // Commands outside the five handled cases get result 0xDEAD with HTTP status 0.
		    msg = Message.obtain(null, requestID, 0xDEAD, 0, null);	
		}

		return msg;
		}
	
		
		

	// ------------  BEGIN DRIVER CALLS -------------//
	
	public static void isFirmwareUpdateSupported(Device device, int requestID, Device.RequestCallback callback){
		// Each driver call queues work only when initialRequestCheck passes, and all of them queue
		// on the one registered type.
		if (initialRequestCheck(device, requestID, callback)) {
			device.queueRequest(FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE, FIRMWARE_UPDATE_COMMAND_IS_SUPPORTED, null, requestID, callback);
			
			if ( mIsDebuggableS ) Log.d(TAG, "isFirmwareUpdateSupported entry queued request");	    
			
		}
	}
	
	
	
	/**
	 * get update state (status)
	 * @param device A currently constructed device.
	 * @param requestID The unique id of this request.
	 * @param callback A callback to be notified. must not be <code>null</code>
	 * @see Device.RequestCallback
	 */
	public static void getFwUpdateStateStatus (Device device,  int requestID,  Device.RequestCallback callback) {

		if ( mIsDebuggableS ) Log.d(TAG, "getFwUpdateStateStatus entry");
		
		if (initialRequestCheck(device, requestID, callback)) {

			device.queueRequest(FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE,
					FIRMWARE_UPDATE_COMMAND_GET_STATE,
					null, // command specific object
					requestID, // orig request id
					callback);
		}
	}
	
	
	
	/**
	 * Set an update state action, ex. initiate the manual check for Firmware
	 * @param device A currently constructed device.
	 * @param requestID The unique id of this request.
	 * @param name The element to set
	 * @param value The value of the element
	 * @param callback A callback to be notified. must not be <code>null</code>
	 * @see Device.RequestCallback
	 */	
	public static void setFwUpdateStateAction (Device device,  int requestID, String name, String value, Device.RequestCallback callback) {
		
		// The callback travels inside SetInfo so the polling task can reply after processRequest
		// has returned.
		SetInfo ourParams = new SetInfo( name, value, callback); 
		
		if (initialRequestCheck(device, requestID, callback)) {
			
			device.queueRequest(FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE,
					FIRMWARE_UPDATE_COMMAND_SET_ACTION,
					ourParams, // command specific object
					requestID, // orig request id
					callback);
		}
	}
	
	
	
	/**
	 * A convenience function that starts a check for available firmware.
	 * @param device Currently constructed device
	 * @param requestID Any old number
	 * @param callback
	 */
	public static void setFwUpdateAvailableCheck (Device device,  int requestID, Device.RequestCallback callback) {
	// Same as setFwUpdateStateAction with UpdateAction set to "check". A successful PUT then
	// starts polling, and the reply arrives after the checking state ends.
	SetInfo ourParams = new SetInfo(XML_TAG__FIRMWARE_UPDATE__UPDATE_ACTION, FirmwareUpdate.CHECK_FOR_UPDATE_VALUE, callback);
		
			
		if (initialRequestCheck(device, requestID, callback)) {
		
			device.queueRequest(FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE,
					FIRMWARE_UPDATE_COMMAND_SET_ACTION,
					ourParams, // command specific object
					requestID, // orig request id
					callback);
			}
	}
	
	
	/**
	 * get update configuration 
	 * @param device A currently constructed device.
	 * @param requestID The unique id of this request.
	 * @param callback A callback to be notified. must not be <code>null</code>
	 * @see Device.RequestCallback
	 */
	public static void getFwUpdateConfig (Device device,  int requestID,  Device.RequestCallback callback) {

		if ( mIsDebuggableS ) Log.d(TAG, "getFwUpdateStateStatus entry");
		
		if (initialRequestCheck(device, requestID, callback)) {

			device.queueRequest(FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE,
					FIRMWARE_UPDATE_COMMAND_GET_WEB_FWUPDATE_CONFIG,
					null, // command specific object
					requestID, // orig request id
					callback);
		}
	}
	
	
	/**
	 * 
	 *  set update configuration  
	 * @param device A currently constructed device.
	 * @param requestID The unique id of this request.
	 * @param autoUpdateValue -- value "enabled" or "disabled" (invalid values are changed to FWUPDATE_CONFIG_DISABLED "disabled")
	 * @param autoCheckValue -- value "enabled" or "disabled" (currently unused)
	 * @param callback A callback to be notified. must not be <code>null</code>
	 * @see Device.RequestCallback
	 */
	public static void setFwUpdateConfig (Device device,  int requestID, String autoUpdateValue, String autoCheckValue, Device.RequestCallback callback) {

		
		if ( mIsDebuggableS ) Log.d(TAG, "setFwUpdateConfig entry: autoUpdateValue "+ autoUpdateValue + " autoCheckValue " + autoCheckValue);
			if ( mIsDebuggableS ) Log.d(TAG, "setFwUpdateConfig entry autoCheckValue currently not being set as printers don't support it");
			
			// An empty value, or anything other than "enabled" or "disabled", is sent as
			// "disabled". autoCheckValue is never sent.
			if (TextUtils.isEmpty(autoUpdateValue)) {
				autoUpdateValue = FWUPDATE_CONFIG_DISABLED;  // if no value take the default
		
			} else {
				if (!(autoUpdateValue.equals(FWUPDATE_CONFIG_DISABLED) || (autoUpdateValue.equals(FWUPDATE_CONFIG_ENABLED)))) {
					if ( mIsDebuggableS ) Log.d(TAG, "setFwUpdateConfig: invalid config value, setting this to FWUPDATE_CONFIG_DISABLED");
					autoUpdateValue = FWUPDATE_CONFIG_DISABLED;
				}
			}
				
			// Only AutomaticUpdate is written, so each call changes that one config element.
			SetInfo ourParams = new SetInfo(XML_TAG__FIRMWARE_UPDATE__CONFIG_AUTOMATIC_UPDATE, autoUpdateValue, callback);

		if (initialRequestCheck(device, requestID, callback)) {
			device.queueRequest(FIRMWARE_UPDATE_RESOURCE_TYPE_FAKE,
					FIRMWARE_UPDATE_COMMAND_SET_WEB_FWUPDATE_CONFIG,
					ourParams, // command specific object
					requestID, // orig request id
					callback);
		}
		
		
	}	
	
}
