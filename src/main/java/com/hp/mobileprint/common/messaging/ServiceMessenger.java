/*
 * Wraps an Android Messenger behind IMessenger, so senders need not check for a missing messenger.
 * Equality follows the wrapped Messenger.
 */
package com.hp.mobileprint.common.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class ServiceMessenger implements IMessenger {
	private Messenger mMessenger;
	
	public ServiceMessenger(Messenger messenger) {
		mMessenger = messenger;
	}

	@Override
	public void send(final Message message) throws RemoteException {
		if (mMessenger != null) {
			mMessenger.send(message);
		}
	}

	@Override
	public Messenger getMessenger() {
		return mMessenger;
	}

	@Override
	public boolean equals(Object e) {
		return ((e != null) && (e instanceof ServiceMessenger) && (((ServiceMessenger)e).getMessenger().equals(mMessenger)));
	}

}
