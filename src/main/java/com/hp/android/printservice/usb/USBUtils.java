/*
 * Static helpers for finding and querying USB printers. A printer interface is one with the
 * printer class, subclass 1 and protocol 2, and isHPPrinter also requires the HP vendor ID.
 * findPrintInterface picks the first such interface and findBulkEndpoint the first bulk endpoint
 * in a given direction, which TaskPrintFile and the getPrintBulk helpers chain together.
 * readDeviceID sends the class control request whose reply TaskGetDeviceID decodes and
 * TaskPrintFile uses to check that a stalled device still answers.
 */
package com.hp.android.printservice.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

public class USBUtils
{
	private static final int USB_SUBCLASS__PRINTER = 1;
	private static final int PRINTER_PROTOCOL__BIDIRECTIONAL = 2;
	private static final int USB_VENDOR_ID__HP = 0x3F0;

	/**
	 * Class request code sent by readDeviceID to fetch the device ID.
	 */
	private static final int USB_CONTROL_CODE__GET_DEVICE_ID = 0;

	/**
	 * Control transfer timeout for the device ID request, in milliseconds.
	 */
	private static final int DEVICE_ID_REQUEST_TIMEOUT = 1000;

	/**
	 * Buffer size for device ID replies, 4096 bytes; callers allocate their buffers with it.
	 */
	public static final int DEVICE_ID_REQUEST_SIZE = 4 * 1024;

	private USBUtils()
	{
	}

	/**
	 * True only for a non-null device with the HP vendor ID and at least one interface passing the
	 * same class, subclass and protocol test as findPrintInterface.
	 */
	public static boolean isHPPrinter(final UsbDevice aUsbDevice)
	{
		boolean lReturn = false;

		if ((aUsbDevice != null) && (aUsbDevice.getVendorId() == USB_VENDOR_ID__HP))
		{
			int lInterfaceCount = aUsbDevice.getInterfaceCount();
			for (int lInterfaceNdx = 0; lInterfaceNdx < lInterfaceCount; lInterfaceNdx++)
			{
				UsbInterface lInterface = aUsbDevice.getInterface(lInterfaceNdx);
				if ((lInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) && (lInterface.getInterfaceSubclass() == USB_SUBCLASS__PRINTER) && isSupportedPrinterProtocol(lInterface.getInterfaceProtocol()))
				{
					lReturn = true;
					break;
				}
			}
		}

		return lReturn;
	}

	public static UsbEndpoint getPrintBulkOut(final UsbDevice aUsbDevice)
	{
		// Null when the device has no matching interface or that interface has no bulk-out
		// endpoint, since findBulkEndpoint accepts a null interface.
		return findBulkEndpoint(findPrintInterface(aUsbDevice),UsbConstants.USB_DIR_OUT);
	}

	public static UsbEndpoint getPrintBulkIn(final UsbDevice aUsbDevice)
	{
		return findBulkEndpoint(findPrintInterface(aUsbDevice),UsbConstants.USB_DIR_IN);
	}

	public static UsbInterface findPrintInterface(final UsbDevice aUsbDevice)
	{
		List<UsbInterface> lReturn = new ArrayList<UsbInterface>();

		if (aUsbDevice != null)
		{
			int lInterfaceCount = aUsbDevice.getInterfaceCount();
			for (int lInterfaceNdx = 0; lInterfaceNdx < lInterfaceCount; lInterfaceNdx++)
			{
				UsbInterface lInterface = aUsbDevice.getInterface(lInterfaceNdx);
				if ((lInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) &&
				    (lInterface.getInterfaceSubclass() == USB_SUBCLASS__PRINTER) &&
				    USBUtils.isSupportedPrinterProtocol(lInterface.getInterfaceProtocol()))
				{
					lReturn.add(lInterface);
				}
			}
		}

		// All matches are collected but only the first is used; null when the device is null or
		// nothing matches.
		return lReturn.isEmpty() ? null : lReturn.get(0);
	}

	/**
	 * Direction is UsbConstants.USB_DIR_IN or USB_DIR_OUT; returns the first bulk endpoint in that
	 * direction, or null for a null interface or no match.
	 */
	public static UsbEndpoint findBulkEndpoint(UsbInterface aUsbInterface, int aDirection)
	{
		UsbEndpoint lUsbEndpoint = null;
		if (aUsbInterface != null)
		{
			int lEndpointCount = aUsbInterface.getEndpointCount();
			for (int lEndpointNdx = 0; lEndpointNdx < lEndpointCount; lEndpointNdx++)
			{
				UsbEndpoint lEndpoint = aUsbInterface.getEndpoint(lEndpointNdx);
				if ((lEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) &&
				    (lEndpoint.getDirection() == aDirection))
				{
					lUsbEndpoint = lEndpoint;
					break;
				}
			}
		}

		return lUsbEndpoint;
	}

	public static int readDeviceID(UsbDeviceConnection aDeviceConnection, byte[] aReadBuffer)
	{
		// -1 reports a missing connection or buffer, in line with the negative result
		// controlTransfer gives on failure.
		int lReturn = -1;

		if ((aDeviceConnection != null) && (aReadBuffer != null))
		{
			// Class request, device to host, value 0 and index 0, asking to fill the whole buffer;
			// the result is the byte count received, or negative on failure.
			lReturn = aDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN,
			                                            USB_CONTROL_CODE__GET_DEVICE_ID,
			                                            0,
			                                            0,
			                                            aReadBuffer,
			                                            aReadBuffer.length,
			                                            DEVICE_ID_REQUEST_TIMEOUT);
		}

		return lReturn;
	}

	/**
	 * Only the bidirectional protocol 2 is accepted; every other printer protocol is rejected.
	 */
	private static boolean isSupportedPrinterProtocol(int aPrinterProtocol)
	{
		switch (aPrinterProtocol)
		{
			case PRINTER_PROTOCOL__BIDIRECTIONAL:
				return true;

			default:
				return false;
		}
	}
}
