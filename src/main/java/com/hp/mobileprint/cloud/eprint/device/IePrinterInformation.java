/*
 * Describes a printer reached through the cloud: collectPrinterInformation gathers the data that
 * the getters then return, along with an error result.
 */
package com.hp.mobileprint.cloud.eprint.device;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Identity and capabilities of a printer reached through the cloud print service.
 */
public interface IePrinterInformation {

	public void collectPrinterInformation();

	/**
	 * Capabilities by name, each with its list of values.
	 */
	public HashMap<String, ArrayList<String>> getPrinterCaps();

	public String getPrinterName();

	public String getPrinterModel();

	public String getErrorResult();
}
