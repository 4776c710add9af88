package com.hp.sure.supply.lib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.hp.sdd.common.library.AbstractAsyncTask;
import com.hp.sdd.common.library.FnFragmentIDNamePair;

/**
 * Handles posting the supplies data.
 * <ol>
 *     <li>Notifies the user about the privacy statement if the revision is not accepted</li>
 *     <li>Asynchronously posts the data using {@link SuppliesDataPostTask}</li>
 *     <li>Notifies the user if the post failed</li>
 *     <li>Starts the next activity if the post is successful</li>
 * </ol>
 */
public class FragmentDataPoster
        extends Fragment
        implements AbstractAsyncTask.AsyncTaskCompleteCallback<Intent>, FnFragmentIDNamePair.FragmentIDNameProvider {

    /** The unique ID/name pair associated with {@link FragmentDataPoster}. */
    public static final FnFragmentIDNamePair mIDNamePair =
            new FnFragmentIDNamePair(R.id.fragment_id__data_poster,
                                   FragmentDataPoster.class.getSimpleName());

    /** Task to post the data. */
    private SuppliesDataPostTask mPostTask = null;

    /** Objects to read from shared preferences. */
    private SharedPreferences mSharedPrefs;


    /**
     * Handles the results of the dialogs.
     *
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        // Request codes are the dialog IDs, because createDialog uses the ID as the target request
        // code.
        Resources resources = getResources();
        Activity activity = getActivity();

        if (activity != null) {


            if (requestCode == SureSupplyDialog.DialogID.POST_DATA_FAILED.getDialogID()) {
                if (resultCode == Activity.RESULT_OK) {
                    // Re-posting the notification without FAIL_POST means the retry is not forced
                    // to fail in onReceiveTaskResult. The activity finishes either way.
                    Intent failIntent = activity.getIntent();

                    failIntent.removeExtra(GetSuppliesData.BUNDLE_KEY__FAIL_POST);
                    GetSuppliesData.createNotification(activity, failIntent);
                }
                activity.finish();
            } else if (requestCode == SureSupplyDialog.DialogID.PRIVACY_STATEMENT.getDialogID()) {
                // The current revision is stored even on decline, so the statement is not shown
                // again until the revision changes. This holds while show-declined settings do not
                // finish the flow differently.
                mSharedPrefs.edit()
                        .putBoolean(
                                resources.getString(R.string.settings_key__privacy_statement_accepted),
                                resultCode == Activity.RESULT_OK)
                        .putInt(
                                resources.getString(R.string.settings_key__privacy_statement_revision),
                                resources.getInteger(R.integer.revision__privacy_statement))
                        .commit();
                // The dialog is looked up by the same name it was added under in createDialog.
                getFragmentManager().beginTransaction()
                        .remove(getFragmentManager()
                                .findFragmentByTag(SureSupplyDialog.getDialogNameFromID(requestCode)))
                        .commit();

                // The declined dialog appears only if the show-declined setting, defaulting from
                // resources, is true.
                if (resultCode == Activity.RESULT_OK) {
                    createDialog(SureSupplyDialog.DialogID.POST_DATA_PROGRESS.getDialogID());
                } else if (mSharedPrefs.getBoolean(
                        resources.getString(R.string.settings_key__privacy_statement_show_declined),
                        resources.getBoolean(R.bool.default__privacy_statement_show_declined))) {
                    createDialog(SureSupplyDialog.DialogID.PRIVACY_STATEMENT_DECLINED.getDialogID());
                } else {
                    activity.finish();
                }
            } else if (requestCode == SureSupplyDialog.DialogID.PRIVACY_STATEMENT_DECLINED.getDialogID()) {
                // The declined dialog's answer sets whether LOI notifications are enabled.
                mSharedPrefs.edit()
                        .putBoolean(
                                getActivity().getResources()
                                        .getString(R.string.settings_key__loi_notification_enabled),
                                resultCode == Activity.RESULT_OK)
                        .commit();
                activity.finish();
            } else if (requestCode == SureSupplyDialog.DialogID.POST_DATA_PROGRESS.getDialogID()) {
                // Closing the progress dialog cancels the post. Clearing mPostTask makes
                // onReceiveTaskResult ignore any late result from it.
                if (mPostTask != null) {
                    mPostTask.detach().cancel(true);
                    mPostTask = null;
                }
                activity.finish();
            }
        }
    }


    /**
     * Shows the privacy statement if needed, otherwise starts posting the data.
     *
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A retained fragment is not recreated on configuration changes, so onCreate runs once and
        // the dialog and task are not started twice.
        setRetainInstance(true);

        // The statement is shown if it is not accepted or the stored revision differs from the
        // current one. Raising revision__privacy_statement therefore prompts again.
        if (!mSharedPrefs.getBoolean(res.getString(R.string.settings_key__privacy_statement_accepted),
                    res.getBoolean(R.bool.default__privacy_statement_accepted)) ||
                mSharedPrefs.getInt(res.getString(R.string.settings_key__privacy_statement_revision),
                    res.getInteger(R.integer.default__privacy_statement_revision)) !=
                res.getInteger(R.integer.revision__privacy_statement)) {
            createDialog(SureSupplyDialog.DialogID.PRIVACY_STATEMENT.getDialogID());
        } else {
            createDialog(SureSupplyDialog.DialogID.POST_DATA_PROGRESS.getDialogID());
        }
    }


    /**
     * Creates a dialog with the given ID and launches a supply task.
     *
     * @param iDialogID ID number of the dialog to launch.
     */
    private void createDialog(int iDialogID) {
        SureSupplyDialog dialog = SureSupplyDialog.newInstance(iDialogID, null);

        // The dialog ID doubles as the request code that onActivityResult branches on.
        dialog.setTargetFragment(this, iDialogID);
        getFragmentManager().beginTransaction()
                .add(dialog, dialog.getDialogName())
                .commit();

        // Only the progress dialog starts a post, sending the activity's intent to the task.
        if (iDialogID == SureSupplyDialog.DialogID.POST_DATA_PROGRESS.getDialogID()) {
            mPostTask = new SuppliesDataPostTask(getActivity());
            mPostTask.attach(this).execute(getActivity().getIntent());
        }
    }


    /**
     * Simply detaches the supply task from the parent activity.
     *
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // Detaching while paused keeps the task from calling back into a paused fragment; onResume
        // reattaches it.
        if (mPostTask != null) {
            mPostTask.detach();
        }
    }


    /**
     * Simply re-attaches the supply task to the current parent activity.
     *
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mPostTask != null) {
            mPostTask.attach(this);
        }
    }


    /**
     * Simply detaches the supply task from the parent activity to be sure there
     * are no leaks. The retained fragment should be dead at this point anyway.
     *
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPostTask != null) {
            mPostTask.detach();
        }

        mPostTask = null;
    }


    /**
     * Starts the next activity with the intent returned by the task, or shows the
     * post failed dialog.
     *
     * @param requestor Object that initiated the callback.
     * @param result Result of the notification.
     * @param wasCanceled 'true' if the task got cancelled before completion, otherwise 'false'.
     */
    @Override
    public void onReceiveTaskResult(
            final AbstractAsyncTask<?, ?, ?> requestor, Intent result,
            boolean wasCanceled) {
        Activity activity = getActivity();

        // Results from any task other than the current one are ignored.
        if ((activity != null) && (requestor == mPostTask)) {
            mPostTask = null;
            Intent inputIntent = activity.getIntent();

            // FAIL_POST forces the failure path even when the task returned an intent.
            if ((inputIntent != null) &&
                inputIntent.getBooleanExtra(GetSuppliesData.BUNDLE_KEY__FAIL_POST, false)) {
                result = null;
            }

            if (result != null) {
                startActivity(result);
                activity.finish();
            } else {
                SureSupplyDialog dialog =
                        SureSupplyDialog.newInstance(
                                SureSupplyDialog.DialogID.POST_DATA_FAILED.getDialogID(), null);
                dialog.setTargetFragment(this, dialog.getDialogID());
                activity.getFragmentManager().beginTransaction()
                        .add(dialog, dialog.getDialogName())
                        .commit();
            }
        }
    }


    /**
     * Gets the ID/name pair associated with {@link FragmentDataPoster}.
     *
     * @return The ID/name pair associated with {@link FragmentDataPoster}.
     */
    @Override
    public FnFragmentIDNamePair getFragmentIDNamePair() {
        return mIDNamePair;
    }


    /**
     * Gets the fragment ID associated with {@link FragmentDataPoster}.
     *
     * @return The fragment ID associated with {@link FragmentDataPoster}.
     */
    @Override
    public int getFragmentID() {
        return mIDNamePair.getID();
    }


    /**
     * Gets the fragment name associated with {@link FragmentDataPoster}.
     *
     * @return The fragment name associated with {@link FragmentDataPoster}.
     */
    @Override
    public String getFragmentName() {
        return mIDNamePair.getName();
    }
}
