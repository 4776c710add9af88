/*
 * Holds the inputs for TaskPrintFile: the target USB device, the stream of print data it sends and
 * then closes, and client data handed back in its PrintResult.
 */
package com.hp.android.printservice.usb;

import android.hardware.usb.UsbDevice;

import java.io.InputStream;

public class USBPrintParams
{
	public final UsbDevice mUSBDevice;
	public final InputStream mInputStream;
	public final Object mClientData;

	public USBPrintParams(UsbDevice aUSBDevice, InputStream aInputStream,Object aClientData)
	{
		mUSBDevice = aUSBDevice;
		mInputStream = aInputStream;
		mClientData = aClientData;
	}
}
