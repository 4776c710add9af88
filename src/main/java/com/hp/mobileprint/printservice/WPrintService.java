/*
 * Bound service that routes print requests to the native library or to cloud tasks, all on the
 * main looper. onCreate sets up the library, the JobHandler and a Messenger. Each incoming Intent
 * is dispatched by action in handleRequest: option, cancel, final-parameter and status queries run
 * as tasks on the thread pool, while print starts directly. Started jobs are kept in JobHandler,
 * whose events become job-status intents broadcast to every registered status receiver.
 * Per-printer status monitors are created and dropped as clients start and stop monitoring.
 */
package com.hp.mobileprint.printservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.hp.mobileprint.cloud.common.HttpConnector;
import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.EPrintAccount;
import com.hp.mobileprint.cloud.eprint.status.IEPrintStatus;
import com.hp.mobileprint.common.IStatusParams;
import com.hp.mobileprint.common.LowSuppliesHandlerBase;
import com.hp.mobileprint.common.job.IPrintJob;
import com.hp.mobileprint.common.messaging.AbstractMessage;
import com.hp.mobileprint.common.messaging.IMessenger;
import com.hp.mobileprint.common.messaging.ServiceMessenger;
import com.hp.mobileprint.common.statusmonitor.EPrintPrinterStatusMonitor;
import com.hp.mobileprint.jni.IwprintJNI;
import com.hp.mobileprint.jni.wPrintJobParams;
import com.hp.mobileprint.printlib.R;
import com.hp.mobileprint.printservice.tasks.AbstractPrinterInfoTask;
import com.hp.mobileprint.printservice.tasks.CancelJobTask;
import com.hp.mobileprint.printservice.tasks.GetFinalJobParametersTask;
import com.hp.mobileprint.printservice.tasks.GetPrinterCapabilitiesTask;

import java.util.ArrayList;
import java.util.HashMap;

import standin.wprint.WprintLibrary;

/**
 * The print engine. Requests are Messages whose obj is an org.androidprinting.intent.* Intent;
 * answers go to the request's replyTo, job status to the registered status receivers.
 */
public class WPrintService extends Service {

	/** The raw print port of the printers. */
	public static final int RAW_PORT = 9100;

	/**
	 * Every action handled or sent here is this prefix plus the action name.
	 */
	private static final String ACTION_PREFIX = "org.androidprinting.intent.";

	/**
	 * Touched only on the main looper, by handleRequest and by JobHandler, so it needs no lock.
	 */
	private final ArrayList<IMessenger> mStatusReceivers = new ArrayList<IMessenger>();
	private IwprintJNI mJNI;
	private JobHandler mJobHandler;
	private Messenger mMessenger;
	// each request sets up its own ePrint account (new EPrintAccount()) from its extras
	private final IConnector mCloudConnector = new HttpConnector();
	/**
	 * One monitor per printer address; it is read and changed only on the main looper.
	 */
	private final HashMap<String, EPrintPrinterStatusMonitor> mStatusMonitors = new HashMap<String, EPrintPrinterStatusMonitor>();
	private final IEPrintStatus mPrinterSignal = new IEPrintStatus() {
		@Override
		public void onPrinterStatus(final String printerAddress, final IStatusParams status) {
			// on the main thread, where the monitors are added and removed
			mJobHandler.post(new Runnable() {
				@Override
				public void run() {
					final EPrintPrinterStatusMonitor monitor = mStatusMonitors.get(printerAddress);
					// A monitor stopped before this runnable runs is no longer in the map, and its
					// late status is dropped.
					if (monitor != null) {
						monitor.updateStatus(status);
					}
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// no native library in this build: its stand-in (stubs/)
		mJNI = new WprintLibrary();
		// JobHandler must exist before any request arrives or any status is posted, since both
		// paths use it.
		mJobHandler = new JobHandler(getMainLooper());
		mMessenger = new Messenger(new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages whose obj is not an Intent are ignored without a reply.
				if (msg.obj instanceof Intent) {
					// RequestMessage wraps msg.replyTo; a request without replyTo gets a null
					// IMessenger, and its answers are dropped by send.
					handleRequest((Intent) msg.obj, new RequestMessage((Intent) msg.obj, msg.replyTo));
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	public JobHandler getJobHandler() {
		return mJobHandler;
	}

	public IConnector getCloudConnector() {
		return mCloudConnector;
	}

	/**
	 * Actions not matched below are ignored without a reply.
	 */
	private void handleRequest(final Intent intent, final AbstractMessage message) {
		final String action = intent.getAction();
		final IMessenger replyTo = message.getReplyTo();
		if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_REGISTER_STATUS_RECEIVER")) {
			// Null and duplicate registrations are ignored. Each request wraps replyTo in a new
			// ServiceMessenger, so contains and remove match an earlier registration only if
			// ServiceMessenger equality compares the wrapped Messenger.
			if (replyTo != null && !mStatusReceivers.contains(replyTo)) {
				mStatusReceivers.add(replyTo);
			}
		} else if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_UNREGISTER_STATUS_RECEIVER")) {
			mStatusReceivers.remove(replyTo);
		} else if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_GET_PRINT_OPTIONS")) {
			// THREAD_POOL_EXECUTOR lets these tasks run in parallel rather than one after another,
			// and each gets a fresh EPrintAccount.
			new GetPrinterCapabilitiesTask(message, mJobHandler, mJNI, new EPrintAccount(), mCloudConnector)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_CANCEL_PRINT_JOB")) {
			new CancelJobTask(message, this, mJNI, new EPrintAccount(), mCloudConnector)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_GET_PRINTER_STATUS")) {
			new AbstractPrinterInfoTask(message, mJobHandler, mJNI, new EPrintAccount(), mCloudConnector) {
				@Override
				protected Intent doInBackground(Void... params) {
					final String address = intent.getStringExtra("printer-address");
					// The state and blocked-reason calls both reach the printer, so they stay in
					// doInBackground, off the main thread.
					final int state = mJNI.callNativeGetPrinterState(address, RAW_PORT);
					// a printer that can't be reached has an unknown state
					return new Intent(ACTION_PREFIX + "ACTION_RETURN_GET_PRINTER_STATUS")
							.putExtra("printer-status", (state == IwprintJNI.PRINTER_STATE_IDLE) ? "print-state-idle"
									: (state == IwprintJNI.PRINTER_STATE_PRINTING) ? "print-state-running"
									: "print-state-unknown")
							.putExtra("print-job-blocked-info", mJNI.callNativeGetPrinterBlockedReasons(address, RAW_PORT))
							.putExtra("printer-address", address).putExtra("request-action", action);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_PRINT")) {
			// Called directly on the main thread, so callNativeStartJob runs there.
			startJob(intent, replyTo);
		} else if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_GET_FINAL_PARAMS")) {
			new GetFinalJobParametersTask(message, this, mJNI, new EPrintAccount(), mCloudConnector)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_START_MONITORING_PRINTER_STATUS")) {
			final String address = intent.getStringExtra("printer-address");
			// The first start for an address creates the monitor; later clients share it.
			EPrintPrinterStatusMonitor monitor = mStatusMonitors.get(address);
			if (monitor == null) {
				monitor = new EPrintPrinterStatusMonitor(address, mPrinterSignal, this);
				mStatusMonitors.put(address, monitor);
			}
			monitor.addClient(replyTo);
		} else if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_STOP_MONITORING_PRINTER_STATUS")) {
			final String address = intent.getStringExtra("printer-address");
			// A stop for an address without a monitor is ignored.
			final EPrintPrinterStatusMonitor monitor = mStatusMonitors.get(address);
			// the last client gone, the monitor has stopped
			if (monitor != null && monitor.removeClient(replyTo)) {
				mStatusMonitors.remove(address);
			}
		} else if (TextUtils.equals(action, ACTION_PREFIX + "ACTION_GET_SUPPLIES_HANDLING_INTENT")
				&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
						getString(com.hp.sure.supply.lib.R.string.settings_key__loi_notification_enabled),
						getResources().getBoolean(com.hp.sure.supply.lib.R.bool.default__loi_notification_enabled))) {
			// the handler named by wprint_los_class_handler gathers the printer's data: off the main thread
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// The handler class name comes from a string resource. It must extend
						// LowSuppliesHandlerBase and have a public (Context) constructor.
						final LowSuppliesHandlerBase handler = (LowSuppliesHandlerBase) Class
								.forName(getString(R.string.wprint_los_class_handler))
								.getConstructor(Context.class).newInstance(WPrintService.this);
						final Intent handlingIntent = handler.getHandlingIntent(intent.getExtras());
						if (handlingIntent != null) {
							// No intent, or a null replyTo, means no answer is sent.
							send(replyTo, handlingIntent);
						}
					} catch (ReflectiveOperationException e) {
					}
					// A missing class or constructor ends the task quietly without an answer. When
					// the notification preference is off, the request matches no branch and gets
					// no answer at all.
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Starts the job named by the request's print-job-handle and answers PRINT_STARTED or a print error.
	 */
	private void startJob(final Intent intent, final IMessenger replyTo) {
		final String address = intent.getStringExtra("printer-address");
		final String handle = intent.getStringExtra("print-job-handle");
		final String[] files = intent.getStringArrayExtra("file-list");
		// Starts from defaults, and the request's extras then override only the options they
		// contain.
		final wPrintJobParams params = new wPrintJobParams(null);
		params.updateJobParams(intent.getExtras());

		// A missing or empty handle skips the library and uses -1, which leads to the error reply.
		final int jobId = TextUtils.isEmpty(handle) ? -1
				: mJNI.callNativeStartJob(address, RAW_PORT, params, files, mJobHandler);
		final Intent reply;
		// Any negative id, from a library failure or a missing handle, gives
		// "communication-error". No job is kept in that case.
		if (jobId < 0) {
			reply = new Intent(ACTION_PREFIX + "ACTION_RETURN_PRINT_ERROR").putExtra("print-error", "communication-error");
		} else {
			// The library prints one page per file, so total pages is the file count; three files
			// give total-pages 3. If the library posts its events to this handler's queue, they
			// are handled only after this addJob, because both run on the main looper.
			mJobHandler.addJob(new PrintJob(handle, jobId, files.length));
			reply = new Intent(ACTION_PREFIX + "ACTION_RETURN_PRINT_STARTED");
		}
		// Both replies carry the handle, the address and the request's action.
		reply.putExtra("print-job-handle", handle).putExtra("printer-address", address)
				.putExtra("request-action", intent.getAction());
		send(replyTo, reply);
	}

	/** Sends intent as a message's obj to messenger, if there is one. */
	public static void send(final IMessenger messenger, final Intent intent) {
		if (messenger != null) {
			try {
				// The message has what 0 and the Intent as obj. A RemoteException, such as a
				// client that has gone away, is ignored.
				messenger.send(Message.obtain(null, 0, intent));
			} catch (RemoteException e) {
			}
		}
	}

	private static class RequestMessage extends AbstractMessage {
		RequestMessage(final Intent intent, final Messenger replyTo) {
			super(intent, (replyTo != null) ? new ServiceMessenger(replyTo) : null);
		}
	}

	/**
	 * A started job: its handle, library job id and page count.
	 */
	private class PrintJob implements IPrintJob {
		final String mHandle;
		final int mJobId;
		final int mPages;
		/**
		 * Volatile because cancelJob can run on a task thread while other threads read the flag.
		 */
		private volatile boolean mCanceled = false;

		PrintJob(final String handle, final int jobId, final int pages) {
			mHandle = handle;
			mJobId = jobId;
			mPages = pages;
		}

		@Override
		public boolean getIsJobCanceled() {
			return mCanceled;
		}

		@Override
		public int cancelJob() {
			// Set before the native call, so the job counts as cancelled even when the library
			// returns a negative failure.
			mCanceled = true;
			return mJNI.callNativeCancelJob(mJobId);
		}
	}

	/**
	 * Keeps the running jobs by handle and turns the library's job events into RETURN_PRINT_JOB_STATUS
	 * for the status receivers.
	 */
	public class JobHandler extends Handler {
		/**
		 * Keyed by handle and guarded by the JobHandler's own lock; findJob runs on task threads
		 * while events arrive on the main thread.
		 */
		private final HashMap<String, PrintJob> mJobs = new HashMap<String, PrintJob>();

		JobHandler(final Looper looper) {
			super(looper);
		}

		synchronized void addJob(final PrintJob job) {
			mJobs.put(job.mHandle, job);
		}

		/**
		 * @param printerAddress unused: handles are unique across printers
		 */
		public synchronized IPrintJob findJob(final String printerAddress, final String jobUUID) {
			return mJobs.get(jobUUID);
		}

		@Override
		public void handleMessage(Message msg) {
			PrintJob job = null;
			synchronized (this) {
				// Events carry the job id rather than the handle, so the job is found by a linear
				// scan; if two entries share an id, the last one visited wins.
				for (PrintJob entry : mJobs.values()) {
					if (entry.mJobId == msg.arg1) {
						job = entry;
					}
				}
				// Removed under the same lock once the job is done, so findJob returns null for a
				// finished job.
				if (job != null && msg.what == IwprintJNI.JOB_EVENT_DONE) {
					mJobs.remove(job.mHandle);
				}
			}
			// Events for ids that are not kept, such as after JOB_EVENT_DONE, are dropped.
			if (job == null) {
				return;
			}
			final Intent status = new Intent(ACTION_PREFIX + "ACTION_RETURN_PRINT_JOB_STATUS")
					.putExtra("print-job-handle", job.mHandle);
			if (msg.what == IwprintJNI.JOB_EVENT_DONE) {
				// For example, arg2 2 (JOB_DONE_CANCELLED) gives "job-cancelled", and any unknown
				// code gives "job-failed".
				status.putExtra("print-job-done-result", (msg.arg2 == IwprintJNI.JOB_DONE_OK) ? "job-success"
						: (msg.arg2 == IwprintJNI.JOB_DONE_CANCELLED) ? "job-cancelled"
						: (msg.arg2 == IwprintJNI.JOB_DONE_CORRUPT) ? "job-corrupt" : "job-failed");
			} else if (msg.what == IwprintJNI.JOB_EVENT_STATUS) {
				status.putExtra("print-job-status", "print-job-running").putExtra("print-job-blocked-info", (String[]) msg.obj);
			} else {
				// This branch covers both page events and any other event code. For page 3 of 5
				// starting, it gives page-start-info true, current-page 3 and total-pages 5.
				status.putExtra("status-page-info", true)
						.putExtra("page-start-info", msg.what == IwprintJNI.JOB_EVENT_PAGE_START)
						.putExtra("total-pages", job.mPages).putExtra("current-page", msg.arg2);
			}
			// The same Intent goes to every registered receiver.
			for (IMessenger receiver : mStatusReceivers) {
				send(receiver, status);
			}
		}
	}
}
