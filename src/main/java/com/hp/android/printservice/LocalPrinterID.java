package com.hp.android.printservice;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies a local printer ID string by its format.
 */
public class LocalPrinterID {

    public static final String USB_DEVICE_BASE = "/dev/hpusb/";
    public static final Pattern MACAddressPatternFilter =
    			Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
    public static final Pattern USBDevicePatternFilter =
    			Pattern.compile("^" + USB_DEVICE_BASE + "\\w+");

    /**
     * We will generate three printer ID type: 
     * <ul><li>LOCAL_NETWORK - Manual Discovery Network Printer based on the Printer IP Address</li>
     * <li>USB - USB Device based on the USB Device File Name</li>
     * <li>WIFI_DIRECT - WiFi Direct Device based on the MAC Address</li></ul>
     */
	enum Type { LOCAL_NETWORK, USB, WIFI_DIRECT, UNKNOWN };
	
	public static Type decodePrintServiceType(String localID) {
		
    	Type local_type = Type.UNKNOWN;
    	
    	// Null or empty IDs are UNKNOWN.
    	if (TextUtils.isEmpty(localID)) {
    		return local_type;
    	}

    	// If it matched with IP Addressing Pattern, it's a LOCAL_NETWORK ID
    	Matcher match = Patterns.IP_ADDRESS.matcher(localID);
    	// Checks run in order and the first full match wins. An ID matching none of them is
    	// UNKNOWN.
    	if (match.matches()) {
    		return Type.LOCAL_NETWORK;
    	}

    	// If it matched with MAC Addressing Pattern, it's a WIFI_DIRECT ID
    	match = MACAddressPatternFilter.matcher(localID);  	
    	if (match.matches()) {
    		return Type.WIFI_DIRECT;
    	}

    	// At last, if it matched with Device Name Pattern, it's a USB ID
    	match = USBDevicePatternFilter.matcher(localID);  	
    	if (match.matches()) {
    		return Type.USB;
    	}

		return local_type;
	}	
}
