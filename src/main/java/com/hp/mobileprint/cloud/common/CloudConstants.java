/*
 * Builds the cloud service URLs once, when the class loads, each derived from the base URL.
 */
package com.hp.mobileprint.cloud.common;

/**
 * Addresses of the cloud print service. The setting cloud.print.url (a system property) gives its
 * base URL; the default names no service.
 */
public final class CloudConstants {

	/**
	 * Read at class load; setting the property later has no effect, and the URLs below do not
	 * follow a later change to this field.
	 */
	public static String ONRAMP_BASE_URL = System.getProperty("cloud.print.url", "https://cloud-print.invalid");

	/** Ends with "/": printer ids and queries are appended. */
	public static String PRINTERS_LIST_URL = ONRAMP_BASE_URL + "/printers/";

	/**
	 * The e-mail id is appended right after the equals sign.
	 */
	public static String PRINTER_STATUS_URL = PRINTERS_LIST_URL + "status?emailid=";

	public static String RENDER_URL = ONRAMP_BASE_URL + "/render";
}
