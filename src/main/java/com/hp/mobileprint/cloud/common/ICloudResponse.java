/*
 * The reply to one cloud request: its status line and body, released with close.
 */
package com.hp.mobileprint.cloud.common;

import java.io.IOException;
import java.io.InputStream;

public interface ICloudResponse {

	public int getStatusCode();

	public String getReasonPhrase();

	public InputStream getContentAsStream() throws IOException;

	/**
	 * Releases the response; may be called more than once.
	 */
	public void close();
}
