/*
 * Probes a manually entered printer in parallel over SNMP, LEDM and a capabilities query, merges
 * what each probe returns into one shared FuncManualPrinter, and then decides what happens next.
 * While probes run, a progress dialog is shown, and each finished probe clears its bit in
 * mPendingTasks. When no bits remain, the fragment either shows a failure or not-supported dialog,
 * or starts a database loader to check whether the printer was already added. Every outcome goes
 * back to the target fragment through onActivityResult. The instance is retained, so its task
 * fields survive configuration changes; callbacks are attached only while resumed.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.hp.sdd.common.library.AbstractAsyncTask;
import com.hp.sdd.common.library.FnFragmentIDNamePair;

import java.util.BitSet;
import java.util.Set;

public class FragmentGatherPrinterInfo extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        FnFragmentIDNamePair.FragmentIDNameProvider {
    /**
     * Ordinals index bits in mPendingTasks; NUM_TASKS is not a task but the exclusive end of the
     * range set by createTasks.
     */
    private enum GetInfoTasks {
        SNMP_TASK, LEDM_TASK, GET_CAPS_TASK, NUM_TASKS
    }

    public final static FnFragmentIDNamePair mIDNamePair = new FnFragmentIDNamePair(
            R.id.fragment_id__get_printer_info, FragmentGatherPrinterInfo.class.getSimpleName());

    private FuncManualPrinter mManualPrinter = null;
    /**
     * Bit i is set while the task with ordinal i has not yet reported back; an empty set means
     * every probe has finished.
     */
    private BitSet mPendingTasks = new BitSet();
    /**
     * Set by a non-cancelled, non-null SNMP or LEDM result; the capabilities probe never sets it,
     * so it alone cannot produce a valid result.
     */
    private boolean haveValidResult = false;
    private TaskGetSNMPInfo snmpInfoTask = null;
    private TaskGetLEDMInfo ledmInfoTask = null;
    private TaskGetCapabilities getCapsTask = null;
    private DBLoadCompleteTask dbLoadTask = null;

    /**
     * Shared by all three probe tasks; it tells them apart by comparing the task reference with
     * each field, so a field must still hold its task when the result arrives.
     */
    private AbstractAsyncTask.AsyncTaskCompleteCallback<FuncManualPrinter> manualPrinterAsyncTaskCompleteCallback =
            new AbstractAsyncTask.AsyncTaskCompleteCallback<FuncManualPrinter>() {
                @Override
                public void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> task,
                        FuncManualPrinter result, boolean wasCancelled) {
                    Activity context = getActivity();
                    // With no activity, the result is dropped and the pending bit is not cleared.
                    if (task != null && context != null) {
                        if (task == snmpInfoTask) {
                            // snmpInfoTask complete
                            snmpInfoTask = null;
                            mPendingTasks.clear(GetInfoTasks.SNMP_TASK.ordinal());
                            if (!wasCancelled && result != null) {
                                // snmpInfoTask result
                                haveValidResult = true;
                                mManualPrinter.hostname = result.hostname;
                                mManualPrinter.model = result.model;
                            }
                            checkIfGetTaskDone();
                        } else if (task == ledmInfoTask) {
                            // ledmInfoTask complete
                            ledmInfoTask = null;
                            mPendingTasks.clear(GetInfoTasks.LEDM_TASK.ordinal());
                            if (!wasCancelled && result != null) {
                                // ledmInfoTask result
                                haveValidResult = true;
                                mManualPrinter.bonjourDomainName = result.bonjourDomainName;
                                // Both SNMP and LEDM write model, so whichever finishes last wins.
                                mManualPrinter.model = result.model;
                            }
                            checkIfGetTaskDone();
                        } else if (task == getCapsTask) {
                            // getCapabilitiesTask complete
                            getCapsTask = null;
                            mPendingTasks.clear(GetInfoTasks.GET_CAPS_TASK.ordinal());
                            // This branch does not check wasCancelled and does not touch
                            // haveValidResult; a null result marks the printer unsupported.
                            mManualPrinter.isSupported = (result != null) && result.isSupported;
                            checkIfGetTaskDone();
                        }
                    }
                }
            };

    private AbstractAsyncTask.AsyncTaskCompleteCallback<Cursor> cursorTaskCompleteCallback = new AbstractAsyncTask.AsyncTaskCompleteCallback<Cursor>() {

        @Override
        public void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> task, Cursor result, boolean wasCancelled) {
            // See if this already exists in the DB
            int count = result.getCount();
            if (count == 0) {
                // this printer is not in the database, so we should allow this add to happen
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(),
                        Activity.RESULT_OK,
                        new Intent().putExtra(FragmentAddedPrintersList.BUNDLE_KEY__ADDED_PRINTER, mManualPrinter));

            } else {
                // this preconfigured printer is already in the list of chosen printers
                Bundle args = new Bundle();
                // The dialog gets both printers: the one just probed under the edited key and the
                // first matching saved row under the added key, so the user's choice can be sent
                // back.
                args.putParcelable(FragmentAddedPrintersList.BUNDLE_KEY__EDITED_PRINTER, mManualPrinter);
                args.putParcelable(FragmentAddedPrintersList.BUNDLE_KEY__ADDED_PRINTER,
                        DBAddedPrinters.getPrinter(result, 0));
                DialogAndroidPrint newDialog = DialogAndroidPrint.newInstance(
                        DialogAndroidPrint.DialogID.PRINTER_ALREADY_ADDED.getDialogID(), args);
                newDialog.setTargetFragment(FragmentGatherPrinterInfo.this, newDialog.getDialogID());
                getFragmentManager().beginTransaction()
                        .add(newDialog, newDialog.getDialogName()).commit();
            }
        }
    };

    @Override
    public FnFragmentIDNamePair getFragmentIDNamePair() {
        return mIDNamePair;
    }

    @Override
    public int getFragmentID() {
        return mIDNamePair.getID();
    }

    @Override
    public String getFragmentName() {
        return mIDNamePair.getName();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch sends the final answer to the target fragment, except the failure-dialog
        // retry, which restarts the probes instead.
        if (requestCode == DialogAndroidPrint.DialogID.GET_PRINTER_INFO.getDialogID()) {
            // if we are getting here the User hit Cancel, so we need to dump all the get info tasks
            detachTasks(true);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        } else if (requestCode ==  DialogAndroidPrint.DialogID.GET_PRINTER_INFO_FAILURE.getDialogID()) {
            if (resultCode == Activity.RESULT_CANCELED) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            } else {
                // Any result other than RESULT_CANCELED from the failure dialog is treated as
                // retry, which resets the bits and haveValidResult in createTasks.
                createTasks(/* createNetworkTasks */true);
            }
        } else if (requestCode == DialogAndroidPrint.DialogID.PRINTER_ALREADY_ADDED.getDialogID()) {
            // the user has made their choice on Add/Cancel.
            // pass this onto my controlling Fragment
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        } else if (requestCode == DialogAndroidPrint.DialogID.PRINTER_NOT_SUPPORTED.getDialogID()) {
            // user hit OK on Printer Not Supported
            // inform the calling Fragment the user hit cancel.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the running tasks and mManualPrinter across rotation, which
        // is why onCreate does not rebuild them.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (null == args) {
            args = new Bundle();
        }

        // Reading the printer, showing the progress dialog and starting the probes happen only on
        // a first creation, not when state is restored.
        if (null == savedInstanceState) {
            mManualPrinter = args.getParcelable(FragmentAddedPrintersList.BUNDLE_KEY__ADDED_PRINTER);

            DialogAndroidPrint newFragment = DialogAndroidPrint.newInstance(
                    DialogAndroidPrint.DialogID.GET_PRINTER_INFO.getDialogID(), null);
            newFragment.setTargetFragment(this, newFragment.getDialogID());
            getFragmentManager().beginTransaction().add(newFragment, newFragment.getDialogName())
                    .addToBackStack(null).commit();

            createTasks(/* createNetworkTasks */true);
        }
    }

    private void createTasks(boolean createNetworkTasks) {
        haveValidResult = false;
        mPendingTasks.clear();
        // BitSet.set(0, 3, true) marks bits 0 to 2, one per probe; the end index is exclusive.
        mPendingTasks.set(0, GetInfoTasks.NUM_TASKS.ordinal(), true);
        if (createNetworkTasks) {
            // Create Async Tasks to run on a thread pool so we can validate against
            // various protocol check attempts in parallel
            snmpInfoTask = new TaskGetSNMPInfo(getActivity());
            snmpInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mManualPrinter);

            ledmInfoTask = new TaskGetLEDMInfo(getActivity());
            ledmInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mManualPrinter);

            getCapsTask = new TaskGetCapabilities(getActivity());
            getCapsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mManualPrinter);
        }

        // Now attach everything
        attachTasks();
    }

    /**
     * Detaching drops the callback link; with cancelTasks the task is also interrupted and its
     * field nulled, so a late result can no longer match it in the callback.
     */
    private void detachTasks(boolean cancelTasks) {
        if (snmpInfoTask != null) {
            snmpInfoTask.detach();
            if (cancelTasks) {
                snmpInfoTask.cancel(true);
                snmpInfoTask = null;
            }
        }

        if (ledmInfoTask != null) {
            ledmInfoTask.detach();
            if (cancelTasks) {
                ledmInfoTask.cancel(true);
                ledmInfoTask = null;
            }
        }

        if (getCapsTask != null) {
            getCapsTask.detach();
            if (cancelTasks) {
                getCapsTask.cancel(true);
                getCapsTask = null;
            }
        }

        if (dbLoadTask != null) {
            dbLoadTask.detach();
            if (cancelTasks) {
                dbLoadTask.cancel(true);
                dbLoadTask = null;
            }
        }

    }

    private void attachTasks() {
        // Callbacks touch UI and fragment state, so they are linked only while resumed; onPause
        // unlinks them without cancelling.
        if (this.isResumed()) {
            if (snmpInfoTask != null) {
                snmpInfoTask.attach(manualPrinterAsyncTaskCompleteCallback);
            }
            if (ledmInfoTask != null) {
                ledmInfoTask.attach(manualPrinterAsyncTaskCompleteCallback);
            }
            if (getCapsTask != null) {
                getCapsTask.attach(manualPrinterAsyncTaskCompleteCallback);
            }
            if (dbLoadTask != null) {
                dbLoadTask.attach(cursorTaskCompleteCallback);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Kill or detach any hanging around AsyncTasks
        detachTasks(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        detachTasks(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        attachTasks();
    }

    /**
     * Called after each probe reports; with three probes the third call is the first to find the
     * set empty and act.
     */
    private void checkIfGetTaskDone() {
        // Only act once every get info task has reported back; until then there are
        // still pending tasks and nothing is shown or sent to the target.
        if (mPendingTasks.isEmpty()) {
            // Either we have success or an error to show.
            if (haveValidResult) {
                // The selection uses the network SSID always, and the Bonjour name and host name
                // only when the probes found them, so a printer matches on whatever identifiers
                // are known.
                if (mManualPrinter.isSupported) {
                    Bundle args = new Bundle();
                    args.putString(DBAddedPrinters.COLUMN_NETWORK_SSID,
                            mManualPrinter.currentNetwork);
                    if (!TextUtils.isEmpty(mManualPrinter.bonjourDomainName)) {
                        args.putString(DBAddedPrinters.COLUMN_BONJOUR_DOMAIN_NAME,
                                mManualPrinter.bonjourDomainName);
                    }
                    if (!TextUtils.isEmpty(mManualPrinter.hostname)) {
                        args.putString(DBAddedPrinters.COLUMN_HOST_NAME, mManualPrinter.hostname);
                    }

                    getLoaderManager().initLoader(R.id.db_loader_id__get_printer_info, args, this);
                } else {
                    // A printer that answered but is reported unsupported leads to this dialog,
                    // whose OK comes back to onActivityResult as a cancel.
                    DialogAndroidPrint newFragment = DialogAndroidPrint.newInstance(
                            DialogAndroidPrint.DialogID.PRINTER_NOT_SUPPORTED.getDialogID(), null);
                    newFragment.setTargetFragment(this, newFragment.getDialogID());
                    getFragmentManager().beginTransaction().add(newFragment, newFragment.getDialogName())
                            .commit();
                }
            } else {
                // No valid SNMP or LEDM result; the failure dialog offers cancel or retry.
                DialogAndroidPrint newFragment = DialogAndroidPrint.newInstance(
                        DialogAndroidPrint.DialogID.GET_PRINTER_INFO_FAILURE.getDialogID(), null);
                newFragment.setTargetFragment(this, newFragment.getDialogID());
                getFragmentManager().beginTransaction().add(newFragment, newFragment.getDialogName())
                        .commit();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new DBAddedPrinters.AddedPrinterLoader(getActivity());
        String[] projection = null;
        String dbselection = null;
        String[] dbselectionArgs = null;

        // Each bundle key is a column name and its value is the expected value; with no keys, no
        // selection is set on the loader.
        if (args != null) {
            Set<String> keySet = args.keySet();
            if (!keySet.isEmpty()) {
                projection = new String[keySet.size()];
                // toArray walks the same set as the loop below, so projection[i] and
                // dbselectionArgs[i] stay paired; for example, keys SSID and host name give two
                // columns and their two values in the same order.
                projection = keySet.toArray(projection);
                dbselectionArgs = new String[keySet.size()];
                // pad the dbselectionArgs array with the actual values from the bundle, following
                // the same order as the key set
                for (int i = 0; i < dbselectionArgs.length; i++) {
                    dbselectionArgs[i] = args.getString(projection[i]);
                }
            }
            if (projection != null) {
                dbselection = DBAddedPrinters.buildArgs(projection);
            }
        }

        loader.setSelection(dbselection);
        loader.setSelectionArgs(dbselectionArgs);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // move real work off Main Thread
        dbLoadTask = new DBLoadCompleteTask();
        // Attached directly, unlike the probes, so the cursor result is delivered even if the
        // fragment is not currently resumed.
        dbLoadTask.attach(cursorTaskCompleteCallback).execute(cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // NOOP

    }

    /**
     * Does no work in the background; it only returns the cursor it was given, so the duplicate
     * check runs in the completion callback.
     */
    private static class DBLoadCompleteTask extends AbstractAsyncTask<Cursor, Void, Cursor> {
        public DBLoadCompleteTask() {
            super(null);
        }

        @Override
        protected Cursor doInBackground(Cursor... cursor) {
            return cursor[0];
        }
    }
}
