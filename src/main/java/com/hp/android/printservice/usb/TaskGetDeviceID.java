/*
 * Reads a USB printer's serial number and device ID string on a background task and wraps them
 * with the device in a USBPrinterInfo. It opens a connection, sends the device ID request through
 * USBUtils.readDeviceID, decodes the length-prefixed reply, then closes the connection.
 */
package com.hp.android.printservice.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hp.sdd.common.library.AbstractAsyncTask;

public class TaskGetDeviceID extends AbstractAsyncTask<UsbDevice, Void, USBPrinterInfo>
{
	public TaskGetDeviceID(Context aContext)
	{
		super(aContext);
	}

	@Override
	protected USBPrinterInfo doInBackground(UsbDevice... aUSBDevices)
	{
		UsbDevice lUSBDevice = null;
		String lDeviceID = null;
		String lSerialNumber = null;

		if (mContext != null)
		{
			if ((aUSBDevices == null) || (aUSBDevices.length == 0))
			{
				return null;
			}

			lUSBDevice = aUSBDevices[0];
			if (lUSBDevice != null)
			{
				UsbManager lUSBManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
				UsbDeviceConnection lDeviceConnection = lUSBManager.openDevice(lUSBDevice);
				if (lDeviceConnection != null)
				{
					lSerialNumber = lDeviceConnection.getSerial();

					byte[] lDataOut = new byte[USBUtils.DEVICE_ID_REQUEST_SIZE];
					int lLength = USBUtils.readDeviceID(lDeviceConnection, lDataOut);

					// The reply starts with a two-byte big-endian length, e.g. bytes 0x01, 0x02
					// give 258. That length is clamped to the bytes actually read minus the two
					// prefix bytes.
					if (lLength >= 2)
					{
						int lDeviceIDLength;
						lDeviceIDLength = byteToInt(lDataOut[0]);
						lDeviceIDLength <<= 8;
						lDeviceIDLength |= byteToInt(lDataOut[1]);

						lDeviceIDLength = Math.min(lDeviceIDLength,lLength-2);
						lDeviceID = new String(lDataOut,2,lDeviceIDLength);
					}

					lDeviceConnection.close();
				}
			}
		}

		// With a null context, or a device that can't be opened, the device, serial or ID in the
		// result may be null.
		return new USBPrinterInfo(lUSBDevice,lSerialNumber,lDeviceID);
	}

	private int byteToInt(byte b)
	{
		int i = b;
		if (i < 0)
		{
			i += 256;    // treat the byte as unsigned
		}
		return i;
	}
}
