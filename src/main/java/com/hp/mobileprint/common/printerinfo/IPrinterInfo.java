/*
 * Describes a discovered printer through its port, capabilities, default job parameters and an
 * error result string.
 */
package com.hp.mobileprint.common.printerinfo;

import com.hp.mobileprint.common.IDefaultJobParams;
import com.hp.mobileprint.common.IPrinterCapabilities;

public interface IPrinterInfo {

	public int getPortNum();
	public IPrinterCapabilities getPrinterCaps();
	public IDefaultJobParams getDefaultJobParams();
	public String getErrorResult();
}
