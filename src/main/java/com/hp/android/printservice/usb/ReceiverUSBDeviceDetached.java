/*
 * Turns every broadcast it receives into the package-local devices-changed broadcast, the same
 * action the attach activity sends, so listeners handle attach and detach through one action.
 */
package com.hp.android.printservice.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverUSBDeviceDetached extends BroadcastReceiver
{
	public static final String ACTION_USB_DEVICES_CHANGED = "com.hp.print.ACTION_USB_DEVICES_CHANGED";

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		aContext.sendBroadcast(new Intent(ACTION_USB_DEVICES_CHANGED).setPackage(aContext.getPackageName()));
	}
}
