/*
 * Sets both the connect timeout and the socket read timeout to 30000 ms, so a post fails after 30
 * s without a connection or without data arriving.
 */
package com.hp.sure.supply.lib;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * HTTP client that posts the supplies data; a server that does not answer in time fails the post.
 */
class SureSupplyHttpClient extends DefaultHttpClient {
    private static final int TIMEOUT_MS = 30000;

    public SureSupplyHttpClient() {
        HttpConnectionParams.setConnectionTimeout(getParams(), TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(getParams(), TIMEOUT_MS);
    }
}
