/*
 * Supplies the credential that a connector attaches to cloud requests, once set up from a
 * request's extras.
 */
package com.hp.mobileprint.cloud.eprint.auth;

import android.os.Bundle;

public interface IEPrintAccount {

	/**
	 * Sets up the ePrint account from the request's extras.
	 *
	 * @return true if the account is ready for cloud requests
	 */
	public boolean setupAccount(Bundle bundle);

	/**
	 * @return the account's auth token for cloud requests, or null
	 */
	public String getAuthToken();
}
