/*
 * Takes the auth token from a request Bundle and hands it to connectors; setupAccount must run
 * first, or getAuthToken gives null.
 */
package com.hp.mobileprint.cloud.eprint.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The cloud print account of one request: its auth token comes with the request's extras.
 */
public class EPrintAccount implements IEPrintAccount {

	private String mAuthToken;

	@Override
	public boolean setupAccount(Bundle data) {
		// A null bundle or a missing key leaves the token null; each call replaces the earlier
		// token.
		mAuthToken = (data != null) ? data.getString("cloud-auth-token") : null;
		// An empty token also counts as not ready.
		return !TextUtils.isEmpty(mAuthToken);
	}

	@Override
	public String getAuthToken() {
		return mAuthToken;
	}
}
