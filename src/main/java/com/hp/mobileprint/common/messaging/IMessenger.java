/*
 * Sends Messages to a client and exposes the Android Messenger behind it.
 */
package com.hp.mobileprint.common.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public interface IMessenger {

	public void send(final Message message) throws RemoteException;

	public Messenger getMessenger();
}
