/*
 * Streams a print job from an InputStream to a USB printer's bulk-out endpoint on a background
 * task. It finds the printer interface and endpoint through USBUtils, opens the device, claims the
 * interface, then reads the stream in chunks and sends each chunk with bulkTransfer until all of
 * it is written. Zero-byte transfers, and failed transfers after which a device ID request still
 * succeeds, are retried after a delay; a failed transfer with no device ID reply ends the job. The
 * PrintResult pairs the outcome with the caller's client data, and the finally block closes the
 * stream once it has been taken from the params.
 */
package com.hp.android.printservice.usb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.hp.sdd.common.library.AbstractAsyncTask;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class TaskPrintFile extends AbstractAsyncTask<USBPrintParams, Void, TaskPrintFile.PrintResult>
{
	/**
	 * Size of each chunk read from the stream and sent, 65536 bytes.
	 */
	private final static int PCL_DATA_ARRAY_SIZE = 64 * 1024;

	/**
	 * Milliseconds to wait before retrying a stalled or failed bulk transfer.
	 */
	private static final int RETRY_DELAY = 3000;

	/**
	 * Bulk transfer timeout in milliseconds, 300000 or five minutes.
	 */
	private final static int USB_TIMEOUT = 5 * 60 * 1000;

	private static final String TAG = "TaskPrintFile";


	/**
	 * Pairs the job outcome (first) with the caller's client data (second) so the caller can match
	 * a result to its request.
	 */
	public static class PrintResult extends Pair<Boolean,Object>
	{
	    public PrintResult(Boolean lResult, Object clientData)
	    {
		    super(lResult,clientData);
	    }

	    public Boolean getResult()
	    {
		    return first;
	    }

	    public Object getClientData()
	    {
		    return second;
	    }
	}

	public TaskPrintFile(Context aContext)
	{
		super(aContext);
	}

	@SuppressLint("NewApi")
	@Override
	protected PrintResult doInBackground(USBPrintParams... aUSBPrintParams)
	{
		UsbDevice lUsbDevice;
		InputStream lInputStream = null;
		Boolean lResult = Boolean.FALSE;

		Log.d(TAG, "starting print file task");

		try
		{
			// With no params there is no client data to return.
			if ((aUSBPrintParams == null) || (aUSBPrintParams.length == 0))
			{
				return new PrintResult(Boolean.FALSE,null);
			}

			USBPrintParams lParams = aUSBPrintParams[0];

			lUsbDevice = lParams.mUSBDevice;
			Object lClientData = lParams.mClientData;

			lInputStream = lParams.mInputStream;
			if (lInputStream == null)
			{
				Log.e(TAG, "no input stream");
				return new PrintResult(Boolean.FALSE,lClientData);
			}

			if (lUsbDevice == null)
			{
				Log.e(TAG, "no USB device");
				return new PrintResult(Boolean.FALSE,lClientData);
			}

			UsbManager lUSBManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
			UsbDeviceConnection lDeviceConnection = null;

			UsbInterface lPrintIFC = USBUtils.findPrintInterface(lUsbDevice);
			UsbEndpoint lBulkOutEndpoint = USBUtils.findBulkEndpoint(lPrintIFC,UsbConstants.USB_DIR_OUT);

			boolean lClaimedIFC = false;

			// Without a printer interface or a bulk-out endpoint nothing is opened and the result
			// stays false.
			if (lBulkOutEndpoint != null)
			{
				byte[] lDiscardBuffer = null;
				byte[] lDataOut = new byte[PCL_DATA_ARRAY_SIZE];

				lDeviceConnection = lUSBManager.openDevice(lUsbDevice);
				if (lDeviceConnection == null)
				{
					Log.e(TAG, "failed to open device");
				}
				else
				{
					// Claimed with force, so a kernel driver holding the interface is detached.
					lClaimedIFC = lDeviceConnection.claimInterface(lPrintIFC, true);
					if (!lClaimedIFC)
					{
						Log.e(TAG, "failed to claim interface");
					}
					else
					{
						try
						{
							while (true)
							{
								// A read may return fewer bytes than the buffer holds; only
								// lLengthRead bytes are sent. Cancellation is checked between
								// chunks as well as inside the send loop.
								int lLengthRead = lInputStream.read(lDataOut, 0, lDataOut.length);
								if ((lLengthRead == -1) || isCancelled())
								{
									break;
								}

								int lBulkTransferResult;

								int lLengthRemaining = lLengthRead;
								lBulkTransferResult = 0;

								while ((lLengthRemaining > 0) && (lBulkTransferResult >= 0) && (!isCancelled()))
								{
									// The result turns true only once some data is about to be
									// sent, so an empty stream yields false; later errors set it
									// back to false.
									if (!lResult)
									{
										lResult = Boolean.TRUE;
									}

									// The offset overload needs API 18 and sends the unsent part
									// in place, e.g. after 40000 of 65536 bytes it sends offset
									// 40000, length 25536.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
									{
										lBulkTransferResult = lDeviceConnection.bulkTransfer(lBulkOutEndpoint, lDataOut, (lLengthRead - lLengthRemaining), lLengthRemaining, USB_TIMEOUT);
									}
									else
									{
										lBulkTransferResult = lDeviceConnection.bulkTransfer(lBulkOutEndpoint, lDataOut, lLengthRemaining, USB_TIMEOUT);
									}

									// a transfer of zero bytes is retried after a delay
									boolean lDelayRetry = (lBulkTransferResult == 0);

									if (lBulkTransferResult > 0)
									{
										lLengthRemaining -= lBulkTransferResult;
										if ((lLengthRemaining > 0) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2))
										{
											// The older bulkTransfer has no offset parameter, so move the
											// remaining data to the beginning of the buffer.
											System.arraycopy(lDataOut, lBulkTransferResult, lDataOut, 0, lLengthRemaining);
										}
									}
									else if (lBulkTransferResult < 0)
									{
										Log.e(TAG, "bulk transfer error");

										// A timeout can't be told apart from a disconnect,
										// so re-test the connection.
										if (lDiscardBuffer == null)
										{
											// it doesn't matter what we do with this data. just need a buffer to pull the device id in.
											lDiscardBuffer = new byte[USBUtils.DEVICE_ID_REQUEST_SIZE];
										}

										// A non-negative reply means the device still answers, so
										// the transfer is retried after the delay; a negative
										// reply leaves lBulkTransferResult negative, which ends
										// this loop and the job.
										lDelayRetry = (USBUtils.readDeviceID(lDeviceConnection, lDiscardBuffer) >= 0);
									}

									if (lDelayRetry)
									{
										lBulkTransferResult = 0; // lets not terminate print job just because we're waiting for something to change
										try
										{
											// An interrupt only cuts the wait short; the loop goes
											// on.
											Thread.sleep(RETRY_DELAY);
										}
										catch (InterruptedException lInterruptedException)
										{
										}
									}
								}

								// Only a failed transfer with no device ID reply gets here
								// negative; a cancel leaves it non-negative, so a cancelled job
								// keeps a true result.
								if (lBulkTransferResult < 0)
								{
									lResult = Boolean.FALSE;
									break;
								}
							}
						}
						catch (EOFException eof)
						{
							// End of stream reported as an exception keeps the current result.
							Log.e(TAG, "end of file");
						}
						catch (IOException io)
						{
							Log.e(TAG, "io exception");
							lResult = Boolean.FALSE;
						}
					}
				}
			}

			if (lDeviceConnection != null)
			{
				if (lClaimedIFC)
				{
					// The interface is released before the connection that claimed it is closed.
					lDeviceConnection.releaseInterface(lPrintIFC);
				}

				lDeviceConnection.close();
			}

			return new PrintResult(lResult,lClientData);
		}
		finally
		{
			// Close errors are ignored so they can't replace the result being returned.
			if (lInputStream != null)
			{
				try
				{
					lInputStream.close();
				}
				catch (IOException eof)
				{
				}
			}
		}
	}
}
