package com.hp.android.printservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;

import com.hp.mobileprint.printservice.WPrintService;
import com.hp.sdd.common.library.AbstractAsyncTask;
import com.sec.android.app.mobileprint.service.Capabilities;
import com.sec.android.app.mobileprint.service.ICapabilitiesCallback;
import com.sec.android.app.mobileprint.service.IPrintCallback;
import com.sec.android.app.mobileprint.service.IPrintService;
import com.sec.android.app.mobileprint.service.PaperSizeList;
import com.sec.android.app.mobileprint.service.PaperTypeList;
import com.sec.android.app.mobileprint.service.PrintSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Print service using the wiprint wrapper
 *
 */
public final class ServiceSecPrint extends Service {
    /**
     * Returned unchanged by getVendorName.
     */
    private static final String VENDOR_NAME = "HP";
    private static final String TAG = "PrintService";
    /**
     * base of the message ids used for fake progress messages; the job id is added to it
     *
     */
    private static final int MESSAGE_ID_BASE = 65536;

    /**
     * Printer handles come from incrementAndGet, so the first handle is 1. This keeps 0 and -1
     * free, which createPrinterInstance returns for an unsupported connect type or a missing print
     * service.
     */
    private AtomicInteger atomicHandle = new AtomicInteger(0);
    /**
     * Job ids also start at 1 through incrementAndGet. print returns 0 or -1 for failures, so a
     * real id never equals a failure code.
     */
    private AtomicInteger atomicJobId = new AtomicInteger(0);

    /**
     * Handle to printer address. The synchronized wrapper matters because makeHandle writes from
     * binder threads while cleanupPrinterInstances and lookups run on other threads.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, String> mHashMapHandleToAddress = Collections.synchronizedMap(new HashMap<Integer, String>());
    /**
     * Address to its PrinterInfo. Holding one entry per address is what lets makeHandle hand back
     * the existing handle when the same destination is created twice.
     */
    private final Map<String, PrinterInfo> mHashMapPrinterToInfo = Collections.synchronizedMap(new HashMap<String, PrinterInfo>());
    /**
     * Keyed by the job id as a decimal string, which is the same form as the "print-job-handle"
     * extra in replies. An entry is added just before ACTION_PRINT is sent. It is removed by a
     * job-done result, by a print error for the job, or when the send fails.
     */
    private final Map<String, PrintCallbackData> mHashMapJobIdToStatusCallback = Collections.synchronizedMap(new HashMap<String, PrintCallbackData>());

    /**
     * A paper size number in PrintSettings and in Capabilities is a position in this list. Both
     * print and the capabilities handler depend on the list keeping the order built in onCreate.
     * The list stays null until onCreate runs.
     */
    private ArrayList<String> mReferencePaperSizeList = null;
    /**
     * Paper type numbers are positions here: 0 is "auto" and 1 is "photographic-glossy", as filled
     * in onCreate.
     */
    private ArrayList<String> mReferencePaperTypeList = null;
    /**
     * Holds the capabilities and status tasks that are still running. Its monitor also serves as
     * the wait/notify object between the tasks' completion callbacks and cleanupPrinterInstances.
     */
    private final ArrayList<AbstractAsyncTask<?, ?, ?>> mPrinterTasks = new ArrayList<AbstractAsyncTask<?,?,?>>();

    /**
     * Wraps PrintServiceCallbackHandler and is used as replyTo for the register, unregister and
     * cancel messages. Job-status, cancel and simulated progress messages are read by that
     * handler.
     */
    private Messenger mPrintServiceCallbackMessenger = null;
    /**
     * Stays null until the connection succeeds and registration has been sent, and becomes null
     * again on disconnect or destroy. Every sender checks it while holding the
     * mPrintServiceConnection monitor, so it cannot be cleared between the check and send.
     */
    private Messenger mPrintServiceMessenger = null;

    /**
     * Used in place of a null client callback, so handlers can call mCallback.responsePrint
     * without checking for null; it discards every report.
     */
    private IPrintCallback mDummyPrintCallback = new IPrintCallback.Stub() {
        @Override
        public void responsePrint(int jobID, int status, int value)
                throws RemoteException {
        }
    };

    /**
     * Its monitor guards mPrintServiceMessenger and also acts as the condition object that
     * checkService waits on.
     */
    private final ServiceConnection mPrintServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The monitor must be held to call notifyAll below. Holding it also stops a concurrent
            // sender from seeing a half-set messenger.
            synchronized (mPrintServiceConnection) {
                boolean fail = true;
                mPrintServiceMessenger = new Messenger(service);
                // Every request uses what 0 with an Intent as obj; the Intent action alone tells
                // the remote service which request it is.
                Message msg = Message
                        .obtain(null,
                                0,
                                new Intent(
                                        "org.androidprinting.intent.ACTION_REGISTER_STATUS_RECEIVER"));
                if (msg != null) {
                    // The callback messenger is registered here as the status receiver, and
                    // onDestroy later unregisters the same messenger.
                    msg.replyTo = mPrintServiceCallbackMessenger;
                    try {
                        mPrintServiceMessenger.send(msg);
                        fail = false;
                    } catch (RemoteException e) {
                    }
                }
                // If registration could not be sent, the messenger is dropped so checkService
                // reports the service unavailable rather than half connected.
                if (fail) {
                    mPrintServiceMessenger = null;
                }
                // Wakes a checkService call that is waiting in its one-second wait, whether or not
                // the connection succeeded.
                mPrintServiceConnection.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect every send path sees null and takes its failure branch, and
            // checkService returns false.
            synchronized (mPrintServiceConnection) {
                mPrintServiceMessenger = null;
                mPrintServiceConnection.notifyAll();
            }
        }
    };


    /**
     * Binder handed to every client by onBind. Its methods run on the calling thread, and several
     * of them block until replies arrive on the main looper.
     */
    private IBinder mBinder = new IPrintService.Stub() {
        // Set on the first checkService call and never cleared, so the one-second wait for the
        // connection happens at most once per binder.
        private boolean mServiceCheck = false;

        /**
         * Helper function to check whether the printing service is available.  This is used by all methods that have to have
         * an active printing service
         * 
         * @return true if the printing service is available, false otherwise
         */
        private synchronized boolean checkService() {
            // Only the first call waits. Later calls report the messenger's current state at once,
            // so a connection still pending after that first second looks unavailable. The method
            // is synchronized, so a second early caller blocks until the first finishes its wait
            // and then finds the flag already set.
            if (mServiceCheck == false) {
                mServiceCheck = true;
                synchronized(mPrintServiceConnection) {
                    if (mPrintServiceMessenger == null) {
                        try {
                            // wait releases the connection monitor so onServiceConnected can enter
                            // and notify. After a timeout or an ignored interrupt, the null check
                            // below decides the result.
                            mPrintServiceConnection.wait(1000);
                        }
                        catch (InterruptedException ie) {
                        }
                    }
                }
            }

            return mPrintServiceMessenger != null;
        }

        @Override
        public int print(int handle, PrintSettings settings, IPrintCallback callback)
                throws RemoteException {
            // Returns -1 without a service; 0 for an unknown handle, an empty content list or a
            // failed send; otherwise the new positive job id.
            int jobId;

            if (!checkService()) {
                jobId = -1;
            }
            else {
                // The id is taken before validation, so failed requests leave gaps. If the call
                // that reserved 1 fails with 0, the next successful job gets 2.
                jobId = atomicJobId.incrementAndGet();
                final String strJobId = String.valueOf(jobId);
                
                // An unknown handle yields a null address. HashMap allows a null key, so the
                // second lookup just returns null and the job is refused with 0.
                final String address = mHashMapHandleToAddress.get(handle);
                final PrinterInfo pi = mHashMapPrinterToInfo.get(address);
                if (TextUtils.isEmpty(address) || pi == null) {
                    jobId = 0;
                }
                else {
                    // Pairs the callback with the printer's info so the error path can read
                    // isSupported as it was set by the capabilities reply.
                    final PrintCallbackData pcd = new PrintCallbackData((callback != null) ? callback : mDummyPrintCallback, pi);
                    // The content list is the only source of files; null or empty refuses the job
                    // before anything is sent.
                    ArrayList<String> al = settings.getContentList();
                    if (al == null || al.isEmpty()) {
                        jobId = 0;
                    }
                    else {
                        // Copied into an array because the Bundle carries it with putStringArray.
                        String[] fileList = al.toArray(new String[al.size()]);

                        // print job settings for the printing service
                        boolean fail = true;
                        // Each key below is a job attribute read by the remote service. The job id
                        // string doubles as "print-job-handle", which is how status replies find
                        // this job again.
                        Bundle extras = new Bundle();
                        extras.putString("printer-address", address);
                        extras.putBoolean("print-to-file", false);
                        extras.putString("print-job-handle", strJobId);
                        extras.putStringArray("file-list", fileList);

                        // Color type 0 sends monochrome and 1 sends color. Any other value sends
                        // no print-color-mode key at all.
                        switch (settings.getColorType()) {
                            case 0:
                                extras.putString("print-color-mode", "monochrome");
                                break;
                            case 1:
                                extras.putString("print-color-mode", "color");
                                break;
                            default:
                                break;
                        }

                        // Duplex 1 is long-edge and 2 is short-edge. Every other value, including
                        // 0, falls to one-sided, so this key is always sent.
                        switch (settings.getDuplexType()) {
                            case 1:
                                extras.putString("sides", "two-sided-long-edge");
                                break;
                            case 2:
                                extras.putString("sides", "two-sided-short-edge");
                                break;
                            default:
                                extras.putString("sides", "one-sided");
                                break;
                        }

                        extras.putInt("copies", settings.getCopies());

                        // The paper size from PrintSettings is a position in
                        // mReferencePaperSizeList, and a position past its end throws
                        // IndexOutOfBoundsException out of print. Example: if onCreate built A4
                        // then Letter, size 1 sends "na_letter_8.5x11in".
                        extras.putString("media-size-name", mReferencePaperSizeList.get(settings.getPaperSize()));
                        // The paper type is likewise a position: 0 sends "auto" and 1 sends
                        // "photographic-glossy".
                        extras.putString("media-type", mReferencePaperTypeList.get(settings.getPaperType()));
                        extras.putBoolean("fit-to-page", true);

                        // Orientation 1 is portrait and 2 is landscape; any other value sends
                        // "auto".
                        switch (settings.getOrientationType()) {
                                case 1:
                                    extras.putString("orientation-requested", "portrait");
                                    break;
                                case 2:
                                    extras.putString("orientation-requested", "landscape");
                                    break;
                                default:
                                    extras.putString("orientation-requested", "auto");
                                    break;
                        }

                        // The alignment value is Android's Gravity.CENTER constant, sent for every
                        // job.
                        extras.putInt("alignment", Gravity.CENTER);

                        // build the intent and send it
                        Message msg = Message
                                .obtain(null,
                                        0,
                                        new Intent(
                                                "org.androidprinting.intent.ACTION_PRINT")
                                                .setData(
                                                        new Uri.Builder()
                                                                .scheme(
                                                                        "jobid")
                                                                .path(strJobId)
                                                                .build())
                                                .setType("image/hpimage")
                                                .putExtras(extras));

                        // The check, the map registration and the send share one monitor hold, so
                        // the messenger cannot become null between the check and the send.
                        synchronized (mPrintServiceConnection) {
                            if ((mPrintServiceMessenger != null) && (msg != null)) {
                                // Copied into a final local so the anonymous reply handler can
                                // report under the id that print returns.
                                final int callbackJobId = jobId;
                                // Per-job reply handler on the main looper. It reacts only to
                                // print-started and to a print error for this ACTION_PRINT
                                // request; other actions are ignored here.
                                msg.replyTo = new Messenger(new Handler(getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        Intent intent = (msg != null && msg.obj instanceof Intent) ? (Intent) msg.obj : null;
                                        String action = (intent != null) ? intent.getAction() : null;
                                        final Bundle extras = (intent != null) ? intent.getExtras() : null;
                                        final String request = extras != null ? extras.getString("request-action") : null;

                                        // Taking pcd.mLock keeps these reports and the cancel
                                        // state change in step with cancel() and
                                        // PrintServiceCallbackHandler, which use the same lock.
                                        synchronized(pcd.mLock) {
                                            if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_PRINT_STARTED")) {
                                                try {
                                                    // Reported as status 0 with value 0 when the remote
                                                    // service confirms the job started.
                                                    pcd.mCallback.responsePrint(callbackJobId, 0, 0);
                                                }
                                                catch (RemoteException re) {
                                                }
                                            }
                                            else if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR") &&
                                                     TextUtils.equals(request, "org.androidprinting.intent.ACTION_PRINT")) {
                                                try {
                                                    // Reported as status 7. The value is 2 if the
                                                    // printer's capabilities reply marked it supported
                                                    // (or no reply came, since isSupported starts true),
                                                    // and 6 otherwise.
                                                    pcd.mCallback.responsePrint(callbackJobId, 7, 
                                                                                pcd.mInfo.isSupported ? 2 : 6);
                                                }
                                                catch (RemoteException re) {
                                                }
                                                // Removing the job means later status messages and
                                                // cancel() find nothing for it; a cancel() issued
                                                // after this returns 0.
                                                mHashMapJobIdToStatusCallback.remove(strJobId);
                                                // Counted as a job that did not succeed.
                                                FuncRateUsUtils.updateJobCount(ServiceSecPrint.this, false);
                                                // A cancel waiting on the rejected job fails.
                                                if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_PENDING) {
                                                    pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_FAILED;
                                                    pcd.mLock.notifyAll();
                                                }
                                            }
                                        }
                                    }
                                });
                                // Registered before the send so a reply that arrives at once on
                                // the main looper already finds the job.
                                mHashMapJobIdToStatusCallback.put(strJobId, pcd);
                                try {
                                    mPrintServiceMessenger.send(msg);
                                    fail = false;
                                }
                                catch (RemoteException e) {
                                }
                            }
                        }

                        // remove from list of callbacks if send failed
                        if (fail) {
                            // Undoes the registration above so no stale entry is left for a job
                            // the remote service never received.
                            mHashMapJobIdToStatusCallback.remove(strJobId);
                            jobId = 0;
                        }
                    }
                }
            }

            return jobId;
        }

        @Override
        public boolean isSupportedPrinter(int connectType, String destination,
                String modelName) throws RemoteException {
            // True only when the service is available and the connect type is 1; the destination
            // and model name are not examined.
            return checkService() ? (connectType == 1) : false;
        }

        @Override
        public String getVendorName() throws RemoteException {
            return VENDOR_NAME;
        }

        @Override
        public PaperTypeList getReferencePaperTypeList()
                throws RemoteException {
            // Returns one localized label per recognized reference entry, in list order. Since
            // onCreate adds exactly "auto" and "photographic-glossy", the label positions 0 and 1
            // match the paper type numbers used by print.
            PaperTypeList ptl = new PaperTypeList();

            Resources resources = getResources();
            for (String entry : mReferencePaperTypeList) {
                if (TextUtils.equals(entry, "auto")) {
                    ptl.addPaper(resources.getString(R.string.paper_type_auto));
                }
                else if (TextUtils.equals(entry, "photographic-glossy")) {
                    ptl.addPaper(resources.getString(R.string.paper_type_photo));
                }
            }

            return ptl;
        }

        @Override
        public PaperSizeList getReferencePaperSizeList()
                throws RemoteException {
            // Builds the size list the same way. A reference entry with no branch below adds
            // nothing, so in that case the returned list is shorter than mReferencePaperSizeList.
            PaperSizeList psl = new PaperSizeList();

            Resources resources = getResources();
            for (String entry : mReferencePaperSizeList) {
                if (TextUtils.equals(entry, "iso_a4_210x297mm")) {
                    // Each recognized name adds its localized label together with the number pair
                    // given in its branch.
                    psl.addPaper(resources.getString(R.string.paper_size_a4), 2490, 3510);
                }
                else if (TextUtils.equals(entry, "na_letter_8.5x11in")) {
                    psl.addPaper(resources.getString(R.string.paper_size_letter), 2550, 3300);
                }
                else if (TextUtils.equals(entry, "om_small-photo_100x150mm")) {
                    psl.addPaper(resources.getString(R.string.paper_size_10x15cm), 1200, 1800);
                }
                else if (TextUtils.equals(entry, "na_index-3x5_3x5in")) {
                    psl.addPaper(resources.getString(R.string.paper_size_3_5x5), 1050, 1500);
                }
                else if (TextUtils.equals(entry, "na_index-4x6_4x6in")) {
                    psl.addPaper(resources.getString(R.string.paper_size_4x6), 1200, 1800);
                }
                else if (TextUtils.equals(entry, "na_5x7_5x7in")) {
                    psl.addPaper(resources.getString(R.string.paper_size_5x7), 1500, 2100);
                }
                else if (TextUtils.equals(entry, "oe_l_3.5x5in")) {
                    psl.addPaper(resources.getString(R.string.paper_size_l), 1050, 1500);
                }
            }

            return psl;
        }

        @Override
        public int getPrinterStatus(int handle) throws RemoteException {
            // Stays 0 when the service is unavailable or the handle is unknown.
            int ret = 0;

            if (checkService()) {
                PrinterInfo pi = mHashMapPrinterToInfo.get(mHashMapHandleToAddress.get(handle));
                if (pi != null) {
                    // All status state of this printer is guarded by pi.mLock, which the reply
                    // handler and the background task also take.
                    synchronized (pi.mLock) {
                        // At most one status query runs per printer. A caller that arrives while a
                        // query is running skips this block and waits for the same reply.
                        if (pi.mStatusTask == null) {
                            // -1 marks the query as pending; the wait loop below holds the caller
                            // until a reply or failure replaces it.
                            pi.status = -1;
                            pi.mStatusTask = new AbstractAsyncTask<Void, Void, Void>(ServiceSecPrint.this) {
                                // Built with the task and bound to the main looper, so replies are
                                // handled there. Each reply stores a status and wakes the waiting
                                // callers.
                                final Messenger mMessenger = new Messenger(new Handler(getMainLooper()) {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        synchronized (pi.mLock) {
                                            Intent intent = (msg != null && msg.obj instanceof Intent) ? (Intent) msg.obj : null;
                                            String action = (intent != null) ? intent.getAction() : null;
                                            Bundle extras = (intent != null) ? intent.getExtras() : null;
                                            if (extras == null) {
                                                // shouldn't get here - but if we do, we don't want an NPE
                                                extras = new Bundle();
                                            }
                                            final String request = extras.getString("request-action");

                                            // Maps the reported printer state to a number: blocked
                                            // 4, running 2, idle 1, unknown 0. Blocked reasons can
                                            // then override that number.
                                            if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_GET_PRINTER_STATUS")) {
                                                int status = 0;
                                                String printerStatus = extras.getString("printer-status");
                                                // An empty or missing printer-status leaves status 0
                                                // and skips all the evaluation below.
                                                if (!TextUtils.isEmpty(printerStatus)) {
                                                    boolean unknownError = false;
                                                    boolean returnError = false;
                                                    String[] blockedReasons = null;

                                                    if (extras.containsKey("print-job-blocked-info")) {
                                                        blockedReasons = extras.getStringArray("print-job-blocked-info");
                                                    }

                                                    // any non-empty blocked reason also requests the detailed evaluation below
                                                    if (blockedReasons != null) {
                                                        for (String reason : blockedReasons) {
                                                            // Example: ["", "jam"] sets returnError, while ["",
                                                            // ""] leaves it false. The array is then dropped so
                                                            // the reasons are ignored.
                                                            returnError |= !TextUtils.isEmpty(reason);
                                                        }
                                                        if (!returnError) {
                                                            blockedReasons = null;
                                                        }
                                                    }

                                                    // now compute the correct status
                                                    if (TextUtils.equals(printerStatus, "print-state-blocked")) {
                                                        // Blocked always requests the reason evaluation.
                                                        // Blocked with no usable reasons stays 4.
                                                        status = 4;
                                                        unknownError = true;
                                                        // supplies may be low
                                                    }
                                                    else if (TextUtils.equals(printerStatus, "print-state-running")) {
                                                        // Running only asks for evaluation when reasons
                                                        // exist. Any non-empty reason has already set
                                                        // returnError, so the evaluation runs either way.
                                                        status = 2;
                                                        // a blocked reason while running is likely an error
                                                        unknownError = (blockedReasons != null);
                                                    }
                                                    else if (TextUtils.equals(printerStatus, "print-state-idle")) {
                                                        // Idle sets no flag, but a non-empty reason still
                                                        // set returnError above. Example: idle with
                                                        // ["marker-ink-almost-empty"] ends as 3.
                                                        status = 1;
                                                    }
                                                    else if (TextUtils.equals(printerStatus, "print-state-unknown")) {
                                                        // Unknown always requests evaluation. Without
                                                        // reasons it stays 0.
                                                        status = 0;
                                                        returnError = true;
                                                    }

                                                    // Reasons override the state-based number only when
                                                    // an array with a non-empty entry came in.
                                                    if (unknownError || returnError) {
                                                        if (blockedReasons != null) {
                                                            int unknownReasons = 0;
                                                            boolean noPaper = false;
                                                            boolean jam = false;
                                                            boolean error = false;
                                                            boolean coverOpen = false;
                                                            boolean inkLow = false;
                                                            boolean tonerLow = false;
                                                            boolean inkEmpty = false;
                                                            boolean tonerEmpty = false;
                                                            // Each reason sets at most one flag. Non-empty
                                                            // reasons that match no branch are counted instead.
                                                            for (String reason : blockedReasons) {
                                                                if (TextUtils.equals(reason, "cover-open")) {
                                                                    coverOpen = true;
                                                                }
                                                                else if (TextUtils.equals(reason, "jam")) {
                                                                    jam = true;
                                                                }
                                                                else if (TextUtils.equals(reason, "marker-ink-almost-empty")) {
                                                                    inkLow = true;
                                                                }
                                                                else if (TextUtils.equals(reason, "marker-toner-almost-empty")) {
                                                                    tonerLow = true;
                                                                }
                                                                else if (TextUtils.equals(reason, "marker-ink-empty")) {
                                                                    inkEmpty = true;
                                                                }
                                                                else if (TextUtils.equals(reason, "marker-toner-empty")) {
                                                                    tonerEmpty = true;
                                                                }
                                                                else if (TextUtils.equals(reason, "marker-ink-almost-empty-probably-empty-but-not-really")) {
                                                                    inkLow = true;
                                                                }
                                                                else if (TextUtils.equals(reason, "input-media-supply-empty")) {
                                                                    noPaper = true;
                                                                }
                                                                else if (TextUtils.equals(reason, "service-request")) {
                                                                    error = true;
                                                                }
                                                                else if (!TextUtils.isEmpty(reason)) {
                                                                    // Empty entries are neither matched nor counted,
                                                                    // which affects the all-unknown test below.
                                                                    ++unknownReasons;
                                                                }
                                                            }

                                                            // if we got blocked for a reason I don't understand
                                                            if (unknownReasons == blockedReasons.length) {
                                                                // Example: ["foo"] gives 1 unknown out of 1, so
                                                                // error is set and the result is 4. ["foo", ""]
                                                                // gives 1 out of 2, error stays false, and the final
                                                                // else still yields 4.
                                                                error = true;
                                                            }

                                                            // pick the status from the most severe reason
                                                            if (coverOpen) {
                                                                // cover-open 
                                                                status = 4;
                                                            }
                                                            else if (jam) {
                                                                // jam 
                                                                status = 4;
                                                            }
                                                            else if (noPaper) {
                                                                // input-media-supply-empty 
                                                                status = 4;
                                                            }                           
                                                            else if (error) {
                                                                // service-request	
                                                                status = 4;
                                                            }                            
                                                            else if (inkEmpty || tonerEmpty) {
                                                                // marker-ink-empty 
                                                                // marker-toner-empty    
                                                                status = 3;
                                                            }
                                                            else if (tonerLow) {
                                                                // marker-toner-almost-empty    
                                                                status = 3;
                                                            }
                                                            else if (inkLow) {
                                                                // marker-ink-almost-empty    
                                                                status = 3;
                                                            }
                                                            else {
                                                                // Reached when no flag is set. Example: ["foo", ""]
                                                                // as above.
                                                                status = 4;
                                                            }
                                                        }
                                                    }
                                                }
                                                // Stored under the lock; notifyAll below releases
                                                // the waiters.
                                                pi.status = status;
                                            }
                                            else if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR") &&
                                                     TextUtils.equals(request, "org.androidprinting.intent.ACTION_GET_PRINTER_STATUS")) {
                                                // A print error for this status request ends the
                                                // wait with 0.
                                                pi.status = 0;
                                            }
                                            // Every reply to this messenger wakes the waiters. If
                                            // the reply matched neither branch, status is still -1
                                            // and they wait again.
                                            pi.mLock.notifyAll();
                                        }
                                    }
                                });

                                @Override
                                public Void doInBackground(Void... params) {
                                    // The query sends while holding pi.mLock. The calling binder
                                    // thread released that lock inside wait, so this thread can
                                    // enter.
                                    synchronized (pi.mLock) {
                                        Message msg = Message
                                                .obtain(null,
                                                        0,
                                                        new Intent(
                                                                "org.androidprinting.intent.ACTION_GET_PRINTER_STATUS")
                                                                .putExtra("printer-address", pi.address));

                                        boolean fail = true;
                                        synchronized (mPrintServiceConnection) {
                                            if ((mPrintServiceMessenger != null) && (msg != null)) {
                                                msg.replyTo = mMessenger;
                                                try {
                                                    mPrintServiceMessenger.send(msg);
                                                    fail = false;
                                                }
                                                catch (RemoteException e) {
                                                }
                                            }
                                        }
                                        // A failed send ends the wait with status 0 instead of
                                        // leaving callers blocked.
                                        if (fail) {
                                            pi.status = 0;
                                            pi.mLock.notifyAll();
                                        }
                                    }

                                    return null;
                                }
                            }.attach(new AbstractAsyncTask.AsyncTaskCompleteCallback<Void>() {
                                @Override
                                public void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> task, Void result, boolean isCanceled) {
                                    synchronized (mPrinterTasks) {
                                        // cleanupPrinterInstances, off the main looper, waits on
                                        // mPrinterTasks until it is empty, so the last task to finish must notify.
                                        mPrinterTasks.remove(task);
                                        if (mPrinterTasks.isEmpty()) {
                                            mPrinterTasks.notifyAll();
                                        }
                                    }
                                    synchronized (pi.mLock) { // just a precaution
                                        // Clearing the task lets the next getPrinterStatus start a
                                        // fresh query. Each new query resets status to -1, so a
                                        // call never returns the previous result.
                                        pi.mStatusTask = null;
                                    }
                                }
                            });
                            // Added before execution so cleanupPrinterInstances can find and
                            // cancel it.
                            synchronized (mPrinterTasks) {
                                mPrinterTasks.add(pi.mStatusTask);
                            }
                            pi.mStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        // the status may already be available
                        while (pi.status < 0) {
                            try {
                                // The reply handler runs on the main looper, so this wait can only
                                // end when the caller is on another thread. Interrupts are
                                // ignored, and the loop rechecks the status after every wake.
                                pi.mLock.wait();
                            }
                            catch (InterruptedException ie) {
                            }
                        }

                        // -1 never escapes: the loop exits only once a reply or a failed send has
                        // stored 0 or more.
                        ret = pi.status;
                    }
                }
            }

            return ret;
        }

        @Override
        public void getCapabilities(int handle, ICapabilitiesCallback callback)
                throws RemoteException {
            // Without the service the callback still gets an answer, with null capabilities.
            if (!checkService()) {
                if (callback != null) {
                    callback.responseCapabilities(handle, null);
                }
            }
            else {
                // ensure the callback exists - if it doesn't, there is nobody to report to
                if (callback != null) {
                    // An unknown handle is answered with null capabilities rather than an error.
                    PrinterInfo pi = mHashMapPrinterToInfo.get(mHashMapHandleToAddress.get(handle));
                    if (pi == null) {
                        callback.responseCapabilities(handle, null);
                    }
                    else {
                        synchronized (pi.mLock) {
                            // the capabilities may already be available
                            while (pi.capsRequest == WPrintRequestStatus.REQUEST_STATE_PENDING) {
                                try {
                                    // Like getPrinterStatus, this wait relies on the main-looper
                                    // handler in makeHandle. A FAILED result leaves capabilities
                                    // null, and that null is what the callback gets.
                                    pi.mLock.wait();
                                }
                                catch (InterruptedException ie) {
                                }
                            }

                            // capabilities will be null if the wiprint wrapper was unable to retrieve capability
                            // information by the time this code is reached.
                            callback.responseCapabilities(handle, pi.capabilities);
                        }
                    }
                }
            }
        }

        @Override
        public int getAPILevel() throws RemoteException {
            // A fixed level reported to clients.
            return 1;
        }

        @Override
        public int createPrinterInstance(int connectType, String destination, String modelName) throws RemoteException {
            // Returns -1 without a service, 0 for any connect type other than 1, and otherwise a
            // handle of at least 1 from makeHandle.
            int ret = 0;

            if (!checkService()) {
                ret = -1;
            }
            else {
                if (connectType != 1) {
                    ret = 0;
                }
                else {
                    ret = makeHandle(destination, modelName);
                }
            }

            return ret;
        }

        @Override
        public int cancel(int handle, int jobId) {
            // Returns -1 without a service, 0 for an unknown or finished job or a failed cancel,
            // and 1 once the cancel is confirmed.
            int ret = 0;

            if (!checkService()) {
                ret = -1;
            }
            else {
                // The job is looked up by its id alone; the handle argument is not used.
                final PrintCallbackData pcd = mHashMapJobIdToStatusCallback.get(String.valueOf(jobId));
                if (pcd != null) { // don't care about checking if the printer handle is valid
                    synchronized(pcd.mLock) {
                        // Only the first cancel sends a request. A second call while it is pending
                        // joins the wait, and a call after OK or FAILED returns that outcome at
                        // once.
                        if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_NONE) {
                            pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_PENDING;
                            // build the intent and send it
                            Message msg = Message
                                    .obtain(null,
                                            0,
                                            new Intent(
                                                    "org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB")
                                                    .putExtra("print-job-handle", String.valueOf(jobId)));

                            boolean fail = true;

                            synchronized (mPrintServiceConnection) {
                                if ((mPrintServiceMessenger != null) && (msg != null)) {
                                    // Replies to the cancel go to PrintServiceCallbackHandler,
                                    // whose ACTION_RETURN_CANCEL_JOB and cancel-error branches
                                    // move the state from PENDING.
                                    msg.replyTo = mPrintServiceCallbackMessenger;
                                    try {
                                        mPrintServiceMessenger.send(msg);
                                        fail = false;
                                    }
                                    catch (RemoteException e) {
                                    }
                                }
                            }
                            // A failed send makes this and every later cancel of the job return 0.
                            if (fail) {
                                pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_FAILED;
                            }
                        }
                        if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_PENDING) {
                            // Clears the flag while the cancel is pending, including one started
                            // by the blocked-job timeout. A later job-cancelled result is then
                            // reported as (6, 0) instead of (7, 8).
                            pcd.mTimeoutCancel = false;                            
                        }
                        // Released by ACTION_RETURN_CANCEL_JOB or a job-done result (OK), or by a
                        // print error for the cancel or the print request (FAILED). Interrupts are ignored.
                        while (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_PENDING) {
                            try {
                                // wait releases pcd.mLock so the main-looper handlers can change
                                // the state and notify.
                                pcd.mLock.wait();
                            }
                            catch (InterruptedException ie) {
                            }
                        }

                        if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_OK) {
                            // Only a confirmed cancel reports 1; FAILED leaves 0.
                            ret = 1;
                        }
                    }
                }
            }

            return ret;
        }

        @Override
        public boolean isUsbPrintingSupport() {
            // Always false.
            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Empty resource entries are dropped, so positions close up. Example: ["A4", "", "Letter"]
        // gives A4 at 0 and Letter at 1, and those positions are the paper size numbers used
        // everywhere else.
        String[] paperSizeArray = getResources().getStringArray(R.array.supported_paper_sizes);
        mReferencePaperSizeList = new ArrayList<String>();
        for (String entry : paperSizeArray) {
            if (!TextUtils.isEmpty(entry)) {
                mReferencePaperSizeList.add(entry);
            }
        }
        // The paper type list is fixed at two entries rather than read from resources.
        mReferencePaperTypeList = new ArrayList<String>();
        mReferencePaperTypeList.add("auto");
        mReferencePaperTypeList.add("photographic-glossy");

        // Created before the bind call so onServiceConnected always has a replyTo messenger to
        // register.
        mPrintServiceCallbackMessenger = new Messenger(new PrintServiceCallbackHandler(this));

        // bind to the printing service (also starts it if necessary)
        bindService(new Intent("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE", null, this, WPrintService.class).putExtra("print-app-identifier", getResources().getString(R.string.wprint_application_id_samsung)), mPrintServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, so all clients share the maps, counters and the
        // connection wait flag.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The message is built even without a connection and only sent if the messenger is still
        // set.
        Message msg = Message
                .obtain(null,
                        0,
                        new Intent(
                                "org.androidprinting.intent.ACTION_UNREGISTER_STATUS_RECEIVER"));
        if (msg != null) {
            // Carries the same messenger that onServiceConnected registered, so the same receiver
            // is named in both requests.
            msg.replyTo = mPrintServiceCallbackMessenger;
        }
        synchronized (mPrintServiceConnection) {
            if ((mPrintServiceMessenger != null) && (msg != null)) {
                try {
                    mPrintServiceMessenger.send(msg);
                }
                catch (RemoteException e) {
                }
            }
        }

        // Cancels outstanding printer tasks, then clears the maps; on the main looper it does not
        // wait for the tasks.
        cleanupPrinterInstances();

        // Cleared before unbinding so any send attempted afterwards takes its failure branch.
        mPrintServiceMessenger = null;
        // Unbinding the connection passed to bindService in onCreate.
        unbindService(mPrintServiceConnection);
    }

    private void cleanupPrinterInstances() {
        synchronized (mPrinterTasks) {
            // cancel(true) interrupts running tasks. Their completion callbacks, on the main
            // looper, remove each task and notify once the list is empty.
            for (AbstractAsyncTask<?, ?, ?> task : mPrinterTasks) {
                task.cancel(true);
            }

            // wait until the tasks report that they have finished; they report on the main looper
            if (!mPrinterTasks.isEmpty() && Looper.myLooper() != getMainLooper()) {
                try {
                    // onDestroy runs on the main thread, so this wait is skipped there. The wait
                    // only happens on other threads, where the completion callbacks can still run.
                    mPrinterTasks.wait();
                }
                catch (InterruptedException ie) {}
            }
        }

        // Old handles stop resolving after this, so status calls return 0 and capabilities calls
        // return null for them. The job map is not cleared here.
        mHashMapHandleToAddress.clear();
        mHashMapPrinterToInfo.clear();
    }

    /**
     * Synchronized on the service so two concurrent creates for one address cannot both build a
     * PrinterInfo. Example: creating A gives 1, creating B gives 2, and creating A again gives 1
     * with no new query.
     */
    private synchronized int makeHandle(String address, String modelName) {
        final PrinterInfo currentPrinterInfo = mHashMapPrinterToInfo.get(address);
        final int ret;
        if (currentPrinterInfo != null) {
            ret = currentPrinterInfo.handle;
        }
        else {
            // A new printer takes the next handle, and its capsRequest starts PENDING, so
            // getCapabilities waits from this moment on.
            final PrinterInfo pi = new PrinterInfo(atomicHandle.incrementAndGet(), address, modelName);
            final AbstractAsyncTask<Void, Void, Void> capsTask;
            capsTask = new AbstractAsyncTask<Void, Void, Void>(ServiceSecPrint.this) {
                // The capabilities reply handler runs on the main looper and fills pi.capabilities
                // under pi.mLock, then wakes callers of getCapabilities.
                final Messenger mMessenger = new Messenger(new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        synchronized (pi.mLock) {
                            Intent intent = (msg != null && msg.obj instanceof Intent) ? (Intent) msg.obj : null;
                            String action = (intent != null) ? intent.getAction() : null;
                            Bundle extras = (intent != null) ? intent.getExtras() : null;
                            if (extras == null) {
                                // shouldn't get here - but if we do, we don't want an NPE
                                extras = new Bundle();
                            }
                            final String request = extras.getString("request-action");

                            // Builds Capabilities from the reply's lists. Each list may be
                            // missing, and a missing list leaves that feature at its default.
                            if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_PRINT_CAPABILITIES")) {
                                ArrayList<String> mediaSize = extras.getStringArrayList("media-size-name");
                                ArrayList<String> mediaType = extras.getStringArrayList("media-type");
                                ArrayList<String> duplex = extras.getStringArrayList("sides");
                                ArrayList<String> color = extras.getStringArrayList("print-color-mode");
                                ArrayList<String> formats = extras.getStringArrayList("mime-types");

                                pi.capabilities = new Capabilities();
                                // OK is set before the fields are filled, but waiters cannot see
                                // it until this handler releases pi.mLock.
                                pi.capsRequest = WPrintRequestStatus.REQUEST_STATE_OK;
                                // Bundle.getBoolean returns false when the key is absent, so a
                                // reply without "is-supported" marks the printer unsupported.
                                pi.isSupported = extras.getBoolean("is-supported");
                                // Color type 0 unless "color" is one of the reported modes, in
                                // which case it is 1.
                                pi.capabilities.setColorType(0);
                                if (color != null) {
                                    for (String entry : color) {
                                        if (TextUtils.equals(entry, "color")) {
                                            pi.capabilities.setColorType(1);
                                            break;
                                        }
                                    }
                                }
                                // Duplex type 0 unless any reported side value starts with
                                // "two-sided", in which case it is 3.
                                pi.capabilities.setDuplexType(0);
                                if (duplex != null) {
                                    for (String entry : duplex) {
                                        if (!TextUtils.isEmpty(entry) && entry.startsWith("two-sided")) {
                                            pi.capabilities.setDuplexType(3);
                                            break;
                                        }
                                    }
                                }

                                if (mediaSize != null) {
                                    for (String entry : mediaSize) {
                                        // Printer media names become positions in the reference
                                        // list, and names not in it are dropped. Example: with A4
                                        // then Letter, a report of Letter and a size not in the
                                        // list adds only 1.
                                        final int index = mReferencePaperSizeList.indexOf(entry);
                                        if (index != -1) {
                                            pi.capabilities.addAvaliablePaperSize(index);
                                        }
                                    }
                                }
                                if (mediaType != null) {
                                    for (String entry : mediaType) {
                                        // Media types map the same way, onto position 0 for "auto"
                                        // and 1 for "photographic-glossy".
                                        final int index = mReferencePaperTypeList.indexOf(entry);
                                        if (index != -1) {
                                            pi.capabilities.addAvaliablePaperType(index);
                                        }
                                    }
                                }

                                // PCL is always listed. PDF support starts false and becomes true
                                // only if the reported formats include application/pdf.
                                pi.capabilities.addAvaliableLanguage("PCL");
                                pi.capabilities.setPdfSupported(false);

                                if (formats != null) {
                                    for (String entry : formats) {
                                        if (TextUtils.equals(entry, "application/pdf")) {
                                            pi.capabilities.setPdfSupported(true);
                                            break;
                                        }
                                    }
                                }
                            }
                            else if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR") &&
                                     TextUtils.equals(request, "org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS")) {
                                // A print error for this options request ends the pending state
                                // with capabilities left null.
                                pi.capsRequest = WPrintRequestStatus.REQUEST_STATE_FAILED;
                            }
                            // Every reply wakes the waiters. Replies that matched neither branch
                            // leave the state PENDING, so they wait again.
                            pi.mLock.notifyAll();
                        }
                    }
                });

                @Override
                public Void doInBackground(Void... params) {
                    // Holds pi.mLock while sending, so the reply handler cannot change capsRequest
                    // until the send outcome is decided.
                    synchronized (pi.mLock) {
                        Message msg = Message
                                .obtain(null,
                                        0,
                                        new Intent(
                                                "org.androidprinting.intent.ACTION_GET_PRINT_OPTIONS").putExtra("printer-address", pi.address));

                        boolean fail = true;
                        synchronized (mPrintServiceConnection) {
                            if ((mPrintServiceMessenger != null) && (msg != null)) {
                                msg.replyTo = mMessenger;
                                try {
                                    mPrintServiceMessenger.send(msg);
                                    fail = false;
                                }
                                catch (RemoteException e) {
                                }
                            }
                        }
                        // A failed send marks the query FAILED and wakes waiters; getCapabilities
                        // then reports null.
                        if (fail) {
                            pi.capsRequest = WPrintRequestStatus.REQUEST_STATE_FAILED;
                            pi.mLock.notifyAll();
                        }

                    }

                    return null;
                }
            }.attach(new AbstractAsyncTask.AsyncTaskCompleteCallback<Void>() {
                @Override
                public void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> task, Void result, boolean isCanceled) {
                    synchronized (mPrinterTasks) {
                        // Unlike the status task, this task has no field to clear, because the
                        // capabilities query runs only once per printer.
                        mPrinterTasks.remove(task);
                        if (mPrinterTasks.isEmpty()) {
                            mPrinterTasks.notifyAll();
                        }
                    }
                }
            });
            // The maps are filled before the task starts, so a handle returned to a client always
            // resolves to this PrinterInfo.
            mHashMapHandleToAddress.put(pi.handle, pi.address);
            mHashMapPrinterToInfo.put(pi.address, pi);
            synchronized (mPrinterTasks) {
               // Added to mPrinterTasks before executing, so cleanupPrinterInstances can cancel it.
               mPrinterTasks.add(capsTask);
            }
            // Runs on the shared pool rather than the default serial executor, so a printer's
            // query does not wait behind another printer's task.
            capsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // A new printer's handle is returned at once; its capabilities arrive later through
            // the task.
            ret = pi.handle;
        }

        return ret;

    }

    /**
     * Tracks one request: NONE means never sent, PENDING means awaiting a reply, and FAILED and OK
     * are final. capsRequest starts PENDING, the cancel state starts NONE.
     */
    private enum  WPrintRequestStatus {
        REQUEST_STATE_NONE,
        REQUEST_STATE_PENDING,
        REQUEST_STATE_FAILED,
        REQUEST_STATE_OK,
    }

    /**
     * Per-address printer state shared by the binder calls, the pool tasks and the main-looper
     * handlers. Its mutable fields are read and written under mLock.
     */
    private static class PrinterInfo {
        public final Object mLock = new Object();
        /**
         * Non-null only while a status query is running.
         */
        public AbstractAsyncTask<Void, Void, Void> mStatusTask = null;
        public Capabilities capabilities = null;
        public WPrintRequestStatus capsRequest = WPrintRequestStatus.REQUEST_STATE_PENDING;
        /**
         * -1 means a status query is running; otherwise it holds the last reported number.
         */
        public int status = -1;
        /**
         * Starts true, so a print error before any capabilities reply reports the supported value.
         */
        public boolean isSupported = true;
        
        public final String address;
        public final String modelName;
        public final int handle;
        
        public PrinterInfo(int handle, String address, String modelName) {
            this.address = address;
            this.modelName = modelName;
            this.handle = handle;
        }
    }

    /**
     * Per-job state for one print call, guarded by mLock, shared by cancel(), the per-job reply
     * handler and PrintServiceCallbackHandler.
     */
    private static class PrintCallbackData {
        private final Object mLock = new Object();
        /**
         * Becomes true after the first real page-count reports, which switches later page-info
         * messages into the per-page branch.
         */
        public boolean mStartJobSent = false;
        /**
         * Starts at 0, so the first-report test (mPageTotal != -1) passes even before any
         * total-pages value arrives.
         */
        public int mPageTotal = 0;
        public int mCurrentPage = 0;
        /**
         * Recomputed from blocked reasons in each status-only message. A blocked status or a final
         * result then uses it to decide whether to ask for supply handling.
         */
        public boolean mLowEmptySupplies = false;
        /**
         * True only when the blocked-job timeout issued the cancel; then a job-cancelled result is
         * reported as (7, 8).
         */
        public boolean mTimeoutCancel = false;
        /**
         * The pending blocked-job timeout, or null. It is removed when the job unblocks or
         * finishes.
         */
        public Runnable mCancelRunnable = null;
        /**
         * Moved NONE to PENDING by cancel() or the timeout, and to OK or FAILED by the replies
         * handled below.
         */
        public WPrintRequestStatus mCancelStatus = WPrintRequestStatus.REQUEST_STATE_NONE;
                
        public final IPrintCallback mCallback;
        public final PrinterInfo mInfo;
        
        public PrintCallbackData(IPrintCallback callback, PrinterInfo info) {
            mCallback = callback;
            mInfo = info;
        }
    }

    /**
     * The action of the locally posted progress messages; handleMessage uses it to tell them apart
     * from the remote service's Intents.
     */
    private static final String FAKE_PROGRESS = ServiceSecPrint.class.getPackage() + ".FAKE_PROGRESS";
    /**
     * Delay in milliseconds between simulated progress steps, as passed to sendMessageDelayed.
     */
    private static final int PROGRESS_DELAY = 1666;

    private static final int JOB_BLOCKED_CANCEL_TIMEOUT = 180000;  // cancel job if blocked for 180 seconds

    /**
     * Lives on the main looper and holds the service weakly, so delayed messages and timeouts do
     * not keep a destroyed service reachable. Once the service is gone, incoming messages are
     * ignored.
     */
    private static class PrintServiceCallbackHandler extends Handler {
        private final WeakReference<ServiceSecPrint> mContextRef;
        public PrintServiceCallbackHandler(ServiceSecPrint context) {
            super(context.getMainLooper());
            mContextRef = new WeakReference<ServiceSecPrint>(context);
        }

        public void stopFakeProgress(int jobID) {
            // Removes every queued progress step of this job, because each step uses the what
            // value derived from the job id.
            removeMessages(MESSAGE_ID_BASE + jobID);
        }

        public void startFakeProgress(int jobID) {
            // The first step fires after 1666 ms with arg1 1 and arg2 1, and each step schedules
            // the next one.
            sendMessageDelayed(obtainMessage(MESSAGE_ID_BASE + jobID, 1, 1, new Intent(FAKE_PROGRESS).putExtra("print-job-handle", String.valueOf(jobID))), PROGRESS_DELAY);
        }

        public void updateFakeProgress(Message msg) {
            // Steps stop once arg2 is outside 1..99. Trace: reports go 1, 1, 2, 3, 5, 8, 13, 21,
            // 34, 55, 89 (Fibonacci), and at 89 the next value would be 144, so nothing more is
            // queued. That is eleven reports, 1666 ms apart.
            if (msg.arg2 > 0 && msg.arg2 < 100) {
                final int what = msg.what;
                Message newMsg = obtainMessage(what);
                // this is a fake progress message
                // the new arg1 is the old arg2 and the new arg2 is the sum of the old arg1 and arg2
                newMsg.arg1 = msg.arg2;
                newMsg.arg2 = msg.arg1 + msg.arg2;
                newMsg.obj = msg.obj;
                sendMessageDelayed(newMsg, PROGRESS_DELAY);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference means the service was destroyed, and the message is dropped.
            ServiceSecPrint context = mContextRef.get();

            if (context != null && msg.obj != null && msg.obj instanceof Intent) {
                final Intent intent = (Intent) msg.obj;
                final String action = intent.getAction();
                // An empty Bundle stands in for missing extras so the getString calls below return
                // null instead of throwing.
                final Bundle extras = (intent.getExtras() != null) ? intent.getExtras() : new Bundle();
                final String request = extras.getString("request-action");
                final String jobId = extras.getString("print-job-handle");

                // Messages without a numeric job id are ignored, because every branch below
                // reports against a job.
                if (!TextUtils.isEmpty(jobId)) {
                    Integer intJobId;
                    try {
                        intJobId = Integer.valueOf(jobId);
                    }
                    catch (NumberFormatException nfe) {
                        intJobId = null;
                    }
                    
                    if (intJobId != null) {
                        // A job already removed by a result or an error finds nothing here. Late
                        // progress steps and timeouts for it are therefore dropped.
                        PrintCallbackData pcd = context.mHashMapJobIdToStatusCallback.get(jobId);
                        if (pcd != null) {
                            synchronized (pcd.mLock) {
                                // if it's a fake progress message
                                if (TextUtils.equals(action, FAKE_PROGRESS)) {
                                    // Values outside 0..100 are not reported, and they also end
                                    // the chain since no next step is queued.
                                    if (msg.arg1 >= 0 && msg.arg1 <= 100) {
                                        try {
                                            // Reported as status 3, with the current step value as
                                            // the value.
                                            pcd.mCallback.responsePrint(intJobId, 3, msg.arg1);
                                        }
                                        catch (RemoteException re) {
                                        }
                                        updateFakeProgress(msg);
                                    }
                                }
                                else if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_PRINT_JOB_STATUS")) {
                                    // Set by a blocked status or a final result when supplies are
                                    // low or empty. It triggers the supply-handling request at the
                                    // end.
                                    boolean requestLESNotification = false;
                                    // get the new number of pages sent to the printer job
                                    final boolean pageStartInfo = extras.getBoolean("page-start-info");
                                    boolean pageTotalInfo = extras.getBoolean("page-total-update");

                                    // Page counts are taken only when the "page-start-info" key is
                                    // present, even if its value is false.
                                    if (extras.containsKey("page-start-info")) {
                                        if (extras.containsKey("total-pages")) {
                                            pcd.mPageTotal = extras.getInt("total-pages");
                                        }
                                        if (extras.containsKey("current-page")) {
                                            pcd.mCurrentPage = extras.getInt("current-page");
                                        }
                                    }

                                    String jobResult = extras.getString("print-job-done-result");

                                    String jobStatus = extras.getString("print-job-status");
                                    // Supply flags are recomputed only for a status without a
                                    // final result, so the final result reuses the last value
                                    // computed.
                                    if (!TextUtils.isEmpty(jobStatus) && TextUtils.isEmpty(jobResult)) {
                                        boolean inkLow = false;
                                        boolean inkEmpty = false;
                                        boolean tonerLow = false;
                                        boolean tonerEmpty = false;
                                        String[] blockedReasons = null;

                                        if (extras.containsKey("print-job-blocked-info")) {
                                            blockedReasons = extras.getStringArray("print-job-blocked-info");
                                        }
                                        if (blockedReasons != null) {
                                            for (String reason : blockedReasons) {
                                                if (TextUtils.equals(reason, "marker-ink-almost-empty")) {
                                                    inkLow = true;
                                                    continue;
                                                }
                                                if (TextUtils.equals(reason, "marker-toner-almost-empty")) {
                                                    tonerLow = true;
                                                    continue;
                                                }
                                                if (TextUtils.equals(reason, "marker-ink-empty")) {
                                                    inkEmpty = true;
                                                    continue;
                                                }
                                                if (TextUtils.equals(reason,  "marker-toner-empty")) {
                                                    tonerEmpty = true;
                                                    continue;
                                                }
                                                if (TextUtils.equals(reason, "marker-ink-almost-empty-probably-empty-but-not-really")) {
                                                    inkLow = true;
                                                    continue;
                                                }
                                            }
                                        }
                                        
                                        // Any low or empty ink or toner reason counts; other
                                        // blocked reasons do not affect this flag.
                                        pcd.mLowEmptySupplies = inkLow || tonerLow || inkEmpty || tonerEmpty;
                                    }

                                    if (!TextUtils.isEmpty(jobStatus)) {
                                        if (TextUtils.equals(jobStatus, "print-job-blocked")) {
                                            // let the job stay blocked for JOB_BLOCKED_CANCEL_TIMEOUT, then cancel it if it hasn't unblocked
                                            requestLESNotification = pcd.mLowEmptySupplies;
                                            // Only the first blocked report schedules the timeout,
                                            // so repeated blocked reports do not restart the
                                            // 180-second count.
                                            if (pcd.mCancelRunnable == null) {
                                                pcd.mCancelRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Runs on the main looper after the delay and takes
                                                        // the job lock like every other path that changes
                                                        // cancel state.
                                                        synchronized (pcd.mLock) {
                                                            pcd.mCancelRunnable = null;

                                                            // A cancel already issued by the client takes
                                                            // precedence and no second request is sent.
                                                            // Otherwise the flag marks this cancel as a timeout
                                                            // for the result report.
                                                            if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_NONE) {
                                                                pcd.mTimeoutCancel = true;
                                                                pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_PENDING;
                                                                // build the intent and send it
                                                                Message msg = Message
                                                                        .obtain(null,
                                                                                0,
                                                                                new Intent(
                                                                                        "org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB")
                                                                                        .putExtra("print-job-handle", jobId));

                                                                boolean fail = true;

                                                                // The service reference was captured when the
                                                                // runnable was built, and the usual monitor guards
                                                                // the send.
                                                                synchronized (context.mPrintServiceConnection) {
                                                                    if ((context.mPrintServiceMessenger != null) && (msg != null)) {
                                                                        msg.replyTo = context.mPrintServiceCallbackMessenger;
                                                                        try {
                                                                            context.mPrintServiceMessenger.send(msg);
                                                                            fail = false;
                                                                        }
                                                                        catch (RemoteException e) {
                                                                        }
                                                                    }
                                                                }
                                                                // A failed send marks the cancel FAILED and wakes
                                                                // any cancel() caller waiting on this job.
                                                                if (fail) {
                                                                    pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_FAILED;
                                                                    pcd.mLock.notifyAll();
                                                                }
                                                            }
                                                        }
                                                    }
                                                };
                                                // Queued on this handler, so removeCallbacks below
                                                // can withdraw it.
                                                postDelayed(pcd.mCancelRunnable, JOB_BLOCKED_CANCEL_TIMEOUT);
                                            }
                                        }
                                        else if (pcd.mCancelRunnable != null) {
                                            // Any status other than blocked withdraws the pending
                                            // timeout, so a job that unblocks before 180 s is not
                                            // cancelled.
                                            removeCallbacks(pcd.mCancelRunnable);
                                            pcd.mCancelRunnable = null;
                                        }
                                    }
                                    if (!TextUtils.isEmpty(jobResult)) {
                                        requestLESNotification = pcd.mLowEmptySupplies;
                                        // stop fake progress
                                        stopFakeProgress(intJobId);
                                        
                                        // A finished job must not be cancelled later by its
                                        // timeout.
                                        if (pcd.mCancelRunnable != null) {
                                            removeCallbacks(pcd.mCancelRunnable);
                                            pcd.mCancelRunnable = null;
                                        }
                                        
                                        try {
                                            // send a finished or error message
                                            if (TextUtils.equals(jobResult, "job-success")) {
                                                // Success is reported as status 5 with the last
                                                // known page total.
                                                pcd.mCallback.responsePrint(intJobId, 5,
                                                        pcd.mPageTotal);
                                            }
                                            else if (TextUtils.equals(jobResult, "job-cancelled")) {
                                                // Cancelled is reported as (7, 8) after a timeout
                                                // cancel, and as (6, 0) otherwise.
                                                if (pcd.mTimeoutCancel) {
                                                    pcd.mCallback.responsePrint(intJobId, 7, 8);
                                                }
                                                else {
                                                    pcd.mCallback.responsePrint(intJobId, 6, 0);
                                                }
                                            }
                                            else if (TextUtils.equals(jobResult, "job-corrupt")) {
                                                // Corrupt is reported as (7, 3), and every other
                                                // result as (7, 4).
                                                pcd.mCallback.responsePrint(intJobId, 7, 3);
                                            }
                                            else {
                                                pcd.mCallback.responsePrint(intJobId, 7, 4);
                                            }
                                        }
                                        catch (RemoteException re) {
                                        }
                                        // Counts the job as successful only for "job-success".
                                        FuncRateUsUtils.updateJobCount(context, TextUtils.equals(jobResult, "job-success"));

                                        // A cancel still waiting when any final result arrives
                                        // counts as confirmed, so cancel() returns 1 even if the
                                        // job completed.
                                        if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_PENDING) {
                                            pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_OK;
                                            pcd.mLock.notifyAll();
                                        }

                                        // remove from list of callbacks
                                        context.mHashMapJobIdToStatusCallback.remove(jobId);
                                    }
                                    else if (extras.getBoolean("status-page-info")) { // if there's information on page
                                                                                      // numbers
                                        if (pcd.mStartJobSent) {
                                            // stop sending fake progress
                                            try {
                                                // After the start reports, each page message first
                                                // completes the simulated bar with (3, 100) when it
                                                // is not a page start. It then sends the real page:
                                                // status 2 at a page start, 4 otherwise.
                                                if (!pageStartInfo) {
                                                    pcd.mCallback.responsePrint(intJobId, 3, 100);
                                                }
                                                // send offical progress information
                                                pcd.mCallback.responsePrint(intJobId, pageStartInfo ? 2
                                                        : 4, pcd.mCurrentPage);
                                            }
                                            catch (RemoteException re) {
                                            }
                                            // will wait for the next message
                                            stopFakeProgress(intJobId);
                                            // drop any pending fake progress message for this job
                                            removeMessages(MESSAGE_ID_BASE + intJobId);
                                            // start sending new progress after startJob() has been sent
                                            if (pageStartInfo) {
                                                // The queued steps were removed above, so a page
                                                // start restarts the simulated progress from 1 for
                                                // the new page.
                                                startFakeProgress(intJobId);
                                            }
                                        }
                                        else {
                                            // Example: mPageTotal is still 0 without total info,
                                            // so the first page message passes this test. Only a
                                            // reported total of -1 without "page-total-update"
                                            // holds the start reports back.
                                            if (pageTotalInfo || pcd.mPageTotal != -1) {
                                                // send first real progress messages
                                                try {
                                                    // The first reports are the total as status 1, then
                                                    // the current page as status 2, after which
                                                    // simulated progress begins.
                                                    pcd.mCallback.responsePrint(intJobId, 1, pcd.mPageTotal);
                                                    pcd.mCallback.responsePrint(intJobId, 2, pcd.mCurrentPage);
                                                }
                                                catch (RemoteException re) {
                                                }
                                                pcd.mStartJobSent = true;
                                                // will wait for the next message
                                                // start the fake progress messages
                                                startFakeProgress(intJobId);
                                            }
                                        }
                                    }

                                    // The supply request is sent without replyTo, so no reply is
                                    // handled for it here.
                                    if (requestLESNotification) {
                                        // show low or out of supplies message
                                        Bundle supplyInfo = new Bundle();
                                        supplyInfo.putString(Intent.EXTRA_SUBJECT, pcd.mInfo.modelName);
                                        supplyInfo.putString(Intent.EXTRA_TITLE, pcd.mInfo.modelName);
                                        supplyInfo.putString("printer-name", pcd.mInfo.modelName);
                                        supplyInfo.putString("printer-address", pcd.mInfo.address);

                                        Message infoMsg = Message
                                                .obtain(null,
                                                        0,
                                                        new Intent(
                                                                "org.androidprinting.intent.ACTION_GET_SUPPLIES_HANDLING_INTENT")
                                                                .putExtras(supplyInfo));
                                        synchronized (context.mPrintServiceConnection) {
                                            if ((context.mPrintServiceMessenger != null) && (infoMsg != null)) {
                                                try {
                                                    context.mPrintServiceMessenger.send(infoMsg);
                                                }
                                                catch (RemoteException e) {
                                                }
                                            }
                                        }
                                    }

                                }
                                else if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_CANCEL_JOB")) {
                                    if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_PENDING) {
                                        // The cancel is confirmed and the waiting cancel() call
                                        // returns 1; the job entry stays until its final result.
                                        pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_OK;
                                        pcd.mLock.notifyAll();
                                        
                                        // do not remove the status callback here.
                                        // it is removed when the job-done result arrives
                                    }
                                }
                                else if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR") &&
                                         TextUtils.equals(request, "org.androidprinting.intent.ACTION_CANCEL_PRINT_JOB")) {
                                    if (pcd.mCancelStatus == WPrintRequestStatus.REQUEST_STATE_PENDING) {
                                        // A cancel rejected by the remote service wakes cancel()
                                        // with FAILED, and it returns 0.
                                        pcd.mCancelStatus = WPrintRequestStatus.REQUEST_STATE_FAILED;
                                        pcd.mLock.notifyAll();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
