/*
 * Pairs a request Intent with the messenger that should receive its answer; replyTo may be null.
 */
package com.hp.mobileprint.common.messaging;

import android.content.Intent;

/**
 * A request to the print service: its Intent and where the answer goes.
 */
public abstract class AbstractMessage {

	private final Intent mIntent;
	private final IMessenger mReplyTo;

	protected AbstractMessage(final Intent intent, final IMessenger replyTo) {
		mIntent = intent;
		mReplyTo = replyTo;
	}

	public Intent getIntent() {
		return mIntent;
	}

	public IMessenger getReplyTo() {
		return mReplyTo;
	}
}
