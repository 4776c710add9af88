/*
 * Sends GET and POST requests for an account and returns the reply as an ICloudResponse, which the
 * caller reads and closes.
 */
package com.hp.mobileprint.cloud.common;

import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Sends requests to the cloud print service on behalf of an ePrint account.
 */
public interface IConnector {

	/**
	 * The account supplies the credentials; headers holds extra request headers.
	 */
	public ICloudResponse get(IEPrintAccount account, String url, Map<String, String> headers) throws IOException;

	/**
	 * Sends the content, of the given MIME type, in a POST request.
	 */
	public ICloudResponse post(IEPrintAccount account, String url, String contentType, InputStream content)
			throws IOException;
}
