/*
 * Carries the media size of a render request, read once from the job-option bundle's
 * media-size-name entry at construction.
 */
package com.hp.mobileprint.cloud.eprint.job;

import android.os.Bundle;

/**
 * Job options that the cloud service applies when it renders a document.
 */
public class EPrintJobParams {

	private final String mMediaSize;

	public EPrintJobParams(Bundle jobParams) {
		mMediaSize = jobParams.getString("media-size-name");
	}

	/** PWG media size name, or null for the service's default. */
	public String getMediaSize() {
		return mMediaSize;
	}
}
