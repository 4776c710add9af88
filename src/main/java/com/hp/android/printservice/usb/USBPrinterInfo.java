/*
 * Holds a USB printer's device, serial number and device ID string, and derives a display name
 * from the ID's model field.
 */
package com.hp.android.printservice.usb;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

public class USBPrinterInfo
{
	private static final String MODEL_SUBSTRING = "MDL:";
	public final UsbDevice mUsbDevice;
	public final String mSerialNumber;
	public final String mDeviceID;
	public final String mDeviceName;

	public USBPrinterInfo(UsbDevice aUsbDevice, String aSerialNumber, String aDeviceID)
	{
		String lDeviceName = "";
		mUsbDevice = aUsbDevice;
		mSerialNumber = aSerialNumber;
		mDeviceID = aDeviceID;
		// The ID is split on semicolons and the first entry starting with MDL: gives the name,
		// e.g. "MFG:X;MDL:Y Z;" yields "Y Z". Matching is case-sensitive with no trimming; with no
		// ID or no model entry the name is empty, never null.
		if (!TextUtils.isEmpty(mDeviceID))
		{
			String[] lIDEntries = mDeviceID.split(";");
			for (String lIDEntry : lIDEntries)
			{
				if (lIDEntry.startsWith(MODEL_SUBSTRING))
				{
					lDeviceName = lIDEntry.substring(MODEL_SUBSTRING.length());
					break;
				}
			}
		}
		mDeviceName = lDeviceName;
	}

	public UsbDevice getUSBDevice()
	{
		return mUsbDevice;
	}

	public String getDeviceID()
	{
		return mDeviceID;
	}

	public String getSerialNumber()
	{
		return mSerialNumber;
	}
}
