/*
 * Discovers a device's I/O management resource URIs and serves queued requests against them,
 * returning each result in an android Message. processResource fills the URI fields, either from a
 * saved Bundle or by walking the manifest, and then registers this object under a fake resource
 * type. The static request methods queue a command with the Device, and processRequest dispatches
 * on that command to HTTP or HTTPS GET and PUT helpers. Replies are parsed by RestXMLTagHandler
 * instances built in init, whose end-tag callbacks fill small result objects through the handler's
 * tag data. init must run before any parse, and processResource must run before requests, or the
 * URIs stay empty.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.hp.sdd.nerdcomm.devcom.SSIDAssosiationJobCreator;

import org.apache.http.HttpStatus;

import java.util.Locale;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * This class manages iomgmt resource requests and response handling.
 * <p/>
 */
public class IoMgmt extends LEDMBase {
    /** A tag for logging, etc. */
    private final static String TAG = "IoMgmt";

    /** The manifest Resource Type for IoMgmt. */
    private static final String IOMGMT_RESOURCE_TYPE_MANIFEST = "ledm:hpLedmIoMgmt";

    /** The IoConfigDyn resource type */
    private static final String IO_CONFIG_RESOURCE_TYPE_DYN = "ledm:hpLedmIoConfigDyn";

    /** A fake resourceType for iomgmt. This is used to queue up a device request. */
    private static final String IOMGMT_RESOURCE_TYPE_FAKE = "devcom:IoMgmtResource";

    /**
     * Adapter names compared, upper-cased with Locale.US, against an adapter's Name element and
     * against the adapterType passed to requests; "wifi0" and "WIFI0" both match ADAPTER_WIFI0.
     */
    public static String ADAPTER_WIFI0 = "Wifi0";
    public static String ADAPTER_WIFI1 = "Wifi1";
    public static String ADAPTER_USB = "Usb0";
    public static String ADAPTER_ETH0 = "eth0";
    public static String ADAPTER_WIFIUAP = "wifiUAP";

    /**
     * Substring an adapter's ResourceURI text must contain to be stored, so URIs that point
     * elsewhere are dropped while parsing the adapter list.
     */
    static String IOMGMT_ADAPTERS = "/IoMgmt/Adapters/";

    /**
     * Request to get iomgmt (ioconfig) information.
     */
    private static final int IOMGMT_COMMAND_GET_IOCONFIG_INFO = 0;

    /**
     * Request to get adapter information
     */
    private static final int IOMGMT_COMMAND_ADAPTER_INFO = 1;

    /**
     * Request to get active profile information
     */
    private static final int IOMGMT_COMMAND_ACTIVE_PROFILE_INFO = 2;

    /**
     * Request to set the adapter power
     */
    private static final int IOMGMT_COMMAND_SET_ADAPTER_POWER = 3;

    /**
     * Request to set association information
     */
    private static final int IOMGMT_COMMAND_SET_SSID_ASSOCIATION = 4;

    /**
     * Request to get protocol information
     */
    private static final int IOMGMT_COMMAND_PROTOCOL_INFO = 5;

    /**
     * Request to get the IoConfigDyn information.
     */
    private static final int DEVMGMT_COMMAND_GET_IOCONFIG_DYN = 6;

    /**
     * Request to get the infoWifiNetworks
     */
    private static final int IOMGMT_COMMAND_GET_WIFINETWORKS = 7;

    /**
     * Content type sent with both PUT commands, power and SSID association.
     */
    public static final String IOMGMT_CONTENT_TYPE = "text/xml";

    /**
     * Upper bound on the poll count in getWifiNetworksStatus; count starts at 1, so one secure or
     * insecure attempt makes at most 20 GETs before it gives up.
     */
    private static final int MaxCount = 20;

    // sub tags
    private static final String XML_TAG__IOMGMT_WIFINETWORK = "WifiNetwork";
    /**
     * Element names below are matched against localName only, so the namespace prefix a device
     * uses does not matter.
     */
    private static final String XML_TAG__IOMGMT_WIFINETWORKS = "WifiNetworks";
    private static final String XML_TAG__WIFI_SSID = "SSID";
    private static final String XML_TAG__WIFI_BSSID = "BSSID";
    private static final String XML_TAG__WIFI_CHANNEL = "Channel";
    private static final String XML_TAG__WIFI_ENCRYPTION = "EncryptionType";
    private static final String XML_TAG__WIFI_SIGNAL_STRENGTH = "SignalStrength";

    /**
     * Element whose text becomes AdapterHardwareConfig.resourceType while an Adapter element is
     * open.
     */
    static private final String XML_TAG__IO_RESOURCE_TYPE = "IoMgmtResourceType";
    static private final String XML_TAG__DD_RESOURCE_URI = "ResourceURI";
    private static final String XML_TAG__DD_NAME = "Name";
    private static final String XML_TAG__DD_CONNECTON = "IsConnected";
    private static final String XML_TAG__DD_MACADDRESS = "MacAddress";
    private static final String XML_TAG__DD_HARDWARE_ADDR = "HardwareAddress";
    private static final String XML_TAG__DD_POWER = "Power";
    private static final String XML_TAG__DD_DEVICE_PORT_TYPE = "DeviceConnectivityPortType";

    // fields under ActiveProfile
    private static final String XML_TAG__IOMGMT__ACTIVE_PROFILES = "ActiveProfile";
    /**
     * Element holding a passphrase as hex text; the active-profile handler keeps it raw and also
     * hex-decodes it into passPhraseAscii.
     */
    private static final String XML_TAG__WIFI_PASSPHRASE = "PassPhrase";

    // field under protocol
    private static final String XML_TAG__IOMGMT__IPADDRESS = "IPAddress";

    // IOConfig data members
    private static final String XML_TAG__IOMGMT__ADAPTERS = "Adapters";
    /**
     * Same value as XML_TAG__IO__ADAPTER; this one is used both to register the adapter handlers
     * and to write the power payload.
     */
    private static final String XML_TAG__IOMGMT__ADAPTER = "Adapter";
    private static final String XML_TAG__IOMGMT__IO_CONFIG = "IoConfig";
    private static final String XML_TAG__IOMGMT__IO_CONFIG_DYN = "IoConfigDyn";
    private static final String XML_TAG__IO__HARDWARE_CONFIG = "HardwareConfig";
    private static final String XML_TAG__IO__ADAPTER = "Adapter";
    private static final String XML_TAG__DD__IPV4ADDRESS = "IPv4Address";
    private static final String XML_TAG__DD__IPV6ADDRESS = "IPv6Address";
    /**
     * Same value as XML_TAG__DD_POWER; createPowerPayload writes with XML_TAG__DD_POWER, while
     * init registers the adapter handler with XML_TAG__DD_POWER and the end handler compares
     * against this one.
     */
    private static final String XML_TAG__DD__POWER = "Power";

    /**
     * Host name elements: CurrentHostname feeds IoConfigDyn, Hostname and DefaultHostname feed the
     * IoConfig Info.
     */
    private static final String XML_TAG__DD3_CURRENT_HOSTNAME = "CurrentHostname";
    private static final String XML_TAG__DD3__DEFAULTHOSTNAME = "DefaultHostname";
    private static final String XML_TAG__DD3__HOSTNAME = "Hostname";

    /**
     * ApplicationSupport and IPVersionSupport are not stored on a result; their text is kept in
     * tag data and decides how the ApplicationServiceName or IPAddress that follows is used.
     */
    private static final String XML_TAG__DD_APPLICATION_SUPPORT = "ApplicationSupport";
    private static final String XML_TAG__DD_APPLICATION_SERVICE_NAME = "ApplicationServiceName";
    private static final String XML_TAG__DD_IPVERSION = "IPVersionSupport";
    /**
     * Equal to XML_TAG__IOMGMT__IPADDRESS; init registers the dyn handler with that constant, and
     * the dyn end handler compares against this one, which matches because the strings are equal.
     */
    private static final String XML_TAG__DD_IPADDRESS = "IPAddress";
    private static final String XML_TAG__IOMGMT__PROTOCOLS = "Protocols";

    /** Building an XML payload. */
    private static final String XML_PROCESSING_STATEMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * With ON and POST_JOB_STATEMENTS this spells out by hand the same Adapter, HardwareConfig,
     * Power nesting that createPowerPayload builds with RestXMLWriter.
     */
    private static final String PRE_JOB_STATEMENTS = "<io:Adapter xmlns:io=\"http://www.hp.com/schemas/imaging/con/ledm/iomgmt/2008/11/30\" xmlns:dd=\"http://www.hp.com/schemas/imaging/con/dictionaries/1.0/\"><io:HardwareConfig><dd:Power>";
    private static final String ON = "on";
    private static final String POST_JOB_STATEMENTS = "</dd:Power></io:HardwareConfig></io:Adapter>";

    /**
     * Schema descriptors handed to RestXMLWriter and to each write call; the first comma field is
     * the prefix (io, dd) that the hand-written blob also uses.
     */
    private static final String XML_SCHEMA__ADAPTER = "io,http://www.hp.com/schemas/imaging/con/ledm/iomgmt/*,";
    private static final String XML_SCHEMA__DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";

    /**
     * Tag-data keys for the adapter or network being built between its start and end tags, kept
     * apart from the root keys that hold the whole list.
     */
    private static final String STORAGE__TAG__ADAPTER = "Store_ADAPTER";
    private static final String STORAGE__TAG__WIFINETWORK = "Store_WIFINETWORK";

    /**
     * Written into each saved Bundle; processResource only restores URIs when the saved value
     * equals this, so raise it whenever the bundle keys change and older bundles fall back to a
     * manifest walk.
     */
    private static final int IOMGMT_BUNDLE_VERSION = 1;
    private static final String BUNDLE_KEY__VERSION = "iomgmtBundleVersion";
    private static final String BUNDLE_KEY__IO_CONFIG_URI = "ioConfigURI";
    private static final String BUNDLE_KEY__ADAPTERS_URI = "adaptersURI";

    /**
     * Manifest resource types, compared with equalsIgnoreCase against each node the manifest
     * parser reports.
     */
    private static final String IOMGMT_IO_CONFIG_RESOURCE_TYPE = "IoConfig";
    private static final String IOMGMT_PROTOCOLS_RESOURCE_TYPE = "Protocols";
    private static final String IOMGMT_ADAPTERS_RESOURCE_TYPE = "Adapters";

    /**
     * Adapter node types; their URIs are later used to decide which adapter a Profiles,
     * ActiveProfile or Protocols node belongs to.
     */
    private static final String IOMGMT_WIFI_ADAPTER_RESOURCE_TYPE = "WifiAdapter";
    private static final String IOMGMT_ACCESS_POINT_ADAPTER_RESOURCE_TYPE = "AccessPointAdapter";
    private static final String IOMGMT_USB_ADAPTER_RESOURCE_TYPE = "usbAdapter";
    private static final String IOMGMT_ETHERNET_ADAPTER_RESOURCE_TYPE = "EthernetAdapter";

    /**
     * These nodes are shared by all adapters and are told apart only by whether their full URI
     * contains an adapter URI already recorded.
     */
    private static final String IOMGMT_PROFILES_RESOURCE_TYPE = "Profiles";
    private static final String IOMGMT_ACTIVE_PROFILES_RESOURCE_TYPE = "ActiveProfile";
    /**
     * Also the tag-data key under which getWifiNetworks stores the WifiNetworks list for the
     * network end handler.
     */
    private static final String IOMGMT_WIFINETWORK_RESOURCE_TYPE = "WifiNetworks";

    /**
     * Each key pairs with one URI field; saveInstanceState and processResource must use the same
     * pairs.
     */
    private static final String BUNDLE_KEY__WIFI_ADAPTER_URI = "wifiAdaptersURI";
    private static final String BUNDLE_KEY__WIFI_PROFILES_URI = "profilesURI";
    private static final String BUNDLE_KEY__WIFI_ACTIVE_PROFILES_URI = "ActiveProfilesURI";
    private static final String BUNDLE_KEY__WIFI_PROTOCOL_URI = "protocolURI";
    private static final String BUNDLE_KEY__WIFI_WIFINETWORK_URI = "wifiWifiNetworksURI";
    private static final String BUNDLE_KEY__WIFI_WIFINETWORK_SSID_URI = "wifiWifiNetworksSSIDURI";

    private static final String BUNDLE_KEY__ACCESS_POINT_ADAPTER_URI = "accessPointAdaptersURI";
    private static final String BUNDLE_KEY__ACCESS_POINT_PROFILES_URI = "accessPointProfilesURI";
    private static final String BUNDLE_KEY__ACCESS_POINT_ACTIVE_PROFILES_URI = "AccessPointActiveProfilesURI";
    private static final String BUNDLE_KEY__ACCESS_POINT_PROTOCOL_URI = "accessPointProtocolURI";

    private static final String BUNDLE_KEY__ETHERNET_ADAPTER_URI = "ethernetAdaptersURI";
    private static final String BUNDLE_KEY__ETHERNET_PROFILES_URI = "ethernetProfilesURI";
    private static final String BUNDLE_KEY__ETHERNET_ACTIVE_PROFILES_URI = "EthernetActiveProfilesURI";
    private static final String BUNDLE_KEY__ETHERNET_PROTOCOL_URI = "ethernetProtocolURI";

    private static final String BUNDLE_KEY__USB_ADAPTER_URI = "usbAdaptersURI";
    private static final String BUNDLE_KEY__USB_PROFILES_URI = "usbProfilesURI";
    private static final String BUNDLE_KEY__USB_ACTIVE_PROFILES_URI = "UsbActiveProfilesURI";
    private static final String BUNDLE_KEY__USB_PROTOCOL_URI = "usbProtocolURI";

    /**
     * Fills the Info that GET_IOCONFIG_INFO stores under the IoConfig key; only Hostname and
     * DefaultHostname are registered for it.
     */
    private final RestXMLTagHandler.XMLEndTagHandler _dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(RestXMLTagHandler xmlTagHandler, RestXMLParser.XMLTagStack xmlTagStack, String namespace,
                String localName, final String data) {
            final Info cur = (Info)xmlTagHandler.getTagData(XML_TAG__IOMGMT__IO_CONFIG);
            // Empty element text is skipped, so an empty Hostname leaves the field null instead of
            // "".
            if (cur != null && !TextUtils.isEmpty(data)) {
                if (XML_TAG__DD3__HOSTNAME.equals(localName)) {
                    cur.hostName = data;
                } else if (XML_TAG__DD3__DEFAULTHOSTNAME.equals(localName)) {
                    cur.defaultHostName = data;
                }

            }
        }
    };

    /**
     * End handler for the protocol reply; writes into the ProtocolInfo that getIoCommandProtocol
     * stores under the Protocols key.
     */
    private final RestXMLTagHandler.XMLEndTagHandler _protocol_dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(RestXMLTagHandler xmlTagHandler, RestXMLParser.XMLTagStack xmlTagStack, String namespace,
                String localName, final String data) {
            if (mIsDebuggable) {
                Log.d(TAG, "XMLEndTagHandler Protocol localName" + localName + " data: " + data);
            }

            final ProtocolInfo cur = (ProtocolInfo)xmlTagHandler.getTagData(XML_TAG__IOMGMT__PROTOCOLS);
            if (cur != null && !TextUtils.isEmpty(data)) {
                if (XML_TAG__DD__IPV4ADDRESS.equals(localName)) {
                    cur.ipV4Address = data;
                } else if (XML_TAG__IOMGMT__IPADDRESS.equals(localName)) {
                    cur.ipV4Address = data;
                } else if (XML_TAG__DD__IPV6ADDRESS.equals(localName)) {
                    cur.ipV6Address = data;
                }
            }
        }
    };

    /**
     * Each Adapter start tag creates a fresh AdapterHardwareConfig under the storage key, so child
     * values from one adapter never land on the one before.
     */
    private final RestXMLTagHandler.XMLStartTagHandler _adapter_dd_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        public void process(RestXMLTagHandler xmlTagHandler, RestXMLParser.XMLTagStack xmlTagStack, String namespace,
                String localName, final Attributes attributes) {

            if (XML_TAG__IOMGMT__ADAPTER.equals(localName)) {
                AdapterHardwareConfig profile = new AdapterHardwareConfig();
                xmlTagHandler.setTagData(STORAGE__TAG__ADAPTER, profile);
            }
        }
    };

    /**
     * Registered for Adapter and each of its child tags; child tags only write when an Adapter is
     * open, since the storage key is null before the first Adapter start and after each Adapter
     * end.
     */
    private final RestXMLTagHandler.XMLEndTagHandler _adapter_dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(RestXMLTagHandler xmlTagHandler, RestXMLParser.XMLTagStack xmlTagStack, String namespace,
                String localName, final String data) {
            final AdapterHardwareConfig cur = (AdapterHardwareConfig)xmlTagHandler.
                    getTagData(STORAGE__TAG__ADAPTER);
            if (cur != null) {

                // The Adapter end tag closes the current entry: it is appended to the AdaptersInfo
                // that getIoAdapters put under the Adapters key, in document order.
                if (XML_TAG__IOMGMT__ADAPTER.equals(localName)) {
                    final AdaptersInfo adapters = (AdaptersInfo)xmlTagHandler.getTagData(IOMGMT_ADAPTERS_RESOURCE_TYPE);
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, cur.toString());
                    }
                    adapters.mAdapterHWConfig.add(cur);

                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, adapters.toString());
                    }
                    // clean up the store in the tag handler for next use
                    xmlTagHandler.setTagData(STORAGE__TAG__ADAPTER, null);
                } else if (XML_TAG__DD__POWER.equals(localName) && !TextUtils.isEmpty(data)) {
                    // Power, IsConnected and the other values are kept as the device's text;
                    // nothing here converts them to booleans or numbers.
                    cur.power = data;
                } else if (XML_TAG__DD_CONNECTON.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.isConnected = data;

                } else if (XML_TAG__DD_NAME.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.name = data;
                } else if (XML_TAG__DD_MACADDRESS.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.macAddress = data;

                } else if (XML_TAG__DD_DEVICE_PORT_TYPE.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.deviceConnectivityPortType = data;
                } else if (XML_TAG__DD_RESOURCE_URI.equals(localName) && !TextUtils.isEmpty(data)) {
                    // only keep URIs below the adapters resource
                    if (data.contains(IOMGMT_ADAPTERS)) {
                        // A ResourceURI without /IoMgmt/Adapters/ in it is ignored, so resourceURI
                        // stays null for that adapter.
                        cur.resourceURI = data;
                    }
                } else if (XML_TAG__IO_RESOURCE_TYPE.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.resourceType = data;
                } else if (XML_TAG__WIFI_SIGNAL_STRENGTH.equals(localName) && !TextUtils.isEmpty(data)) {
                    // SignalStrength is registered on both the adapter and network handlers; here
                    // it lands on the adapter entry.
                    cur.signalStrength = data;
                } // end else if ends
            } // end cur != null
        }
    };

    /**
     * Each WifiNetwork start tag opens a fresh entry under the network storage key.
     */
    private final RestXMLTagHandler.XMLStartTagHandler _wifinetwork_dd_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        public void process(RestXMLTagHandler xmlTagHandler, RestXMLParser.XMLTagStack xmlTagStack, String namespace,
                String localName, final Attributes attributes) {

            if (XML_TAG__IOMGMT_WIFINETWORK.equals(localName)) {
                WifiNetwork profile = new WifiNetwork();
                xmlTagHandler.setTagData(STORAGE__TAG__WIFINETWORK, profile);
            }
        }
    };

    /**
     * Fills the open WifiNetwork from its child end tags and appends it to the list when
     * WifiNetwork itself ends; tags outside a WifiNetwork see a null entry and are dropped.
     */
    private final RestXMLTagHandler.XMLEndTagHandler _wifinetwork_dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(RestXMLTagHandler xmlTagHandler, RestXMLParser.XMLTagStack xmlTagStack, String namespace,
                String localName, final String data) {
            final WifiNetwork cur = (WifiNetwork)xmlTagHandler.
                    getTagData(STORAGE__TAG__WIFINETWORK);
            if (cur != null) {

                if (XML_TAG__IOMGMT_WIFINETWORK.equals(localName)) {
                    // the network is complete, add it to the list of networks

                    final WifiNetworks wifiNetwork = (WifiNetworks)xmlTagHandler.
                            getTagData(IOMGMT_WIFINETWORK_RESOURCE_TYPE);
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "WifiNetwork: " + cur.toString());
                    }
                    // Appends in document order, so the list order is the order the device
                    // reported; the storage key is cleared right after so the next network starts
                    // empty.
                    wifiNetwork.mWifiNetworks.add(cur);

                    if (mIsDebuggable) {
                        deviceContext.log(Log.VERBOSE, TAG, "WifiNetworks:" + wifiNetwork.toString());
                    }
                    xmlTagHandler.setTagData(STORAGE__TAG__WIFINETWORK, null);
                } else if (XML_TAG__WIFI_SSID.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.ssid = data;
                    // The SSID is kept as received and also decoded two hex digits per character;
                    // a non-hex SSID makes Integer.parseInt throw out of the parse.
                    cur.ssidAscii = convertHexToString(data);
                } else if (XML_TAG__WIFI_BSSID.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.bssid = data;
                } else if (XML_TAG__WIFI_CHANNEL.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.channel = data;
                } else if (XML_TAG__WIFI_ENCRYPTION.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.encryptionType = data;
                } else if (XML_TAG__WIFI_SIGNAL_STRENGTH.equals(localName) && !TextUtils.isEmpty(data)) {
                    cur.signalStrength = data;
                } // end else if ends
            } // end cur != null
        }
    };

    /**
     * Writes SSID, EncryptionType and PassPhrase into the ActiveProfileInfo stored under the
     * ActiveProfile key; values that arrive empty are skipped.
     */
    private final RestXMLTagHandler.XMLEndTagHandler _active_profile_dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(RestXMLTagHandler xmlTagHandler, RestXMLParser.XMLTagStack xmlTagStack, String namespace,
                String localName, final String data) {

            final ActiveProfileInfo cur = (ActiveProfileInfo)xmlTagHandler.
                    getTagData(IOMGMT_ACTIVE_PROFILES_RESOURCE_TYPE);
            if (cur != null && !TextUtils.isEmpty(data)) {
                if (XML_TAG__WIFI_SSID.equals(localName)) {
                    cur.ssid = data;
                    cur.ssidAscii = convertHexToString(data);
                } else if (XML_TAG__WIFI_ENCRYPTION.equals(localName)) {
                    cur.encryptionType = data;
                } else if (XML_TAG__WIFI_PASSPHRASE.equals(localName)) {
                    cur.passPhrase = data;
                    // The passphrase is kept both as received and hex-decoded, the same way as the
                    // SSID.
                    cur.passPhraseAscii = convertHexToString(data);
                }
            }
        }
    };

    /**
     * Builds the IOConfigDynInfo from a flat run of elements, using tag data to remember context
     * between siblings.
     */
    private final RestXMLTagHandler.XMLEndTagHandler _io_config_dyn_dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        public void process(RestXMLTagHandler xmlTagHandler, RestXMLParser.XMLTagStack xmlTagStack, String namespace,
                String localName, final String data) {
            if (mIsDebuggable) {
                Log.d(TAG, "XMLEndTagHandler devMgmtIOConfigDynInfoHandler localName" + localName + " data: " + data);
            }
            final IOConfigDynInfo cur = (IOConfigDynInfo)xmlTagHandler.
                    getTagData(XML_TAG__IOMGMT__IO_CONFIG_DYN);
            if (cur != null && !TextUtils.isEmpty(data)) {
                // CurrentHostname is the source of the dyn host name, not Hostname as in the
                // IoConfig reply.
                if (XML_TAG__DD3_CURRENT_HOSTNAME.equals(localName)) {
                    cur.hostName = data;
                } else if (XML_TAG__DD_HARDWARE_ADDR.equals(localName)) {
                    cur.macAddress = data;
                } else if (XML_TAG__DD_APPLICATION_SUPPORT.equals(localName)) {
                    // remember the application type for the service name that follows
                    xmlTagHandler.setTagData(XML_TAG__DD_APPLICATION_SUPPORT, data);
                } else if (XML_TAG__DD_APPLICATION_SERVICE_NAME.equals(localName)) {
                    // Reads the ApplicationSupport text stored by the branch above, so a service
                    // name only counts when its support element ended before it.
                    String applicationSupport = (String)xmlTagHandler.
                            getTagData(XML_TAG__DD_APPLICATION_SUPPORT);
                    // Only the service name following an ApplicationSupport of exactly "Bonjour"
                    // (case-sensitive) is kept; other services are ignored, and a later Bonjour
                    // entry overwrites an earlier one.
                    if ("Bonjour".equals(applicationSupport)) {
                        cur.bonjourName = data;
                    }
                } else if (XML_TAG__DD_IPVERSION.equals(localName)) {
                    // remember the IP version for the address that follows
                    xmlTagHandler.setTagData(XML_TAG__DD_IPVERSION, data);

                } else if (XML_TAG__DD_IPADDRESS.equals(localName)) {
                    // Uses the last IPVersionSupport seen; equalsIgnoreCase means "IPv4" and
                    // "ipv4" both match, and an address seen before any version, or with another
                    // version, is dropped.
                    String ipVersion = (String)xmlTagHandler.
                            getTagData(XML_TAG__DD_IPVERSION);
                    if ("ipv4".equalsIgnoreCase(ipVersion)) {
                        cur.protocolInfo.ipV4Address = data;
                    }
                    if ("ipv6".equalsIgnoreCase(ipVersion)) {
                        cur.protocolInfo.ipV6Address = data;
                    }

                } // end else if ends
            } // end cur != null
        }
    };

    /**
     * Turns each pair of hex digits into one char of value 0 to 255, with no charset decoding; for
     * example "4142" gives 0x41 = 65 and 0x42 = 66, so "AB". A lone trailing digit is ignored, an
     * empty string gives "", and a non-hex pair throws NumberFormatException.
     */
    public String convertHexToString(String hex) {

        StringBuilder sb = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    // -------------------------------------------------------------
    // additional public members available to the printer resource, etc
    // -------------------------------------------------------------
    public final class Info {
        public String hostName = null;
        public String defaultHostName = null;

        private Info() {
        }

        @Override
        public String toString() {
            String infoString = " hostName: " + hostName + " defaultHostName: " + defaultHostName;
            return infoString;
        }
    }

    /**
     * Result of ACTIVE_PROFILE_INFO; the raw fields hold the device text and the Ascii fields its
     * hex-decoded form.
     */
    public final class ActiveProfileInfo {

        public String ssid = null;
        public String ssidAscii = null;
        public String encryptionType = null;
        public String passPhrase = null;
        public String passPhraseAscii = null;

        private ActiveProfileInfo() {

        }

        @Override
        public String toString() {
            // Leaves both passphrase fields out, so debug logging of this object does not print
            // them.
            String infoString = " ssid: " + ssid + " ssidAscii: " + ssidAscii + " encryption Type: " + encryptionType;
            return infoString;
        }
    }

    /**
     * Addresses from a Protocols reply, or the address pair inside IOConfigDynInfo.
     */
    public final class ProtocolInfo {
        public String ipV4Address = null;
        public String ipV6Address = null;

        private ProtocolInfo() {
        }

        @Override
        public String toString() {
            String infoString = " ipV4Address: " + ipV4Address + " ipv6Address " + ipV6Address;
            return infoString;
        }
    }

    /**
     * Result of GET_IOCONFIG_DYN; the dyn end handler fills the top-level fields and the nested
     * protocolInfo.
     */
    public final class IOConfigDynInfo {
        public ProtocolInfo protocolInfo = null;

        public String hostName = null;
        public String bonjourName = null;
        public String macAddress = null;

        private IOConfigDynInfo() {
            // Created up front so the dyn handler can write IP addresses without checking for
            // null.
            protocolInfo = new ProtocolInfo();
            Log.d(TAG, "IOConfigDynInfo constructor");
        }

        @Override
        public String toString() {
            String infoString = " hostName: " + hostName + " bonjourName: " + bonjourName + " macAddress: " + macAddress;
            infoString += protocolInfo.toString();
            return infoString;
        }
    }

    /**
     * Static list holder; it is empty, not null, when the device answers 204 with no networks.
     */
    public static final class WifiNetworks {
        public Vector<WifiNetwork> mWifiNetworks = new Vector<WifiNetwork>();

        @Override
        public String toString() {
            String wifiNetworks = " WifiNetworks: " + mWifiNetworks.toString();
            return wifiNetworks;

        }
    }

    /**
     * One scanned network; all fields are strings as sent, and ssidAscii is the hex-decoded SSID.
     */
    public final class WifiNetwork {
        public String ssid = null;
        public String ssidAscii = null;
        public String bssid = null;
        public String channel = null;
        public String encryptionType = null;
        public String signalStrength = null;

        @Override
        public String toString() {
            String infoString = " ssid: " + ssid + " ssidAscii: " + ssidAscii + " bssid: " + bssid;
            infoString += " channel: " + channel + " encryptionType: " + encryptionType;
            infoString += " SignalStrength: " + signalStrength;
            return infoString;
        }
    }

    /**
     * Holds adapters in reply order; getAdapterInfo and getWifiMacAddress search it by name.
     */
    public static final class AdaptersInfo {
        public Vector<AdapterHardwareConfig> mAdapterHWConfig = new Vector<AdapterHardwareConfig>();

        @Override
        public String toString() {
            String adapterString = " Adapter: " + mAdapterHWConfig.toString();
            return adapterString;

        }
    }

    /**
     * One Adapter element from the adapter list; fields stay null when the element is absent or
     * empty.
     */
    public final class AdapterHardwareConfig {

        public String name = null;
        public String power = null; // on off
        public String isConnected = null;

        public String macAddress = null;
        public String deviceConnectivityPortType = null;
        public String resourceType = null;
        public String resourceURI = null;
        public String signalStrength = null;

        private AdapterHardwareConfig() {

        }

        @Override
        public String toString() {
            String infoString = " name: " + name + " deviceConnectivityPortType: " + deviceConnectivityPortType;
            infoString += " power: " + power + " isConnected: " + isConnected;
            infoString += " macAddress: " + macAddress + " resourceType: " + resourceType + " resourceURI: " + resourceURI;
            infoString += " signalStrength: " + signalStrength;
            return infoString;
        }
    }

    /**
     * Carries the SSID, passphrase and encryption through the request queue as requestParams;
     * processRequest casts it back for SET_SSID_ASSOCIATION.
     */
    private static final class AssociationInfo {
        public String SSID;
        public String passPhrase;
        public String encryption;

        public AssociationInfo(String SSID, String passPhrase, String encryption) {
            this.SSID = SSID;
            this.passPhrase = passPhrase;
            this.encryption = encryption;
        }

        @Override
        public String toString() {
            // Omits the passphrase, so the request log in setSSIDAssocation shows only SSID and
            // encryption.
            String infoString = " SSID: " + SSID + " encryption: " + encryption;
            return infoString;
        }
    }
    // -------------------------------------------------------------

    private String ioMgmtIoConfigURI = "";
    /**
     * URI fields start as "" and are set by processResource; every later test uses
     * TextUtils.isEmpty, so "" and a null from a bundle both mean the resource was not offered.
     */
    private String ioMgmtAdaptersURI = "";
    private String ioMgmtWifiAdapterUri = "";
    private String ioMgmtAccessPointAdapterUri = "";
    private String ioMgmtEthernetAdapterUri = "";
    private String ioMgmtUsbAdapterUri = "";
    private String ioMgmtWifiProfileUri = "";
    private String ioMgmtAccessPointProfileUri = "";
    private String ioMgmtEthernetProfileUri = "";
    private String ioMgmtUsbProfileUri = "";
    private String ioMgmtWifiActiveProfileUri = "";
    private String ioMgmtAccessPointActiveProfileUri = "";
    private String ioMgmtEthernetActiveProfileUri = "";
    private String ioMgmtUsbActiveProfileUri = "";
    private String ioMgmtWifiProtocolUri = "";
    private String ioMgmtAccessPointProtocolUri = "";
    private String ioMgmtEthernetProtocolUri = "";
    private String ioMgmtUsbProtocolUri = "";

    /**
     * The first WifiNetworks node under the Wifi adapter gives the list URI; later ones give the
     * SSID URI.
     */
    private String ioMgmtWifiWifiNetworksUri = "";
    private String ioMgmtWifiWifiNetworksSSIDUri = "";
    /**
     * Built once in init and reused for every request of their kind; their tag data is scratch for
     * one parse and cleanupData runs after each one.
     */
    private RestXMLTagHandler ioMgmtInfoHandler;
    private RestXMLTagHandler ioMgmtActiveProfileHandler;
    private RestXMLTagHandler ioMgmtAdapterInfoHandler;
    private RestXMLTagHandler ioMgmtProtocolInfoHandler;
    private RestXMLTagHandler ioMgmtWifiNetworkHandler;


    AdaptersInfo adaptersInfo = null;

    /**
     * Set only by the IoConfigDyn branch of processResource and read by GET_IOCONFIG_DYN.
     */
    private String devMgmtIOConfigDynlUri = ""; // from the ledm:hpLedmIoConfigDyn manifest resource
    private RestXMLTagHandler devMgmtIOConfigDynInfoHandler;

    /**
     * True when the IoMgmt manifest offered an IoConfig URI.
     */
    Boolean mIsIoConfigSupported = false;

    /**
     * True only when all six URIs needed for Wifi setup are present.
     */
    Boolean mIsWirelessSetupSupported = false;

    /**
     * Handlers stay null until init succeeds.
     */
    IoMgmt() {

    }

    @Override
    String[] getSupportedResources() {
        // Both manifest types route here; processResource handles each in its own branch.
        String[] supportedManifestResourceTypes = {
                IOMGMT_RESOURCE_TYPE_MANIFEST, IO_CONFIG_RESOURCE_TYPE_DYN
        };
        return supportedManifestResourceTypes;
    }

    /**
     * @param powerState --- ON, OFF
     * @return -- the payload xml
     */
    private String createPowerPayload(String powerState) {

        // Stays null when the writer throws, and that null is what the caller then sends.
        String xmlPayload = null;
        try {

            RestXMLWriter writer = new RestXMLWriter(deviceContext.deviceXMLNSHandler,
                    XML_SCHEMA__ADAPTER,
                    XML_SCHEMA__DD);

            // Tags open Adapter, then HardwareConfig, write Power, then close in reverse order;
            // changing the order breaks the nesting.
            writer.writeStartTag(XML_SCHEMA__ADAPTER, XML_TAG__IOMGMT__ADAPTER, null);
            writer.writeStartTag(XML_SCHEMA__ADAPTER, XML_TAG__IO__HARDWARE_CONFIG, null);
            writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD_POWER, null, "%s", powerState);
            writer.writeEndTag(XML_SCHEMA__ADAPTER, XML_TAG__IO__HARDWARE_CONFIG);
            writer.writeEndTag(XML_SCHEMA__ADAPTER, XML_TAG__IOMGMT__ADAPTER);

            xmlPayload = writer.getXMLPayload();


        } catch (IllegalStateException e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.DEBUG, TAG, "xmlWriter: createPowerPayload IllegalStateException:" + e);
            }

            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.DEBUG, TAG, "xmlWriter: createPowerPayload IllegalArgumentException:" + e);
            }

            e.printStackTrace();
        }
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "xmlWriter: createPowerPayload xmlPayload: (devContext)" + xmlPayload);
        }
        if (mIsDebuggable) {
            Log.d(TAG, "xmlWriter: xmlPayload :" + xmlPayload);
        }

        return xmlPayload;
    }

    /**
     * Builds a fixed power-on document by concatenation, with no writer; it logs at error level on
     * every call, whatever the debug flag.
     */
    public final static String getSwitchOnXML() {
        StringBuilder blob = new StringBuilder();

        blob.append(XML_PROCESSING_STATEMENT);
        blob.append(PRE_JOB_STATEMENTS);
        blob.append(ON);
        blob.append(POST_JOB_STATEMENTS);
        Log.e(TAG, "getSwitchOnXML: " + blob.toString());
        return blob.toString();
    }

    /**
     * Builds the hand-made blob and the writer payload, logs both side by side, and returns only
     * the writer version; powerState is always on.
     */
    private String checkPayloads() {
        final String powerState = ON;
        final String xmlBlob = IoMgmt.getSwitchOnXML();
        final String xmlPayload = createPowerPayload(powerState);
        if (mIsDebuggable) {
            Log.e(TAG, "IOMGMT_COMMAND_SET_ADAPTER_POWER: \n xmlPayload = " +
                    xmlPayload +
                    "\n xmlBlob: " +
                    xmlBlob);
        }
        return xmlPayload;
    }

    /**
     * Builds the association body through SSIDAssosiationJobCreator and logs only the SSID,
     * encryption and body length, keeping the passphrase out of the log.
     */
    private String checkAssociationXMLPayloads(final String SSID, final String passPhrase, final String encryption) {

        if (mIsDebuggable) {
            Log.d(TAG, "checkAssociationXMLPayloads: " + SSID +
                    " encryption" + encryption);
        }

        final String payload = SSIDAssosiationJobCreator.getAssociationXML(SSID, passPhrase, encryption);

        if (mIsDebuggable) {
            Log.d(TAG, "checkAssociationXMLPayloads: payload length: " + (payload != null ? payload.length() : 0));
        }


        return payload;
    }


    /**
     * Runs the base init first and builds the tag handlers only when it returns 0; otherwise the
     * handler fields stay null and that status is returned.
     */
    @Override
    int init(Device dc) {
        if (mIsDebuggable) {
            Log.d(TAG, "IOMGMT: init");
        }
        int status = super.init(dc);
        if (status == 0) {

            ioMgmtInfoHandler = new RestXMLTagHandler();
            // Only Hostname and DefaultHostname are bound, so other IoConfig elements are skipped.
            ioMgmtInfoHandler.setXMLHandler(XML_TAG__DD3__HOSTNAME, null, _dd_subfield__end);

            ioMgmtInfoHandler.setXMLHandler(XML_TAG__DD3__DEFAULTHOSTNAME, null, _dd_subfield__end);

            // profiles stuff

            ioMgmtActiveProfileHandler = new RestXMLTagHandler();
            // Passphrase, SSID and encryption share one end handler, which branches on localName.
            ioMgmtActiveProfileHandler.setXMLHandler(XML_TAG__WIFI_SSID, null, _active_profile_dd_subfield__end);
            ioMgmtActiveProfileHandler.setXMLHandler(XML_TAG__WIFI_ENCRYPTION, null, _active_profile_dd_subfield__end);
            ioMgmtActiveProfileHandler.setXMLHandler(XML_TAG__WIFI_PASSPHRASE, null, _active_profile_dd_subfield__end);

            ioMgmtAdapterInfoHandler = new RestXMLTagHandler();
            ioMgmtAdapterInfoHandler.setXMLHandler(IOMGMT_ADAPTERS_RESOURCE_TYPE, null, null); // root tag, no handlers
            // Adapter needs the start handler to open each entry and the end handler to close it
            // into the list; the child tags below only need the end handler.
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__IOMGMT__ADAPTER, _adapter_dd_subfield__start, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_NAME, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_POWER, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_CONNECTON, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_MACADDRESS, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_DEVICE_PORT_TYPE, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_RESOURCE_URI, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__IO_RESOURCE_TYPE, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__WIFI_SIGNAL_STRENGTH, null, _adapter_dd_subfield__end);

            // protocols
            ioMgmtProtocolInfoHandler = new RestXMLTagHandler();
            // Both IPv4Address and IPAddress are bound, since the end handler accepts either as
            // the IPv4 address.
            ioMgmtProtocolInfoHandler.setXMLHandler(XML_TAG__DD__IPV4ADDRESS, null, _protocol_dd_subfield__end);
            ioMgmtProtocolInfoHandler.setXMLHandler(XML_TAG__DD__IPV6ADDRESS, null, _protocol_dd_subfield__end);
            ioMgmtProtocolInfoHandler.setXMLHandler(XML_TAG__IOMGMT__IPADDRESS, null, _protocol_dd_subfield__end);

            // wifi networks
            ioMgmtWifiNetworkHandler = new RestXMLTagHandler();
            ioMgmtWifiNetworkHandler.setXMLHandler(IOMGMT_WIFINETWORK_RESOURCE_TYPE, null, null); // root tag, no handlers
            // Like the adapter list, WifiNetwork needs start and end handlers so each network gets
            // its own object.
            ioMgmtWifiNetworkHandler.setXMLHandler(XML_TAG__IOMGMT_WIFINETWORK, _wifinetwork_dd_subfield__start,
                    _wifinetwork_dd_subfield__end);
            ioMgmtWifiNetworkHandler.setXMLHandler(XML_TAG__WIFI_SSID, null, _wifinetwork_dd_subfield__end);
            ioMgmtWifiNetworkHandler.setXMLHandler(XML_TAG__WIFI_BSSID, null, _wifinetwork_dd_subfield__end);
            ioMgmtWifiNetworkHandler.setXMLHandler(XML_TAG__WIFI_ENCRYPTION, null, _wifinetwork_dd_subfield__end);
            ioMgmtWifiNetworkHandler.setXMLHandler(XML_TAG__WIFI_CHANNEL, null, _wifinetwork_dd_subfield__end);
            ioMgmtWifiNetworkHandler.setXMLHandler(XML_TAG__WIFI_SIGNAL_STRENGTH, null, _wifinetwork_dd_subfield__end);

            // ioConfigDyn
            devMgmtIOConfigDynInfoHandler = new RestXMLTagHandler();
            // Each dyn element is bound to the same end handler, which branches on localName.
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD3_CURRENT_HOSTNAME, null,
                    _io_config_dyn_dd_subfield__end);  // the host name piece

            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD_HARDWARE_ADDR, null,
                    _io_config_dyn_dd_subfield__end);

            // IPVersionSupport is bound so its end handler can store the version that the
            // IPAddress binding below relies on.
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD_IPVERSION, null,
                    _io_config_dyn_dd_subfield__end);
            // tags for protocol info
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__IOMGMT__IPADDRESS, null,
                    _io_config_dyn_dd_subfield__end);

            // application info  to chose the bonjour name
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD_APPLICATION_SUPPORT, null,
                    _io_config_dyn_dd_subfield__end);

            // ApplicationServiceName is read against the ApplicationSupport stored just before it.
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD_APPLICATION_SERVICE_NAME, null,
                    _io_config_dyn_dd_subfield__end);
        }
        return status;
    }

    /**
     * Saves the IoMgmt URIs with the bundle version; the dyn URI is not saved, since that branch
     * of processResource always takes it from resourceURI.
     */
    @Override
    Bundle saveInstanceState() {
        if (mIsDebuggable) {
            Log.d(TAG, "saveInstanceState");
        }

        Bundle saveState = new Bundle();
        saveState.putInt(BUNDLE_KEY__VERSION, IOMGMT_BUNDLE_VERSION);
        saveState.putString(BUNDLE_KEY__IO_CONFIG_URI, ioMgmtIoConfigURI);
        saveState.putString(BUNDLE_KEY__ADAPTERS_URI, ioMgmtAdaptersURI);
        saveState.putString(BUNDLE_KEY__WIFI_ADAPTER_URI, ioMgmtWifiAdapterUri);
        saveState.putString(BUNDLE_KEY__WIFI_PROFILES_URI, ioMgmtWifiProfileUri);
        saveState.putString(BUNDLE_KEY__WIFI_ACTIVE_PROFILES_URI, ioMgmtWifiActiveProfileUri);
        saveState.putString(BUNDLE_KEY__WIFI_PROTOCOL_URI, ioMgmtWifiProtocolUri);
        saveState.putString(BUNDLE_KEY__WIFI_WIFINETWORK_URI, ioMgmtWifiWifiNetworksUri);
        saveState.putString(BUNDLE_KEY__WIFI_WIFINETWORK_SSID_URI, ioMgmtWifiWifiNetworksSSIDUri);

        saveState.putString(BUNDLE_KEY__ACCESS_POINT_ADAPTER_URI, ioMgmtAccessPointAdapterUri);
        saveState.putString(BUNDLE_KEY__ACCESS_POINT_PROFILES_URI, ioMgmtAccessPointProfileUri);
        saveState.putString(BUNDLE_KEY__ACCESS_POINT_ACTIVE_PROFILES_URI, ioMgmtAccessPointActiveProfileUri);
        saveState.putString(BUNDLE_KEY__ACCESS_POINT_PROTOCOL_URI, ioMgmtAccessPointProtocolUri);

        saveState.putString(BUNDLE_KEY__ETHERNET_ADAPTER_URI, ioMgmtEthernetAdapterUri);
        saveState.putString(BUNDLE_KEY__ETHERNET_PROFILES_URI, ioMgmtEthernetProfileUri);
        saveState.putString(BUNDLE_KEY__ETHERNET_ACTIVE_PROFILES_URI, ioMgmtEthernetActiveProfileUri);
        saveState.putString(BUNDLE_KEY__ETHERNET_PROTOCOL_URI, ioMgmtEthernetProtocolUri);

        saveState.putString(BUNDLE_KEY__USB_ADAPTER_URI, ioMgmtUsbAdapterUri);
        saveState.putString(BUNDLE_KEY__USB_PROFILES_URI, ioMgmtUsbProfileUri);
        saveState.putString(BUNDLE_KEY__USB_ACTIVE_PROFILES_URI, ioMgmtUsbActiveProfileUri);
        saveState.putString(BUNDLE_KEY__USB_PROTOCOL_URI, ioMgmtUsbProtocolUri);

        return saveState;
    }

    /**
     * Handles one manifest resource type per call and returns 0 when usable, 1 when IoMgmt offers
     * neither IoConfig nor Adapters, and 57005 for an unknown type or a null dyn URI.
     */
    @Override
    int processResource(String resourceType, final String resourceURI, final ManifestParser mp, final Bundle savedResource) {

        // Always true here, so the Wifi setup flag depends only on the six URIs checked below.
        boolean wirelessSetupAvailable = true;
        if (mIsDebuggable) {
            Log.d(TAG, " IOMGMT: processResource entry: " +
                    " resourceType " + resourceType + " resourceURI: " + resourceURI);
        }

        // Reset before the type is checked; only the IoMgmt manifest branch sets it again.
        mIsIoConfigSupported = false;
        int processResourceStatus = 57005;

        if (IO_CONFIG_RESOURCE_TYPE_DYN.equals(resourceType)) {
            // The dyn resource needs no manifest walk; its URI is taken directly, and only a null
            // URI counts as unsupported.
            devMgmtIOConfigDynlUri = resourceURI;
            if (devMgmtIOConfigDynlUri != null) {
                processResourceStatus = 0;
            } else {
                processResourceStatus = 57005;
            }
            if (mIsDebuggable) {
                if (processResourceStatus == 0) {
                    deviceContext.log(Log.ERROR, TAG, "devMgmtIOConfigDynlUri: " + devMgmtIOConfigDynlUri);
                    Log.e(TAG, "devMgmtIOConfigDynlUri: " + devMgmtIOConfigDynlUri);
                } else {
                    deviceContext.log(Log.ERROR, TAG, "devMgmtIOConfigDynlUri: not supported (fine typically supported in Laserjet ");
                    Log.e(TAG, "devMgmtIOConfigDynlUri: not supported (fine typically supported in Laserjet ");
                }
            }
        } else if (IOMGMT_RESOURCE_TYPE_MANIFEST.equals(resourceType)) {

            Log.d(TAG, " IOMGMT ****: IOMGMT_RESOURCE_TYPE_MANIFEST **** " );
            if (null != savedResource) {
                Log.d(TAG, " IOMGMT ****: IOMGMT_RESOURCE_TYPE_MANIFEST have savedInstanceState " + savedResource.getInt(BUNDLE_KEY__VERSION));
            }

            // use the saved URIs if the bundle version matches, otherwise walk the manifest
            if (savedResource != null && savedResource.getInt(BUNDLE_KEY__VERSION) == IOMGMT_BUNDLE_VERSION) {
                // A matching bundle version restores every URI without touching the manifest
                // parser.
                if (mIsDebuggable) {
                    Log.d(TAG, "IOMGMT processResource: pulling info from savedResource ");
                }

                // Bundle.getString returns null for a key that is absent, which the isEmpty checks
                // below treat like "".
                ioMgmtIoConfigURI = savedResource.getString(BUNDLE_KEY__IO_CONFIG_URI);
                ioMgmtAdaptersURI = savedResource.getString(BUNDLE_KEY__ADAPTERS_URI);
                ioMgmtWifiAdapterUri = savedResource.getString(BUNDLE_KEY__WIFI_ADAPTER_URI);
                ioMgmtWifiProfileUri = savedResource.getString(BUNDLE_KEY__WIFI_PROFILES_URI);
                ioMgmtWifiActiveProfileUri = savedResource.getString(BUNDLE_KEY__WIFI_ACTIVE_PROFILES_URI);
                ioMgmtWifiProtocolUri = savedResource.getString(BUNDLE_KEY__WIFI_PROTOCOL_URI);
                ioMgmtWifiWifiNetworksUri = savedResource.getString(BUNDLE_KEY__WIFI_WIFINETWORK_URI);
                ioMgmtWifiWifiNetworksSSIDUri = savedResource.getString(BUNDLE_KEY__WIFI_WIFINETWORK_SSID_URI);

                ioMgmtAccessPointAdapterUri = savedResource.getString(BUNDLE_KEY__ACCESS_POINT_ADAPTER_URI);
                ioMgmtAccessPointProfileUri = savedResource.getString(BUNDLE_KEY__ACCESS_POINT_PROFILES_URI);
                ioMgmtAccessPointActiveProfileUri = savedResource.getString(BUNDLE_KEY__ACCESS_POINT_ACTIVE_PROFILES_URI);
                ioMgmtAccessPointProtocolUri = savedResource.getString(BUNDLE_KEY__ACCESS_POINT_PROTOCOL_URI);

                ioMgmtEthernetAdapterUri = savedResource.getString(BUNDLE_KEY__ETHERNET_ADAPTER_URI);
                ioMgmtEthernetProfileUri = savedResource.getString(BUNDLE_KEY__ETHERNET_PROFILES_URI);
                ioMgmtEthernetActiveProfileUri = savedResource.getString(BUNDLE_KEY__ETHERNET_ACTIVE_PROFILES_URI);
                ioMgmtEthernetProtocolUri = savedResource.getString(BUNDLE_KEY__ETHERNET_PROTOCOL_URI);

                ioMgmtUsbAdapterUri = savedResource.getString(BUNDLE_KEY__USB_ADAPTER_URI);
                ioMgmtUsbProfileUri = savedResource.getString(BUNDLE_KEY__USB_PROFILES_URI);
                ioMgmtUsbActiveProfileUri = savedResource.getString(BUNDLE_KEY__USB_ACTIVE_PROFILES_URI);
                ioMgmtUsbProtocolUri = savedResource.getString(BUNDLE_KEY__USB_PROTOCOL_URI);

            } else if (mp != null) {
                if (mIsDebuggable) {
                    Log.d(TAG, "IOMGMT processResource: resourceType " + resourceType + " resourceURI: " + resourceURI +
                            " Current Version Bundle: " + IOMGMT_BUNDLE_VERSION +
                            " existing bundle version: " + ((savedResource != null) ? savedResource.getInt(BUNDLE_KEY__VERSION) :
                            "no version as no savedInstanceState"));
                }
                // The callback runs once per manifest node and sorts each full URI into a field by
                // type; with neither a matching bundle nor a parser, the fields keep earlier
                // values.
                mp.parseManifest(resourceURI, new ManifestParser.ManifestResourceCallback() {
                    @Override
                    public void resourceNode(final boolean root, final String resourceType,
                            final String relativeURI, final String fullURI) {
                            // Nodes without a type are skipped.
                            if (resourceType != null) {
                            if (IOMGMT_IO_CONFIG_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtIoConfigURI = fullURI;
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtIoConfigURI: " + ioMgmtIoConfigURI);
                                }
                            } else if (IOMGMT_ADAPTERS_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtAdaptersURI = fullURI;
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtAdaptersURI: " + ioMgmtAdaptersURI);
                                }
                            } else if (IOMGMT_WIFI_ADAPTER_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtWifiAdapterUri = fullURI;
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtWifiAdapterUri: " + ioMgmtWifiAdapterUri);
                                }
                            } else if (IOMGMT_ACCESS_POINT_ADAPTER_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtAccessPointAdapterUri = fullURI;

                                if (mIsDebuggable) {
                                    deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtAccessPointAdapterUri: " + ioMgmtAccessPointAdapterUri);
                                }
                            } else if (IOMGMT_ETHERNET_ADAPTER_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtEthernetAdapterUri = fullURI;
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtEthernetAdapterUri: " + ioMgmtEthernetAdapterUri);
                                }
                            } else if (IOMGMT_USB_ADAPTER_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtUsbAdapterUri = fullURI;
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtUsbAdapterUri: " + ioMgmtUsbAdapterUri);
                                }
                            } else if (IOMGMT_PROFILES_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                // A Profiles node is given to the first adapter whose URI it
                                // contains, checking Wifi, access point, Ethernet, then USB, so it
                                // only matches when that adapter node came earlier; otherwise it
                                // is logged and dropped.
                                if (!TextUtils.isEmpty(ioMgmtWifiAdapterUri) &&
                                        fullURI.contains(ioMgmtWifiAdapterUri)) {
                                    ioMgmtWifiProfileUri = fullURI;
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.WARN, TAG, "! ioMgmtWifiProfileUri: " + ioMgmtWifiProfileUri);
                                    }
                                } else if (!TextUtils.isEmpty(ioMgmtAccessPointAdapterUri) &&
                                        fullURI.contains(ioMgmtAccessPointAdapterUri)) {
                                    ioMgmtAccessPointProfileUri = fullURI;
                                } else if (!TextUtils.isEmpty(ioMgmtEthernetAdapterUri) &&
                                        fullURI.contains(ioMgmtEthernetAdapterUri)) {
                                    ioMgmtEthernetProfileUri = fullURI;
                                } else if (!TextUtils.isEmpty(ioMgmtUsbAdapterUri) &&
                                        fullURI.contains(ioMgmtUsbAdapterUri)) {
                                    ioMgmtUsbProfileUri = fullURI;
                                } else {
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.WARN, TAG, "! fullURI does not contain adapterUri" + fullURI);
                                    }
                                }
                            } else if (IOMGMT_ACTIVE_PROFILES_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                // Same containment rule and check order as Profiles, applied to
                                // ActiveProfile nodes.
                                if (!TextUtils.isEmpty(ioMgmtWifiAdapterUri) &&
                                        fullURI.contains(ioMgmtWifiAdapterUri)) {
                                    ioMgmtWifiActiveProfileUri = fullURI;
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.WARN, TAG, "! ioMgmtWifiActiveProfileUri: " + ioMgmtWifiActiveProfileUri);
                                    }
                                } else if (!TextUtils.isEmpty(ioMgmtAccessPointAdapterUri) &&
                                        fullURI.contains(ioMgmtAccessPointAdapterUri)) {
                                    ioMgmtAccessPointActiveProfileUri = fullURI;
                                } else if (!TextUtils.isEmpty(ioMgmtEthernetAdapterUri) &&
                                        fullURI.contains(ioMgmtEthernetAdapterUri)) {
                                    ioMgmtEthernetActiveProfileUri = fullURI;
                                } else if (!TextUtils.isEmpty(ioMgmtUsbAdapterUri) &&
                                        fullURI.contains(ioMgmtUsbAdapterUri)) {
                                    ioMgmtUsbActiveProfileUri = fullURI;
                                } else if (mIsDebuggable) {
                                    deviceContext.log(Log.WARN, TAG, "!ioMgmtWifiActiveProfileUri fullURI does not contain adapterUri" + fullURI);
                                }

                            } else if (IOMGMT_PROTOCOLS_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                // Same rule again for Protocols; an unmatched node leaves every
                                // protocol URI as it was.
                                if (!TextUtils.isEmpty(ioMgmtWifiAdapterUri) &&
                                        fullURI.contains(ioMgmtWifiAdapterUri)) {
                                    ioMgmtWifiProtocolUri = fullURI;
                                } else if (!TextUtils.isEmpty(ioMgmtAccessPointAdapterUri) &&
                                        fullURI.contains(ioMgmtAccessPointAdapterUri)) {
                                    ioMgmtAccessPointProtocolUri = fullURI;
                                } else if (!TextUtils.isEmpty(ioMgmtEthernetAdapterUri) &&
                                        fullURI.contains(ioMgmtEthernetAdapterUri)) {
                                    ioMgmtEthernetProtocolUri = fullURI;
                                } else if (!TextUtils.isEmpty(ioMgmtUsbAdapterUri) &&
                                        fullURI.contains(ioMgmtUsbAdapterUri)) {
                                    ioMgmtUsbProtocolUri = fullURI;
                                } else {
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.WARN, TAG, "! ioMgmtWifiProtocolUri: " + ioMgmtWifiProtocolUri);
                                    }
                                }
                            } else if (IOMGMT_WIFINETWORK_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                // the first WifiNetworks entry is the list, a later one is the per-SSID resource
                                if (!TextUtils.isEmpty(ioMgmtWifiWifiNetworksUri) &&
                                        !TextUtils.isEmpty(ioMgmtWifiAdapterUri) &&
                                        fullURI.contains(ioMgmtWifiAdapterUri)) {
                                    // Only reached once the list URI is set, so with two
                                    // WifiNetworks nodes under the Wifi adapter the first becomes
                                    // the list URI and the second the SSID URI; a third would
                                    // overwrite the SSID URI.
                                    ioMgmtWifiWifiNetworksSSIDUri = fullURI;
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.WARN, TAG, "! ioMgmtWifiWifiNetworksSSIDUri: " + ioMgmtWifiWifiNetworksSSIDUri);
                                    }

                                } else if (!TextUtils.isEmpty(ioMgmtWifiAdapterUri) &&
                                        fullURI.contains(ioMgmtWifiAdapterUri)) {
                                    // First WifiNetworks node under the Wifi adapter, or one seen
                                    // before any list URI was set.
                                    ioMgmtWifiWifiNetworksUri = fullURI;
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.WARN, TAG, "! ioMgmtWifiWifiNetworksUri: " + ioMgmtWifiWifiNetworksUri);
                                    }
                                }
                            }

                        }

                    }
                });
            }

            // Depends only on the IoConfig URI; the adapter URIs play no part here.
            mIsIoConfigSupported = TextUtils.isEmpty(ioMgmtIoConfigURI) ? false : true;
            // Wifi setup needs IoConfig, Adapters, the Wifi adapter and its profile, active
            // profile and protocol URIs; one empty URI makes it false, for example an adapter with
            // no Protocols node.
            mIsWirelessSetupSupported = (TextUtils.isEmpty(ioMgmtIoConfigURI) ||
                    TextUtils.isEmpty(ioMgmtAdaptersURI) ||
                    TextUtils.isEmpty(ioMgmtWifiAdapterUri) ||
                    TextUtils.isEmpty(ioMgmtWifiProfileUri) ||
                    TextUtils.isEmpty(ioMgmtWifiActiveProfileUri) ||
                    TextUtils.isEmpty(ioMgmtWifiProtocolUri)) ?
                    false : wirelessSetupAvailable;

            if (mIsWirelessSetupSupported) {

                if (mIsDebuggable) {
                    deviceContext.log(Log.ERROR, TAG, "IoMgmt: processResource: ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI +
                            "\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI +
                            "\n  ioMgmtWifiAdapterUri: " + ioMgmtWifiAdapterUri +
                            "\n  ioMgmtWifiProfileUri: " + ioMgmtWifiProfileUri +
                            "\n  ioMgmtWifiActiveProfileUri: " + ioMgmtWifiActiveProfileUri +
                            "\n  ioMgmtWifiProtocolUri: " + ioMgmtWifiProtocolUri +
                            "\n  ioMgmtWifiWifiNetworksUri: " + ioMgmtWifiWifiNetworksUri +
                            "\n  ioMgmtWifiWifiNetworksSSIDUri: " + ioMgmtWifiWifiNetworksSSIDUri
                    );
                }
            }

            // Dumps every adapter's URI set when debugging, whichever branch filled them.
            logMgmtUri();

            // Returns 1 only when both IoConfig and Adapters are missing; either one alone is
            // enough to register.
            if (!mIsIoConfigSupported && TextUtils.isEmpty(ioMgmtAdaptersURI)) {
                processResourceStatus = 1;
                if (mIsDebuggable) {
                    deviceContext.log(Log.WARN, TAG, "processResource: ioMgmtIoConfig not supported  (ok as not all device supported this");
                }
            } else {
                if (mIsDebuggable) {

                    Log.d(TAG, "IoMgmt: processResource: ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI + " ioMgmtAdaptersURI " + ioMgmtAdaptersURI );
                }
                // Registers this object under the fake type that the static request methods queue
                // under, then reports 0.
                deviceContext.addSupportedResource(IOMGMT_RESOURCE_TYPE_FAKE, this);
                processResourceStatus = 0;

            }
        }

        if (mIsDebuggable) {
            Log.d(TAG, "processResource  returnCode " + processResourceStatus);
        }
        return processResourceStatus;
    }

    /**
     * Four debug dumps, one per adapter kind; it reads the fields and changes nothing.
     */
    private void logMgmtUri() {
        if (mIsDebuggable) {
            Log.e(TAG, "IoMgmt: processResource: ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI +
                    "\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI +
                    "\n  ioMgmtWifiAdapterUri: " + ioMgmtWifiAdapterUri +
                    "\n  ioMgmtWifiProfileUri: " + ioMgmtWifiProfileUri +
                    "\n  ioMgmtWifiActiveProfileUri: " + ioMgmtWifiActiveProfileUri +
                    "\n  ioMgmtWifiProtocolUri: " + ioMgmtWifiProtocolUri +
                    "\n  ioMgmtWifiWifiNetworksUri: " + ioMgmtWifiWifiNetworksUri +
                    "\n  ioMgmtEthernetProtocolUri: " + ioMgmtEthernetProtocolUri
            );

        }
        if (mIsDebuggable) {
            Log.e(TAG, "IoMgmt: processResource AccessPointAdapter : ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI +
                    "\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI +
                    "\n  ioMgmtAccessPointAdapterUri: " + ioMgmtAccessPointAdapterUri +
                    "\n  ioMgmtAccessPointProfileUri: " + ioMgmtAccessPointProfileUri +
                    "\n  ioMgmtAccessPointActiveProfileUri: " + ioMgmtAccessPointActiveProfileUri +
                    "\n  ioMgmtAccessPointProtocolUri: " + ioMgmtAccessPointProtocolUri);
        }
        if (mIsDebuggable) {
            Log.e(TAG, "IoMgmt: processResource EthernetAdapter : ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI +
                    "\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI +
                    "\n  ioMgmtEthernetAdapterUri: " + ioMgmtEthernetAdapterUri +
                    "\n  ioMgmtEthernetProfileUri: " + ioMgmtEthernetProfileUri +
                    "\n  ioMgmtEthernetActiveProfileUri: " + ioMgmtEthernetActiveProfileUri +
                    "\n  ioMgmtEthernetProtocolUri: " + ioMgmtEthernetProtocolUri);
        }
        if (mIsDebuggable) {
            Log.e(TAG, "IoMgmt: processResource UsbAdapter : ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI +
                    "\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI +
                    "\n  ioMgmtUsbAdapterUri: " + ioMgmtUsbAdapterUri +
                    "\n  ioMgmtUsbProfileUri: " + ioMgmtUsbProfileUri +
                    "\n  ioMgmtUsbActiveProfileUri: " + ioMgmtUsbActiveProfileUri +
                    "\n  ioMgmtUsbProtocolUri: " + ioMgmtUsbProtocolUri);
        }
    }

    /** Handles responses from Io root and sub resources. */
    @Override
    Message processRequest(int command, Object requestParams, int requestCode) {

        // Every path ends in a Message whose what is requestCode, arg1 the result code and obj the
        // result or failure detail.
        if (mIsDebuggable) {
            Log.d(TAG, " IoMgmt - processRequest called RequestID: " + requestCode);
        }
        Message message = null;

        String adapterType = null;

        // 9 is the failure code; the callers below use arg1 == 9 to decide on an HTTP retry.
        int returnCode = 9;

        switch (command) {
            case IOMGMT_COMMAND_GET_IOCONFIG_INFO: {

                // IoConfig is read over plain HTTP only, with no secure attempt and no retry.
                Device.HttpRequestResponsePair data =
                        deviceContext.doHttpGet(ioMgmtIoConfigURI, null, 0);

                IoMgmt.Info ioInfo = null;
                if (data.response != null) {
                    switch (data.response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK: {
                            if (mIsDebuggable) {
                                deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID:  HttpStatus.SC_OK " + requestCode);
                            }
                            // The Info is stored as tag data before parsing so the end handler has
                            // somewhere to write; only a 200 yields a non-null Info and code 0.
                            ioInfo = new IoMgmt.Info();
                            ioMgmtInfoHandler.setTagData(XML_TAG__IOMGMT__IO_CONFIG, ioInfo);
                            deviceContext.parseXMLResponse(data, ioMgmtInfoHandler, 0);

                            returnCode = 0;

                        }
                        break;

                        default: {
                            break;
                        }
                    }

                    // Runs after parsing on each path that got a response, including non-200 ones.
                    deviceContext.httpConsumeContent();
                } else if (data.exception != null) {
                    if (mIsDebuggable) {
                        Log.e(TAG, "processRequest: Exception:  " +
                                String.format("Http %s response: %s\nfailed with I/O exception",
                                data.request.getMethod(), data.request.getURI().toString()) +
                                "  Exception: " +
                                data.exception + " cause:" + data.exception.getCause());
                    }
                }

                // Runs whether or not a response arrived; ioInfo still holds the filled object, so
                // the result survives this call.
                ioMgmtInfoHandler.cleanupData();

                if (ioInfo != null) {
                    if (mIsDebuggable) {
                        Log.e(TAG, "ioConfig: " + ioMgmtIoConfigURI + "processRequest: info: " + ioInfo.toString());
                    }
                }

                // On failure obj is null and arg1 stays 9.
                message = Message.obtain(null, requestCode, returnCode, 0, ioInfo);
                break;
            }
            case IOMGMT_COMMAND_ADAPTER_INFO: {
                if (mIsDebuggable) {
                    Log.d(TAG, "IOMGMT_COMMAND_ADAPTER_INFO ");
                }

                // Tries HTTPS first, then repeats the whole request over HTTP when the secure
                // attempt reports 9.
                message = getIoAdapters(command, requestParams, requestCode, true);
                if (message.arg1 == 9) {
                    // secure request failed, retry over http
                    if (mIsDebuggable) {
                        Log.d(TAG, "IOMGMT_COMMAND_ADAPTER_INFO  transaction failed try insecure connection");
                    }

                    message = getIoAdapters(command, requestParams, requestCode, false);
                }
                break;
            }
            case IOMGMT_COMMAND_ACTIVE_PROFILE_INFO: {

                if (mIsDebuggable) {
                    Log.d(TAG, "IOMGMT_COMMAND_ACTIVE_PROFILE_INFO: entry AdapterType: " + adapterType + " ioMgmtProtocolUri: " + requestParams);
                }

                // the active profile carries the passphrase, so it is only requested over https
                message = getAdapterActiveProfile(command, requestParams, requestCode, true);
                // The active profile is not retried over HTTP; a failed secure request is only
                // logged.
                if (message.arg1 == 9) {
                    if (mIsDebuggable) {
                        Log.d(TAG, "IOMGMT_COMMAND_ACTIVE_PROFILE_INFO  transaction failed");
                    }
                }

                break;
            }

            case IOMGMT_COMMAND_SET_ADAPTER_POWER: {
                // set the adapter power state (on / off)

                returnCode = 9;
                // Builds an on payload; this command takes no power state from the caller.
                final String xmlPayload = checkPayloads();

                try {
                    // Puts to the Wifi adapter URI over HTTPS only; any status but 200 leaves the
                    // code at 9.
                    Device.HttpRequestResponsePair xmlResponse = deviceContext.doHttpsPut(ioMgmtWifiAdapterUri,
                            null, IOMGMT_CONTENT_TYPE, xmlPayload, 0);
                    if (xmlResponse.response != null) {
                        final int httpsPutStatusCode = xmlResponse.response.getStatusLine().getStatusCode();
                        switch (httpsPutStatusCode) {
                            case HttpStatus.SC_OK: {
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.DEBUG, TAG, "IOMGMT_COMMAND_SET_ADAPTER_POWER: response OK: " + httpsPutStatusCode);
                                }
                                returnCode = 0;
                                break;
                            }
                            // leave the default as a failure.
                            default: {
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.DEBUG, TAG, "IOMGMT_COMMAND_SET_ADAPTER_POWER:response not SC_OK: " + httpsPutStatusCode);
                        }
                        break;
                    }
                }
            }

        } catch (Exception e) {
            if (mIsDebuggable) {
                deviceContext.log(Log.ERROR, TAG, "IOMGMT_COMMAND_SET_ADAPTER_POWER:  Exception" + e);
                            }
                        }
                        // obj is the payload that was sent, not a parsed reply.
                        message = Message.obtain(null, requestCode, returnCode, 0, xmlPayload);
                        break;
                    }

                case IOMGMT_COMMAND_SET_SSID_ASSOCIATION: {

                    returnCode = 9;
                    // requestParams must be the AssociationInfo queued by setSSIDAssocation;
                    // anything else throws ClassCastException here, before the try block.
                    AssociationInfo assInfo = (AssociationInfo)requestParams;
                    final String xmlAssociationPayload = checkAssociationXMLPayloads(assInfo.SSID, assInfo.passPhrase,
                            assInfo.encryption);
                    try {
                        // Puts the association body to the Wifi active profile URI over HTTPS; 200
                        // and 204 both count as success.
                        Device.HttpRequestResponsePair xmlResponse = deviceContext.doHttpsPut(ioMgmtWifiActiveProfileUri,
                                null, IOMGMT_CONTENT_TYPE, xmlAssociationPayload, 0);
                        if (xmlResponse.response != null) {
                            final int httpsPutStatusCode = xmlResponse.response.getStatusLine().getStatusCode();
                            switch (httpsPutStatusCode) {
                                case HttpStatus.SC_OK: {
                                    if (mIsDebuggable) {
                                        Log.d(TAG, "IOMGMT_COMMAND_SET_SSID_ASSOCIATION: response OK: " + httpsPutStatusCode);
                                    }
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.DEBUG, TAG,
                                                "IOMGMT_COMMAND_SET_SSID_ASSOCIATION: response OK: " + httpsPutStatusCode);
                                    }
                                    returnCode = 0;
                                    break;
                                }
                                case HttpStatus.SC_NO_CONTENT: {
                                    if (mIsDebuggable) {
                                        Log.d(TAG, "IOMGMT_COMMAND_SET_SSID_ASSOCIATION: SC_NO_CONTENT: " + httpsPutStatusCode);
                                    }
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.DEBUG, TAG,
                                                "IOMGMT_COMMAND_SET_SSID_ASSOCIATION: SC_NO_CONTENT, mapping to Device.RequestOK: " + httpsPutStatusCode);
                                    }
                                    // no content is treated as success
                                    returnCode = 0;

                                    break;
                                }
                                default: {
                                    if (mIsDebuggable) {
                                        deviceContext.log(Log.DEBUG, TAG,
                                                "IOMGMT_COMMAND_SET_SSID_ASSOCIATION not SC_OK: " + httpsPutStatusCode);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (mIsDebuggable) {
                            deviceContext.log(Log.ERROR, TAG, "IOMGMT_COMMAND_SET_SSID_ASSOCIATION:  Exception" + e);
                        }
                    }
                    // obj is the association body, which includes the passphrase, not a parsed
                    // reply.
                    message = Message.obtain(null, requestCode, returnCode, 0, xmlAssociationPayload);
                    break;
                }
                case IOMGMT_COMMAND_PROTOCOL_INFO: {

                    // requestParams is the adapter name queued by getProtocolInfo, such as Wifi0
                    // or eth0.
                    adapterType = ((String)requestParams);
                    final String ioMgmtProtocolUri = getAdapterProtocolUri(adapterType);
                    if (mIsDebuggable) {
                        Log.d(TAG, "IOMGMT_COMMAND_PROTOCOL_INFO: entry AdapterType: " + adapterType + " ioMgmtProtocolUri: " + ioMgmtProtocolUri);
                    }
                    String ipAddressUri = ioMgmtProtocolUri;
                    // When the adapter has no Protocols URI, the active profile URI of the same
                    // adapter is read instead, and the protocol handler takes whatever address
                    // elements it has.
                    if (TextUtils.isEmpty(ipAddressUri)) {
                        if (mIsDebuggable) {
                            Log.d(TAG, "IOMGMT_COMMAND_PROTOCOL_INFO: ioMgmtWifiProtocolUri is null, try using: " + ioMgmtWifiActiveProfileUri);
                        }
                        ipAddressUri = getAdapterActiveProfileUri(adapterType);
                    } else {
                        if (mIsDebuggable) {
                            Log.d(TAG, "IOMGMT_COMMAND_PROTOCOL_INFO: ioMgmtWifiProtocolUri: " + ioMgmtWifiProtocolUri + " ioMgmtWifiActiveProfileUri: " + ioMgmtWifiActiveProfileUri);
                        }
                    }

                    // Secure first, then the same URI over HTTP when arg1 is 9.
                    message = getIoCommandProtocol(command, requestParams, requestCode, ipAddressUri, true);
                    if (message.arg1 == 9) {
                        // secure request failed, retry over http
                        if (mIsDebuggable) {
                            Log.d(TAG, "IOMGMT_COMMAND_PROTOCOL_INFO  transaction failed try insecure connection");
                        }

                        message = getIoCommandProtocol(command, requestParams, requestCode, ipAddressUri, false);
                    }
                    break;
                }
                case DEVMGMT_COMMAND_GET_IOCONFIG_DYN: {

                    if (mIsDebuggable) {
                        Log.d(TAG, "DEVMGMT_COMMAND_GET_IOCONFIG_DYN entry ******  devMgmtIOConfigDynlUri:" + devMgmtIOConfigDynlUri);
                    }

                    // Read over plain HTTP only; a non-200 reply leaves obj null and the code at
                    // 9.
                    Device.HttpRequestResponsePair data =
                            deviceContext.doHttpGet(devMgmtIOConfigDynlUri, null, 0);

                    IOConfigDynInfo ioDynInfo = null;
                    if (data.response != null) {
                        switch (data.response.getStatusLine().getStatusCode()) {
                            case HttpStatus.SC_OK: {
                                if (mIsDebuggable) {

                                    Log.d(TAG, " IoMgmt - DEVMGMT_COMMAND_GET_IOCONFIG_DYN processRequest called RequestID:  HttpStatus.SC_OK " + requestCode);
                                }
                                if (mIsDebuggable) {
                                    deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID:  HttpStatus.SC_OK " + requestCode);
                                }
                                ioDynInfo = new IOConfigDynInfo();
                                devMgmtIOConfigDynInfoHandler.setTagData(XML_TAG__IOMGMT__IO_CONFIG_DYN, ioDynInfo);
                                deviceContext.parseXMLResponse(data, devMgmtIOConfigDynInfoHandler, 0);

                                returnCode = 0;
                            }
                            break;

                            default: {
                                break;
                            }
                        }

                        deviceContext.httpConsumeContent();
                    } else if (data.exception != null) {
                        if (mIsDebuggable) {
                            Log.e(TAG, "processRequest: Exception:  " +
                                    String.format("Http %s response: %s\nfailed with I/O exception",
                                            data.request.getMethod(), data.request.getURI().toString()) +
                                    "  Exception: " +
                                    data.exception + " cause:" + data.exception.getCause());
                        }
                    }

                    devMgmtIOConfigDynInfoHandler.cleanupData();

                    if (ioDynInfo != null) {
                        if (mIsDebuggable) {
                            Log.e(TAG, "ioConfigDyn: " + devMgmtIOConfigDynlUri + "processRequest: info: " + ioDynInfo.toString());
                        }
                    } else {
                        if (mIsDebuggable) {
                            Log.e(TAG, "ioConfigDyn: null");
                        }
                    }

                    // ioDynInfo is null unless the reply was 200.
                    message = Message.obtain(null, requestCode, returnCode, 0, ioDynInfo);
                    break;
                }
                case IOMGMT_COMMAND_GET_WIFINETWORKS: {
                    // Secure first, then HTTP when the secure attempt, including its 202 polls,
                    // ends with 9.
                    message = getWifiNetworks(command, requestParams, requestCode, true);
                    if (message.arg1 == 9) {
                        // secure request failed, retry over http
                        if (mIsDebuggable) {
                            Log.d(TAG, "IOMGMT_COMMAND_GET_WIFINETWORKS  transaction failed try insecure connection");
                        }

                        message = getWifiNetworks(command, requestParams, requestCode, false);
                    }
                    break;
                }

            } // end switch

        // Reached only when command matched no case; it answers with code 57005 and no object.
        if (message == null) {
            message = Message.obtain(null, requestCode, 57005, 0, null);
                    }
        if (mIsDebuggable) {
            Log.d(TAG, " IoMgmt - processRequest end");
        }
        return message;
                }

    /**
     * Fetches the scan list through the polling helper and turns the final status into a Message:
     * 200 parses, 204 gives an empty list, 202 and other statuses give 9.
     */
    private Message getWifiNetworks(final int command, final Object requestParams, final int requestCode, final boolean secure) {

        if (mIsDebuggable) {
            Log.d(TAG, " IoMgmt - getWifiNetwors called RequestID: " + requestCode +  " secure: " + secure);
        }

        int returnCode = 9;
        Exception exception = null;
            if (mIsDebuggable) {
                Log.d(TAG, "IOMGMT_COMMAND_GET_WIFINETWORKS ");
            }
                WifiNetworks wifiNetworks = null;

        // Starts the poll count at 1, so with MaxCount 20 the helper makes at most 20 GETs.
        Device.HttpRequestResponsePair data   = getWifiNetworksStatus(command, requestParams, requestCode,
                secure, 1);

    if (data.response != null) {
        switch (data.response.getStatusLine().getStatusCode()){
        case HttpStatus.SC_OK: {  // returns a working result
           if (mIsDebuggable) {
              deviceContext.log(Log.DEBUG, TAG, " IoMgmt - wifiNetworksprocessRequest called RequestID:  HttpStatus.SC_OK " + requestCode);
              }
              // The list is stored under the WifiNetworks key before parsing; the network end
              // handlers append to it.
              wifiNetworks = new WifiNetworks();
                  ioMgmtWifiNetworkHandler.setTagData(IOMGMT_WIFINETWORK_RESOURCE_TYPE, wifiNetworks);
                  deviceContext.parseXMLResponse(data, ioMgmtWifiNetworkHandler, 0);
              returnCode = 0;
              break;
        }
        // A 202 here means the helper stopped polling at its limit, so this is a failure and the
        // caller retries over HTTP.
        case HttpStatus.SC_ACCEPTED: {
             if ( mIsDebuggable) {
                 Log.d(TAG, "getWifiNetworks HttpStatus.SC_ACCEPTED  should not see this here....  treat as error?");
             }
             break;
        }
        // No content means the scan found nothing: success with an empty list rather than null.
        case HttpStatus.SC_NO_CONTENT: { // no networks found

               wifiNetworks = new WifiNetworks();
               returnCode = 0;
               break;
        }
        default: {
              if (mIsDebuggable) {
                  deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID:  HttpStatus.SC_OK not ok " + data.response.getStatusLine().getStatusCode());
               }
               if (mIsDebuggable) {
                  Log.d(TAG, " IoMgmt - processRequest called RequestID:  HttpStatus.SC_OK not ok " + data.response.getStatusLine().getStatusCode());
                  }
                break;
         }  // end default
        } // end switch

          // Runs on the final response only; earlier 202 responses were released inside the
          // helper.
          deviceContext.httpConsumeContent();
       } else {
           if (data.exception != null) {
             exception = data.exception;
             if (mIsDebuggable) {

               Log.e(TAG, "processRequest: Exception:  " +
                      String.format("Http %s response: %s\nfailed with I/O exception",
                                  data.request.getMethod(), data.request.getURI().toString()) +
                                  "  Exception: " +
                                  data.exception + " \ncause:" + data.exception.getCause());
               }
               if ( mIsDebuggable ) {
                   Log.d(TAG, " getWifiNetworks Had exception, try unsecure channel ");
               }
           } else {
                 exception = null;
         }
     }

          ioMgmtWifiNetworkHandler.cleanupData();

          if (wifiNetworks != null) {
              if ( mIsDebuggable ) { Log.i(TAG, "getWifiNetworks:  " + ioMgmtWifiWifiNetworksUri + " processRequest end: wifiNetworks: " + wifiNetworks.toString());}
          }  else {
             if (mIsDebuggable) {
                 Log.e(TAG, "getWifiNetworks: " + ioMgmtWifiWifiNetworksUri + "processRequest: wifiNetworks is null: " );
             }
          }

          Message message;

          // On failure obj is the exception, which is null when the device answered with a failing
          // status instead of throwing.
          if (returnCode == 0) {
            message = Message.obtain(null, requestCode, returnCode, 0, wifiNetworks);
         } else {
           message = Message.obtain(null, requestCode, returnCode, 0, exception);
         }
         return message;
      }

    /**
     * Issues one GET and, while the device answers 202, polls again by calling itself with count +
     * 1; the last response is returned unparsed.
     */
    private Device.HttpRequestResponsePair getWifiNetworksStatus(final int command, final Object requestParams, final int requestCode,
                                final boolean secure, int count) {

       if (mIsDebuggable) {
           Log.d(TAG, "IOMGMT_COMMAND_GET_WIFINETWORKS ");
       }

       Device.HttpRequestResponsePair data;
       if (secure) {
           data = deviceContext.doHttpsGet(ioMgmtWifiWifiNetworksUri, null,
                   0);
       } else {
           data = deviceContext.doHttpGet(ioMgmtWifiWifiNetworksUri, null, 0);
       }
    if (data.response != null) {

       switch (data.response.getStatusLine().getStatusCode()){
           case HttpStatus.SC_OK:
           // 200 and 204 end the chain at once; getWifiNetworks tells them apart.
           case HttpStatus.SC_NO_CONTENT: {

              if (mIsDebuggable) {
                  deviceContext.log(Log.DEBUG, TAG, " IoMgmt - wifiNetworksprocessRequest called RequestID:  HttpStatus.SC_OK " + requestCode);
              }
              break;
           } // end SC_OK and SC_NO_CONTENT
           case HttpStatus.SC_ACCEPTED: {
              // the scan is still running, poll again until 20 polls were made
              if (count < MaxCount) {
                   if ( mIsDebuggable) {
                      deviceContext.log(Log.DEBUG, TAG, " IoMgmt - wifiNetworksprocessRequest called RequestID:  SC_ACCEPTED.SC_OK " + requestCode
                            + " count: " +  count);
                   }
                      // Worked case: the first call has count 1; each 202 raises it and recurses,
                      // so the call with count 20 that gets 202 does not recurse and returns that
                      // 202 to the caller after 20 GETs in all.
                      count++;
                      // The nested call makes the next poll and polls again itself while it gets
                      // SC_ACCEPTED, so the chain ends after 20 polls. This accepted response is
                      // released first; the one returned is left for getWifiNetworks to parse.
                      deviceContext.httpConsumeContent();
                      data = getWifiNetworksStatus(command, requestParams, requestCode, secure, count);
                 }
              break;
           }
           default: {
              if (mIsDebuggable) {
                 deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID:  HttpStatus.SC_OK not ok " + data.response.getStatusLine().getStatusCode());
              }
              if (mIsDebuggable) {
                  Log.d(TAG, " IoMgmt - processRequest called RequestID:  HttpStatus.SC_OK not ok " + data.response.getStatusLine().getStatusCode());
              }
              break;
          } // end default
        } // end switch

     }

     // This is the innermost response when recursion happened, because each level replaces data
     // with what the deeper call returned.
     return data;

     }

    /**
     * Reads the adapter list over HTTPS or HTTP and returns the parsed AdaptersInfo with code 0 on
     * 200; any other status, or no response, gives code 9.
     */
    private Message getIoAdapters(final int command, final Object requestParams, final int requestCode, boolean secure) {
        if (mIsDebuggable) {
            Log.d(TAG, " IoMgmt - getIoAdapters called RequestID: " + requestCode + " secure: " + secure);
        }
        Exception exception = null;
        int returnCode = 9;
        if (mIsDebuggable) {
            Log.d(TAG, "IOMGMT_COMMAND_ADAPTER_INFO ");
        }
        AdaptersInfo adaptersInfo = null;

        Device.HttpRequestResponsePair data;

        if (secure == true) {
            data = deviceContext.doHttpsGet(ioMgmtAdaptersURI, null, 0);
        } else {
            data = deviceContext.doHttpGet(ioMgmtAdaptersURI, null, 0);
        }

        if (data.response != null) {
            switch (data.response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK: {
                    // returns a working result
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID:  HttpStatus.SC_OK " + requestCode);
                    }
                    adaptersInfo = new AdaptersInfo();

                    // The list is stored under the Adapters key before parsing; without it the
                    // Adapter end handler has no list to append to.
                    ioMgmtAdapterInfoHandler.setTagData(IOMGMT_ADAPTERS_RESOURCE_TYPE, adaptersInfo);
                    // the adapter entries are filled in by the tag handlers
                    deviceContext.parseXMLResponse(data, ioMgmtAdapterInfoHandler, 0);
                    returnCode = 0;
                    break;
                }
                default:
                    break;
            } // end switch

            if (mIsDebuggable) {
                deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID:  HttpStatus.SC_OK not ok " + data.response.getStatusLine().getStatusCode());
            }

            if (mIsDebuggable) {
                Log.d(TAG, " IoMgmt - processRequest called RequestID:  HttpStatus.SC_OK not ok " + data.response.getStatusLine().getStatusCode());
            }


            // Runs on every path with a response, after any parse.
            deviceContext.httpConsumeContent();
        } else {
            // data.response == null
            if (data.exception != null) {
                exception = data.exception;
                if (mIsDebuggable) {
                    Log.e(TAG, "processRequest: Exception:  " +
                            String.format("Http %s response: %s\nfailed with I/O exception",
                                    data.request.getMethod(), data.request.getURI().toString()) +
                            "  Exception: " +
                            data.exception + " \ncause:" + data.exception.getCause());
                }

                if (mIsDebuggable) {
                    Log.d(TAG, " getIoAdapters Had exception, try unsecure channel ");
                }

            }
          } // end data response is null

          // Clears the handler after every call; adaptersInfo is still held locally.
          ioMgmtAdapterInfoHandler.cleanupData();

          if (adaptersInfo != null) {
              if (mIsDebuggable) {

                  Log.e(TAG, "getIoAdapters:  " + ioMgmtAdaptersURI + " processRequest end: adaptersInfo: " + adaptersInfo.toString());
              }
          } else {
              if (mIsDebuggable) {
                  Log.e(TAG, "getIoAdapters: " + ioMgmtAdaptersURI + "processRequest: adaptersInfo is null: ");
              }
          }

          Message message;

          // obj is the exception on failure, or null when the device sent a non-200 status.
          if (returnCode == 0) {
            message = Message.obtain(null, requestCode, returnCode, 0, adaptersInfo);
         } else {
           message = Message.obtain(null, requestCode, returnCode, 0, exception);
         }
          return message;
      }

    /**
     * Reads the URI chosen by processRequest, either a Protocols or an active profile resource,
     * and parses address elements into a ProtocolInfo.
     */
    private Message getIoCommandProtocol(final int command, final Object requestParams, final int requestCode,
                                         final String ipAddressUri,  boolean secure) {
        if (mIsDebuggable) {
            Log.d(TAG, " IoMgmt - getIoCommandProtocol called RequestID: " + requestCode + " adapterType: " +
                    requestParams + " " + ipAddressUri + " secure: " + secure);
        }
        Exception exception = null;
        int returnCode = 9;
        if (mIsDebuggable) {
            Log.d(TAG, "IOMGMT_COMMAND_PROTOCOL_INFO ");
        }
        ProtocolInfo protInfo = null;
        Device.HttpRequestResponsePair data;
        if (secure) {
            data = deviceContext.doHttpsGet(ipAddressUri, null, 0);
        } else {
            data = deviceContext.doHttpGet(ipAddressUri, null, 0);
        }

        if (data.response != null) {

            switch (data.response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK: {  // returns a working result
                    if (mIsDebuggable) {
                        Log.d(TAG, " IoMgmt -getIoCommandProtocol protocolInfo processRequest called RequestID:  HttpStatus.SC_OK " + requestCode
                                + " uri: " + ipAddressUri);
                    }
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, " IoMgmt -getIoCommandProtocol protocolInfo processRequest called RequestID:  HttpStatus.SC_OK " + requestCode
                                + " uri: " + ipAddressUri);
                    }
                    protInfo = new ProtocolInfo();
                    // ProtocolInfo is stored under the Protocols key that the protocol end handler
                    // reads.
                    ioMgmtProtocolInfoHandler.setTagData(IOMGMT_PROTOCOLS_RESOURCE_TYPE, protInfo);
                    deviceContext.parseXMLResponse(data, ioMgmtProtocolInfoHandler, 0);

                    returnCode = 0;
                    break;
                }
                default:   {
                    break;
                }
            } // end switch

            deviceContext.httpConsumeContent();
        } else {
            if (data.exception != null) {
                exception = data.exception;
                if (mIsDebuggable) {

                    Log.e(TAG, "getIoCommandProtocol processRequest: Exception:  " +
                                    String.format("Http %s response: %s\nfailed with I/O exception",
                                            data.request.getMethod(), data.request.getURI().toString()) +
                                    "  Exception: " +
                                    data.exception + " cause:" + data.exception.getCause());
                    }
            }
          } // end data response is null

          ioMgmtProtocolInfoHandler.cleanupData();

          if (protInfo != null) {
              if (mIsDebuggable) {
                  Log.e(TAG, "getIoCommandProtocol ioMgmtAdaptersURI:  " + ioMgmtWifiProtocolUri + " end: protocolInfo: " + protInfo.toString());
              }
          } else {
              if (mIsDebuggable) {
                  Log.e(TAG, "getIoCommandProtocol ioMgmtAdaptersURI: " + ioMgmtWifiProtocolUri + "protocolInfo is null: ");
              }
          }

          Message message;

          if (returnCode == 0) {
            message = Message.obtain(null, requestCode, returnCode, 0, protInfo);
         } else {
           message = Message.obtain(null, requestCode, returnCode, 0, exception);
         }
          return message;

      }

    /**
     * Reads the active profile of the adapter named in requestParams; the Wifi0, Wifi1 or wifiUAP,
     * and eth0 names choose the URI.
     */
    private Message getAdapterActiveProfile(final int command, final Object requestParams, final int requestCode, boolean secure) {

        if (mIsDebuggable) {
            Log.d(TAG, " IoMgmt -getAdapterActiveProfile IOMGMT_COMMAND_ACTIVE_PROFILE_INFO  called RequestID: " + requestCode + " adapterType: " +
                    requestParams + " " + getAdapterActiveProfileUri((String)requestParams) + " secure: " + secure);
        }

        Exception exception = null;
        int returnCode = 9;
        ActiveProfileInfo activeProfileInfo = null;
        final String adapterType = ((String)requestParams);
        // Null when the adapter name has no mapping, including Usb0.
        final String ioMgmtActiveProfileUri = getAdapterActiveProfileUri(adapterType);

        if (mIsDebuggable) {
            Log.w(TAG, " IoMgmt -getAdapterActiveProfile IOMGMT_COMMAND_ACTIVE_PROFILE_INFO  called RequestID: " + requestCode + " adapterType: " +
                    requestParams + " " + getAdapterActiveProfileUri((String)requestParams) + " secure: " + secure
                    + "\n " + ioMgmtActiveProfileUri + "\n " + ioMgmtWifiActiveProfileUri);
        }

        Device.HttpRequestResponsePair data;
        if (secure) {
            if (mIsDebuggable) {
                Log.e(TAG, "getAdapterActiveProfile " + ioMgmtActiveProfileUri);
            }
            data = deviceContext.doHttpsGet(ioMgmtActiveProfileUri, null, 0);
        } else {
            data = deviceContext.doHttpGet(ioMgmtActiveProfileUri, null, 0);
        }
        if (data.response != null) {

            switch (data.response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK: {// returns a working result
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, " IoMgmt - IOMGMT_COMMAND_ACTIVE_PROFILE_INFO processRequest called RequestID:  HttpStatus.SC_OK " + requestCode);
                    }
                    if (mIsDebuggable) {
                        Log.d(TAG, " IoMgmt - IOMGMT_COMMAND_ACTIVE_PROFILE_INFO processRequest called RequestID:  HttpStatus.SC_OK " + requestCode);
                    }
                    activeProfileInfo = new ActiveProfileInfo();
                    // Stored under the ActiveProfile key, the one the active profile end handler
                    // reads.
                    ioMgmtActiveProfileHandler.setTagData(IOMGMT_ACTIVE_PROFILES_RESOURCE_TYPE, activeProfileInfo);
                    deviceContext.parseXMLResponse(data, ioMgmtActiveProfileHandler, 0);
                    returnCode = 0;
                    break;
                }
                default:
                    break;
            } // end switch

            deviceContext.httpConsumeContent();
        } else {
            if (data.exception != null) {
                exception = data.exception;
                if (mIsDebuggable) {
                    Log.e(TAG, "processRequest: Exception:  " +
                            String.format("Http %s response: %s\nfailed with I/O exception",
                                    data.request.getMethod(), data.request.getURI().toString()) +
                            "  Exception: " +
                            data.exception + " cause:" + data.exception.getCause());
                }
            }
          } // end data response is null

          ioMgmtActiveProfileHandler.cleanupData();

          if (activeProfileInfo != null) {
              if (mIsDebuggable) {
                  Log.e(TAG, "ioMgmtWifiActiveProfileUri: " + ioMgmtActiveProfileUri + " processRequest end: adaptersInfo: " + activeProfileInfo.toString());
              }
          } else {
              if (mIsDebuggable) {
                  Log.e(TAG, "ioMgmtWifiActiveProfileUri: " + ioMgmtActiveProfileUri + "processRequest: adaptersInfo is null: ");
              }
          }

          Message message;

          if (returnCode == 0) {
             message = Message.obtain(null, requestCode, returnCode, 0, activeProfileInfo);
          } else {
             message = Message.obtain(null, requestCode, returnCode, 0, exception);
          }
         return message;
      }

    /**
     * Maps an adapter name, upper-cased with Locale.US, to its active profile URI: Wifi0 to Wifi,
     * Wifi1 or wifiUAP to access point, eth0 to Ethernet; null, empty and other names give null.
     */
    private String getAdapterActiveProfileUri(String adapterType) {
        String uri = null;
        if (!TextUtils.isEmpty(adapterType)) {
            if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFI0.toUpperCase(Locale.US))) {
                uri = ioMgmtWifiActiveProfileUri;
            } else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFI1.toUpperCase(Locale.US)) ||
                    adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFIUAP.toUpperCase(Locale.US))) {
                uri = ioMgmtAccessPointActiveProfileUri;
            } else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_ETH0.toUpperCase(Locale.US))) {
                uri = ioMgmtEthernetActiveProfileUri;
            }
        }
        return uri;
    }

    /**
     * Same mapping as getAdapterActiveProfileUri, but to the Protocols URIs.
     */
    private String getAdapterProtocolUri(String adapterType) {
        String uri = null;
        if (!TextUtils.isEmpty(adapterType)) {
            if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFI0.toUpperCase(Locale.US))) {
                uri = ioMgmtWifiProtocolUri;
            } else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFI1.toUpperCase(Locale.US)) ||
                    adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFIUAP.toUpperCase(Locale.US))) {
                uri = ioMgmtAccessPointProtocolUri;

            } else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_ETH0.toUpperCase(Locale.US))) {
                uri = ioMgmtEthernetProtocolUri;
            }
        }
        return uri;
    }

    /**
     * Returns the MAC address of the adapter named Wifi0 from an AdaptersInfo result; any other
     * object, null, or a list without Wifi0 gives "".
     */
    public static String getWifiMacAddress(final Object mgmt) {
        String macAddress = "";
        AdaptersInfo adaptersInfo = null;
        try {
            // Class.cast passes null through as null; an object of another type throws
            // ClassCastException, which is caught.
            adaptersInfo = AdaptersInfo.class.cast(mgmt);
        } catch (ClassCastException e) {
            // not an adapters info object
            adaptersInfo = null;
        }

        if (adaptersInfo != null) {
            if (mIsDebuggableS) {
                Log.e(TAG, "IoMgmt.getWifiMacAddress Got getAdapterPowerState info (Ui thread): " + adaptersInfo.toString());
            }
            Vector<AdapterHardwareConfig> configs = adaptersInfo.mAdapterHWConfig;
            int adSize = configs.size();
            // The loop does not stop on a match, so if several entries are named Wifi0 the last
            // one's MAC is returned.
            for (int i = 0; i < adSize; i++) {
                if (TextUtils.isEmpty(configs.get(i).name)) {
                    continue;
                }
                if (mIsDebuggableS) {
                    Log.d(TAG, "getWifiMacAddress: " + configs.get(i).name.toUpperCase(Locale.US).toUpperCase(Locale.US));
                }
                if (configs.get(i).name.toUpperCase(Locale.US).equals(ADAPTER_WIFI0.toUpperCase(Locale.US))) {
                    if (mIsDebuggableS) {
                        Log.d(TAG, "getWifiMacAddress: Found Wifi0 power: " + configs.get(i).power.toUpperCase(Locale.US));
                    }
                    macAddress = configs.get(i).macAddress;
                }
            }
        }
        return macAddress;
    }

    /**
     * Looks up the entry named Wifi0, case-insensitively.
     */
    public static AdapterHardwareConfig getWifi0AdapterInfo(final Object mgmt) {
        return getAdapterInfo(mgmt, ADAPTER_WIFI0);

    }

    /**
     * Looks for Wifi1 first and falls back to wifiUAP; a null argument returns null without
     * searching.
     */
    public static AdapterHardwareConfig getWifi1AdapterInfo(final Object mgmt) {
        AdapterHardwareConfig config = null;
    if (mgmt != null) {
        config = getAdapterInfo(mgmt, ADAPTER_WIFI1);
         if ( config == null) {
            // try uap if wifi1 not found
             config =  getAdapterInfo(mgmt, ADAPTER_WIFIUAP);
        }
    }
      return config;
   }

    public static AdapterHardwareConfig getEth0AdapterInfo(final Object mgmt) {
        return getAdapterInfo(mgmt, ADAPTER_ETH0);
    }

    /**
     * Returns the first entry whose name matches connection case-insensitively, or null when mgmt
     * is not an AdaptersInfo or nothing matches; entries without a name are skipped.
     */
    public static AdapterHardwareConfig getAdapterInfo(final Object mgmt, final String connection) {

        AdaptersInfo adaptersInfo = null;
        try {
            adaptersInfo = AdaptersInfo.class.cast(mgmt);
        } catch (ClassCastException e) {
            // not an adapters info object
            adaptersInfo = null;
        }

        if (adaptersInfo == null) {
            return null;
        } else {

            if (mIsDebuggableS) {
                Log.e(TAG, "IoMgmt.getAdapterInfo info adapterInfo: " + adaptersInfo.toString());
            }
            Vector<AdapterHardwareConfig> configs = adaptersInfo.mAdapterHWConfig;
            int adSize = configs.size();
            if (mIsDebuggableS) {
                Log.e(TAG, "IoMgmt.getAdapterInfo info for connection: " + connection.toUpperCase(Locale.US));
            }

            for (int i = 0; i < adSize; i++) {
                if (TextUtils.isEmpty(configs.get(i).name)) {
                    continue;
                } //name cannot be null or empty at this point
                if (mIsDebuggableS) {
                    Log.d(TAG, "getAdapterInfo: " + configs.get(i).name.toUpperCase(Locale.US).toUpperCase(Locale.US));
                }
                // Returns the entry itself, not a copy, so changes to it show in the AdaptersInfo.
                if (configs.get(i).name.toUpperCase(Locale.US).equals(connection.toUpperCase(Locale.US))) {
                    if (mIsDebuggableS) {
                        Log.d(TAG, "getAdapterInfo: Found adapter power: " + configs.get(i).power +
                                " isConnected: " + configs.get(i).isConnected);
                            }
                    return configs.get(i);
                }
            }
            if (mIsDebuggableS) {
                Log.d(TAG, "getAdapterInfo:No adapter found for : " + connection.toUpperCase(Locale.US));
            }
            return null;
        } // end adapters != null
    }

    /**
     * Unlike the other request methods, this queues under the IoConfigDyn type rather than the
     * fake type, and it logs a failed queue check on every build.
     */
    public static void getIoConfigDynInfo(Device device, int requestType, Device.RequestCallback listener) {
        if (mIsDebuggableS) {
            Log.e(TAG, " IoMgmt - getIoConfigDynInfo entry  RequestID: " + requestType);
        }
        // The request is only queued when initialRequestCheck accepts the device, request type and
        // listener; nothing is queued otherwise.
        if (initialRequestCheck(device, requestType, listener)) {
            device.queueRequest(IO_CONFIG_RESOURCE_TYPE_DYN,
                    DEVMGMT_COMMAND_GET_IOCONFIG_DYN, null, requestType, listener);
        } else {
            Log.e(TAG, " IoMgmt - getIoConfigDynInfo called  RequestID: " + requestType + " queue check failed:");
        }
    }

    /**
     * No parameters; processRequest reads the IoConfig URI found by processResource.
     */
    public static void getIoConfigInfo(Device device, int requestType, Device.RequestCallback listener) {
        if (initialRequestCheck(device, requestType, listener))
        {
            device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE,
                    IOMGMT_COMMAND_GET_IOCONFIG_INFO, null, requestType, listener);
        }
    }

    /**
     * Queued with no parameters; the result arrives as an AdaptersInfo in the Message obj.
     */
    public static void getAdapterInfo(Device device, int requestType, Device.RequestCallback listener) {
    if (mIsDebuggableS) {
            Log.e(TAG, " IoMgmt - getAdapterInfo called  RequestID: " + requestType);
    }

        if (initialRequestCheck(device, requestType, listener))
        {
            device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE,
                    IOMGMT_COMMAND_ADAPTER_INFO, null, requestType, listener);
        }
    }

    /**
     * adapterType travels as requestParams and selects the active profile URI in
     * getAdapterActiveProfile.
     */
    public static void getActiveProfileInfo(Device device, int requestType, String adapterType, Device.RequestCallback listener) {
        if (initialRequestCheck(device, requestType, listener))
        {
            device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE,
                    IOMGMT_COMMAND_ACTIVE_PROFILE_INFO, adapterType, requestType, listener);
        }
    }

    /**
     * adapterType travels as requestParams and selects the Protocols URI, or the active profile
     * URI when that is empty.
     */
    public static void getProtocolInfo(Device device, int requestType, String adapterType, Device.RequestCallback listener) {
        if (initialRequestCheck(device, requestType, listener))
        {
            device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE,
                    IOMGMT_COMMAND_PROTOCOL_INFO, adapterType, requestType, listener);
        }
    }

    /**
     * The result is a WifiNetworks list, empty when the device reports no networks.
     */
    public static void getWifiNetworks(Device device, int requestType, Device.RequestCallback listener)
    {
        if (mIsDebuggableS) {
            Log.e(TAG, " IoMgmt - getWifiNetworks called  RequestID: " + requestType);
        }
        if (initialRequestCheck(device, requestType, listener)) {
            device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE, IOMGMT_COMMAND_GET_WIFINETWORKS, null, requestType, listener);
        }

    }

    /**
     * Takes no power state; the queued command always sends on to the Wifi adapter URI.
     */
    public static void setAdapterPower(final Device device, final int requestType, final Device.RequestCallback listener)
    {
        if (initialRequestCheck(device, requestType, listener)) {
            device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE,
                    IOMGMT_COMMAND_SET_ADAPTER_POWER, null, requestType, listener);
        }
    }

    public static void setSSIDAssocation(final Device device, final int requestType, final String SSID,
                                             final String passPhrase, final String encryption, final Device.RequestCallback listener)
    {
        // Wraps the three values so they travel through the queue as one requestParams object.
        final AssociationInfo ai = new AssociationInfo(SSID, passPhrase, encryption);
        if (mIsDebuggableS) {
            Log.e(TAG, " IoMgmt - getIoConfigInfo called  RequestID: " + requestType +  ai.toString());
        }
        if (initialRequestCheck(device, requestType, listener)) {
            device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE,
                    IOMGMT_COMMAND_SET_SSID_ASSOCIATION, ai, requestType, listener);
        }
    }
    }
