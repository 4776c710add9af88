/*
 * Implements IConnector with HttpURLConnection. open builds the connection and adds the bearer
 * header, get sends it unchanged, and post streams the content in chunks before reading the reply.
 * HttpCloudResponse reads the status code and reason at construction, which sends the request and
 * waits for the answer, and opens the body stream only when asked.
 */
package com.hp.mobileprint.cloud.common;

import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Reaches the cloud print service over HTTP; an account's auth token goes along as a bearer token.
 */
public class HttpConnector implements IConnector {

	@Override
	public ICloudResponse get(IEPrintAccount account, String url, Map<String, String> headers) throws IOException {
		return new HttpCloudResponse(open(account, url));
	}

	@Override
	public ICloudResponse post(IEPrintAccount account, String url, String contentType, InputStream content)
			throws IOException {
		HttpURLConnection connection = open(account, url);
		// Enabling output turns HttpURLConnection's default GET into a POST.
		connection.setDoOutput(true);
		// 0 picks the default chunk size, so the body is sent without knowing its length first.
		connection.setChunkedStreamingMode(0);
		connection.setRequestProperty("Content-Type", contentType);
		OutputStream out = connection.getOutputStream();
		try {
			byte[] buffer = new byte[8192];
			// Copies until read reports end of stream; the caller's content stream is not closed
			// here.
			for (int n; (n = content.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closing the output finishes the request body before the response code is read.
			out.close();
		}
		return new HttpCloudResponse(connection);
	}

	private static HttpURLConnection open(IEPrintAccount account, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// With no account or no token, the request goes without an Authorization header.
		String token = (account != null) ? account.getAuthToken() : null;
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		return connection;
	}

	private static class HttpCloudResponse implements ICloudResponse {

		private final HttpURLConnection mConnection;
		private final int mStatusCode;
		private final String mReasonPhrase;
		private InputStream mContent;

		HttpCloudResponse(HttpURLConnection connection) throws IOException {
			mConnection = connection;
			// Blocks until the server answers; an IOException here reaches the caller of get or
			// post.
			mStatusCode = connection.getResponseCode();
			mReasonPhrase = connection.getResponseMessage();
		}

		@Override
		public int getStatusCode() {
			return mStatusCode;
		}

		@Override
		public String getReasonPhrase() {
			return mReasonPhrase;
		}

		@Override
		public InputStream getContentAsStream() throws IOException {
			if (mContent == null) {
				// For 4xx and 5xx codes getInputStream would throw, so the error body is read
				// instead; getErrorStream can return null when there is no body.
				mContent = (mStatusCode >= 400) ? mConnection.getErrorStream() : mConnection.getInputStream();
			}
			return mContent;
		}

		@Override
		public void close() {
			// disconnect may close the socket instead of keeping it for reuse.
			mConnection.disconnect();
		}
	}
}
