/*
 * Creates one of six dialogs chosen by an integer resource ID, and reports each button press back
 * to the target fragment. newInstance passes a new instance, the requested ID and the arguments to
 * initDialog; onCreateDialog later reads getDialogID() and matches it against the DialogID values.
 * Each button calls the target fragment's onActivityResult with the target request code, RESULT_OK
 * or RESULT_CANCELED and null data. getDialogName maps the same ID to a name built from the
 * matching enum constant.
 */
package com.hp.sure.supply.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.hp.sdd.common.library.AbstractDialog;

/**
 * DialogFragment implementation that builds the sure supply dialogs by ID.
 */
public class SureSupplyDialog extends AbstractDialog {

    /**
     * Recognized dialog types for ID purposes.
     */
    public enum DialogID {
        /**
         * INVALID is the fallback name for any ID that matches no other constant; the other
         * constants hold R.id values, none of which is 0.
         */
        INVALID(0),
        POST_DATA_PROGRESS(R.id.dialog_id__post_data_progress),
        POST_DATA_FAILED(R.id.dialog_id__post_data_failed),
        PRIVACY_STATEMENT(R.id.dialog_id__privacy_statement),
        PRIVACY_STATEMENT_DECLINED(R.id.dialog_id__privacy_statement_declined),
        NOTIFICATION_DISABLED(R.id.dialog_id__notification_disabled),
        DATA_SOURCE_NOT_SET(R.id.dialog_id__data_source_not_set),
        ;

        /**
         * The R.id value a dialog is requested and compared by; onCreateDialog and the name lookup
         * compare this int, not the enum itself.
         */
        private int mDialogID;
        private DialogID(int dialogID) {
            mDialogID = dialogID;
        }

        public int getDialogID() {
            return mDialogID;
        }
    }

    /**
     * requestedDialog should be one of the DialogID.getDialogID() values; any other ID leaves
     * onCreateDialog with no dialog to build.
     */
    public static SureSupplyDialog newInstance(int requestedDialog, Bundle arguments) {
        return (SureSupplyDialog) initDialog(new SureSupplyDialog(), requestedDialog, arguments);
    }

    /**
     * Linear search over the constants; an unknown ID keeps INVALID, so
     * R.id.dialog_id__post_data_failed gives "SureSupplyDialog__POST_DATA_FAILED" and 12345 gives
     * "SureSupplyDialog__INVALID".
     */
    public static String getDialogNameFromID(final int ID) {
        DialogID convertedID = DialogID.INVALID;
        for (DialogID test : DialogID.values()) {
            if (ID == test.getDialogID()) {
                convertedID = test;
                break;
            }
        }
        // Uses the class literal rather than getClass(), so the prefix stays SureSupplyDialog even
        // for a subclass.
        return SureSupplyDialog.class.getSimpleName() + "__" + convertedID.name();
    }

    @Override
    public String getDialogName() {
        return SureSupplyDialog.getDialogNameFromID(getDialogID());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Stays null when the Activity is gone or the ID matches no branch, and that null is
        // returned as is.
        Dialog dialog = null;
        int dialogId = getDialogID();
        Activity ctx = getActivity();
        if (ctx != null) {
            if (dialogId == DialogID.POST_DATA_PROGRESS.getDialogID()) {
                ProgressDialog progressDialog = new ProgressDialog(ctx);
                progressDialog.setMessage(getString(R.string.progress_dialog__connecting));
                // The progress dialog's only button is cancel, which reports RESULT_CANCELED to
                // the target fragment.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getTargetFragment() is looked up only when the button is pressed, so a
                        // target fragment must be set by that time in every branch below.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    }
                });
                dialog = progressDialog;
            } else if (dialogId == DialogID.POST_DATA_FAILED.getDialogID()) {
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.dialog_title__connection_failed)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        })
                        .setPositiveButton(R.string.dialog_button__try_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        })
                        .create();
            } else if (dialogId == DialogID.PRIVACY_STATEMENT.getDialogID()) {
                // A null root means the layout's own root view becomes the dialog body without
                // parent layout params.
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View bodyLayout = inflater.inflate(R.layout.dialog_body_privacy_statement, null);
                TextView link = (TextView) bodyLayout.findViewById(R.id.privacy_statement_link);
                // url__friendly_format receives the statement URL and the link text as its two
                // arguments and is rendered as HTML; LinkMovementMethod then makes the resulting
                // link respond to taps.
                link.setText(Html.fromHtml(getString(R.string.url__friendly_format, getString(R.string.url__privacy_statement), getString(R.string.privacy_statement_link))));
                link.setMovementMethod(LinkMovementMethod.getInstance());

                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.dialog_title__privacy_statement)
                        .setView(bodyLayout)
                        .setNegativeButton(R.string.dialog_button__disagree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        })
                        .setPositiveButton(R.string.dialog_button__agree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        })
                        .create();
            } else if (dialogId == DialogID.PRIVACY_STATEMENT_DECLINED.getDialogID()) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View bodyLayout = inflater.inflate(R.layout.dialog_body_privacy_statement_declined, null);
                CheckBox showDeclined = (CheckBox) bodyLayout.findViewById(R.id.show_privacy_statement_declined);
                // The preference stores the inverse of the box: checking it saves false under the
                // show-declined key and unchecking saves true; commit writes synchronously on
                // every toggle, not only when a button is pressed.
                showDeclined.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(getActivity().getResources().getString(R.string.settings_key__privacy_statement_show_declined), !isChecked).commit();
                    }
                });

                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.dialog_title__privacy_statement_declined)
                        .setView(bodyLayout)
                        .setNegativeButton(R.string.dialog_button__no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        })
                        .setPositiveButton(R.string.dialog_button__yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        })
                        .create();
            } else if (dialogId == DialogID.NOTIFICATION_DISABLED.getDialogID()) {
                // This dialog and the data-source dialog have only an OK button, which reports
                // RESULT_OK.
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.dialog_title__notification_disabled)
                        .setMessage(R.string.dialog_body__notification_disabled)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        })
                        .create();
            } else if (dialogId == DialogID.DATA_SOURCE_NOT_SET.getDialogID()) {
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.dialog_title__data_source_not_set)
                        .setMessage(R.string.dialog_body__data_source_not_set)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        })
                        .create();
            }

            if (dialog != null) {
                // Stops a touch outside the window from dismissing the dialog without any button
                // calling back to the target fragment.
                dialog.setCanceledOnTouchOutside(false);
            }
        }
        return dialog;
    }
}
