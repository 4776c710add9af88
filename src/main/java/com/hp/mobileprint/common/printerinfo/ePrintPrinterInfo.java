/*
 * Printer info for the ePrint path, holding only capabilities and an error string. It reports no
 * real port: getPortNum always returns 0 and getDefaultJobParams always returns null.
 */
package com.hp.mobileprint.common.printerinfo;

import com.hp.mobileprint.common.IDefaultJobParams;
import com.hp.mobileprint.common.IPrinterCapabilities;

public class ePrintPrinterInfo implements IPrinterInfo
{

	private final IPrinterCapabilities mCaps;
	private final String mErrorResult;
		
	public ePrintPrinterInfo(final IPrinterCapabilities caps, final String errorResult)
	{
		mCaps = caps;
		mErrorResult = errorResult;
	}
	@Override
	public int getPortNum()
	{
		return 0;
	}

	@Override
	public IPrinterCapabilities getPrinterCaps()
	{
		return mCaps;
	}
	@Override
	public IDefaultJobParams getDefaultJobParams()
	{
		return null;
	}
	@Override
	public String getErrorResult()
	{
		return mErrorResult;
	}

}
