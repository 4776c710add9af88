/*
 * Handles a USB attach launch by closing at once and, when the attached device is present and
 * already permitted, sending the package-local devices-changed broadcast.
 */
package com.hp.android.printservice.usb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

public class ActivityUSBDeviceAttached extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// finish() only schedules closing, so the rest of onCreate still runs.
		finish();

		UsbManager lUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
		UsbDevice lUsbDevice = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);

		if (lUsbDevice != null && lUsbManager.hasPermission(lUsbDevice))
		{
			sendBroadcast(new Intent(ReceiverUSBDeviceDetached.ACTION_USB_DEVICES_CHANGED).setPackage(getPackageName()));
		}
	}
}
