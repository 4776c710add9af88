package com.hp.mobileprint.cloud.common;

import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;

import java.io.IOException;
import java.util.Map;

/**
 * Sends requests to the cloud print service on behalf of an ePrint account.
 */
public interface IConnector {

	public ICloudResponse get(IEPrintAccount account, String url, Map<String, String> headers) throws IOException;
}
