package com.hp.android.printservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hp.mobileprint.printservice.WPrintService;
import com.hp.sdd.common.library.AbstractAsyncTask;

/**
 * <code>
 * <pre>
 * CLASS:
 *  Check one device using WPrint internal device logic.
 *
 * RESPONSIBILITIES:
 *  Binds to the WPrintService and sends a print options request for the
 *  printer address, then stores the "is-supported" reply on the printer.
 *
 *  MUST be run with an AsyncTask declaration something like this
 *  <AsyncTaskParams1, AsyncTaskParams2, AsyncTaskResult>
 *  new TaskGetCapabilities(context).execute(printer);
 *
 * COLABORATORS:
 *  AbstractAsyncTask, WPrintService
 *
 * USAGE:
 *  See the "How to Execute" above.
 *
 * </pre>
 * </code>
 */
public class TaskGetCapabilities extends AbstractAsyncTask<FuncManualPrinter, Void, FuncManualPrinter> {
    /**
     * Reply handler on the main looper. It always wakes the waiting background thread, even when
     * the reply carries no Intent; in that case isSupported stays false.
     */
    private volatile Messenger mPrintServiceMessenger = null;
    private ServiceConnection mServiceConnection = null;
    private final Messenger capsMessenger;
    /**
     * Shared by the connection callback and the reply handler. Each calls notifyAll once, so the
     * background thread waits at most twice: once for the bind and once for the reply.
     */
    private final Object mLock = new Object();
    private boolean isSupported = false;

    public TaskGetCapabilities(Context context) {
        super(context);

        Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    if(msg.obj instanceof Intent) {
                        Intent resultIntent = (Intent)msg.obj;
                        isSupported = resultIntent.getBooleanExtra("is-supported", false);
                    }
                }

                synchronized(mLock) {
                    mLock.notifyAll();
                }
            }
        };

        capsMessenger = new Messenger(handler);
    }

    @Override
    protected FuncManualPrinter doInBackground(
            FuncManualPrinter... hostnameAddressArray) {
        FuncManualPrinter returnPrinter = null;
        FuncManualPrinter requestPrinter = null;

        if (hostnameAddressArray != null) {
            requestPrinter = hostnameAddressArray[0];
        }
        if (requestPrinter != null && !TextUtils.isEmpty(requestPrinter.address)) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected (ComponentName className, IBinder iBinder) {
                    // The messenger is stored before notifyAll so the woken thread can send
                    // through it.
                    mPrintServiceMessenger = new Messenger(iBinder);
                    synchronized(mLock) {
                        mLock.notifyAll();
                    }
                }
                @Override
                public void onServiceDisconnected (ComponentName className) {
                    mPrintServiceMessenger = null;
                }
            };

            Intent targetedServiceIntent = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE", null, mContext, WPrintService.class);
            if (mContext.bindService(targetedServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE) == true) {
                synchronized(mLock) {
                    try {
                        // The connection callback ends this wait, unless it already came. An
                        // interrupt ends it as well.
                        if (mPrintServiceMessenger == null) {
                            mLock.wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }

                // connected to the service, now request the printer's print options
                if (!isCancelled()) {
                    Intent targetedIntent = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS");

                    // the printer address to query
                    targetedIntent.putExtra("printer-address", requestPrinter.address);
                    // The Intent goes as msg.obj. replyTo sends the service's answer to the
                    // handler built in the constructor.
                    Message msg = Message.obtain(null, 0, targetedIntent);

                    if (msg != null) {
                        msg.replyTo = capsMessenger;
                        // Sent while holding the lock, so the reply handler's notifyAll can only
                        // come once this thread waits.
                        synchronized(mLock) {
                            boolean sent = false;
                            try {
                                mPrintServiceMessenger.send(msg);
                                sent = true;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            try {
                                // The reply handler ends this wait, so isSupported has been read
                                // from the reply by the time the thread continues. A request that
                                // could not be sent gets no reply, and isSupported stays false.
                                if (sent) {
                                    mLock.wait();
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    // A task cancelled during either wait leaves the printer's isSupported
                    // untouched.
                    if (!isCancelled()) {
                        returnPrinter = requestPrinter;

                        if(returnPrinter != null) {
                            returnPrinter.isSupported = isSupported;
                        }
                    }
                }
            } else {
                // Clearing the connection here keeps the unbind below from running for a bind that
                // failed.
                mServiceConnection = null;
            }
        }
        // only unbind if the service was bound
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
        mServiceConnection = null;

        // Returns the same object that was passed in, or null. isSupported is written to it only
        // when the query ran without being cancelled.
        return requestPrinter;
    }
}
