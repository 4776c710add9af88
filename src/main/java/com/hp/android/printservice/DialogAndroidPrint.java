/*
 * Dialog fragment that builds one of several printer-related dialogs, chosen by the ID it was
 * created with: an add/edit form for a manual printer's name and IP address, a progress spinner
 * while capabilities are fetched, and alerts for fetch failure, a duplicate printer and an
 * unsupported printer. Each button dismisses the dialog and then reports the choice to the target
 * fragment through onActivityResult with the target request code, so a target fragment must be set
 * before the dialog is shown. The form returns printer data in an Intent under
 * FragmentAddedPrintersList's keys. A text watcher keeps the form's OK button in step with the
 * input.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hp.sdd.common.library.AbstractDialog;

public class DialogAndroidPrint extends AbstractDialog
{
	/**
	 * Simple set of possible DialogFragment IDs.
	 */
	public enum DialogID
	{
		/**
		 * INVALID is the fallback that getDialogNameFromID uses when an ID matches no other entry.
		 */
		INVALID (0),
		ADD_PRINTER (R.id.dialog_id__add_printer),
		EDIT_PRINTER (R.id.dialog_id__edit_printer),
		GET_PRINTER_INFO (R.id.dialog_id__get_printer_info),
		PRINTER_ALREADY_ADDED (R.id.dialog_id__printer_already_added),
		GET_PRINTER_INFO_FAILURE (R.id.dialog_id__get_printer_info_failure),
		PRINTER_NOT_SUPPORTED (R.id.dialog_id__printer_not_supported);

		private int mDialogID;
		DialogID (int n) {mDialogID = n;}
		public int getDialogID() {return mDialogID;}
	};

	public DialogAndroidPrint() { super(); }

	/**
	 * Use this instead of the constructor to guarantee that the DialogAndroidPrint is initialized
	 * to a known state.
	 *
	 * @param requestedDialog The DialogID identifying the actual Dialog this Fragment is to become.
	 * @param additionalParams Optional additional params to be wrapped with the standard ones.
	 * @return a DialogAndroidPrint
	 */
	public static DialogAndroidPrint newInstance(int requestedDialog, Bundle additionalParams)
	{
		DialogAndroidPrint dialog = new DialogAndroidPrint();
		// requestedDialog should be one of the DialogID values, since onCreateDialog builds a
		// dialog only for the IDs it tests for.
		return (DialogAndroidPrint) initDialog (dialog, requestedDialog, additionalParams);
	}


	@Override
	public String getDialogName ()
	{
		return getDialogNameFromID(getDialogID());
	}


	public static String getDialogNameFromID(int dialogID)
	{
		// A linear search over the enum; unknown IDs keep INVALID, so any ID still yields a name.
		DialogID dlgID = DialogID.INVALID;

		for (DialogID e : DialogAndroidPrint.DialogID.values ())
			if (dialogID == e.getDialogID()) {
				dlgID = e;
				break;
			}

		// For example, the ADD_PRINTER ID gives "DialogAndroidPrint__ADD_PRINTER", and an unknown
		// ID gives "DialogAndroidPrint__INVALID".
		return DialogAndroidPrint.class.getSimpleName() + "__" + dlgID.name();
	}


	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState)
	{
		Dialog mdialog = null;
		final Bundle args = getArguments ();
		final int requestedDialog = getDialogID();

		// Add and edit share one layout and one handler set; the ID only changes the title, the
		// initial OK state in onStart and the shape of the result Intent.
		if (requestedDialog == DialogID.ADD_PRINTER.getDialogID() ||
				requestedDialog == DialogID.EDIT_PRINTER.getDialogID())
		{
			final View v = getActivity()
					.getLayoutInflater()
					.inflate(R.layout.add_printer, null, false);
			final EditText etName = (EditText) v.findViewById(R.id.edit_text__manual_printer_name);
			final EditText etAddress = (EditText) v.findViewById(R.id.edit_text__manual_ip_address);

			// Base for the returned printer data; name and address are taken from the entry fields.
			final FuncManualPrinter oldAddedPrinterData = args.getParcelable(FragmentAddedPrintersList.BUNDLE_KEY__ADDED_PRINTER);

			// With no printer in the arguments both fields start empty.
			if (oldAddedPrinterData != null)
			{
				etName.setText(oldAddedPrinterData.userName);
				etAddress.setText(oldAddedPrinterData.address);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(requestedDialog == DialogID.ADD_PRINTER.getDialogID() ?
							R.string.dialog_title__add_printer : R.string.dialog_title__edit_printer)
					.setView(v)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DialogAndroidPrint.this.dismiss();
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							final Intent resultData = new Intent();
							final FuncManualPrinter newData = new FuncManualPrinter(oldAddedPrinterData);

							newData.userName = etName.getText().toString();
							newData.address = etAddress.getText().toString();

							// An edit result carries the original printer under the added key and
							// the modified copy under the edited key; an add result carries only
							// the new printer under the added key.
							if (requestedDialog == DialogID.EDIT_PRINTER.getDialogID()) {
								resultData.putExtra(FragmentAddedPrintersList.BUNDLE_KEY__ADDED_PRINTER, oldAddedPrinterData);
								resultData.putExtra(FragmentAddedPrintersList.BUNDLE_KEY__EDITED_PRINTER, newData);
							}
							else {
								resultData.putExtra(FragmentAddedPrintersList.BUNDLE_KEY__ADDED_PRINTER, newData);
							}
							DialogAndroidPrint.this.dismiss();
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultData);
						}
					});

			mdialog = builder.create();

			// Enable OK only when a name is given and the address is a valid IP address.
			TextWatcher tw = new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					;
				}


				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					;
				}


				@Override
				public void afterTextChanged(Editable s)
				{
					final Editable editableName = etName.getText();
					// Both fields are reread on every change, whichever one fired, so a single
					// watcher serves both.
					final String finalName = editableName != null ? editableName.toString() : null;
					final Editable editableAddress = etAddress.getText();
					// A null address becomes "" and a null name stays null; both then fail the
					// check below and keep OK disabled.
					final String finalAddress = editableAddress != null ? editableAddress.toString() : "";

					final AlertDialog ad = (AlertDialog) getDialog();
					final Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);

					b.setEnabled(!TextUtils.isEmpty(finalName) &&
							Patterns.IP_ADDRESS.matcher(finalAddress).matches());
				}
			};

			// The watcher is attached after the fields are pre-filled, so those setText calls do
			// not run it before the dialog exists and has its buttons.
			etName.addTextChangedListener(tw);
			etAddress.addTextChangedListener(tw);
		}

		else if (requestedDialog == DialogID.GET_PRINTER_INFO.getDialogID())
		{
			// The indeterminate spinner has no positive action; its cancel button is the only way
			// for the user to close it, and it reports RESULT_CANCELED.
			final ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.dialog_body__obtaining_printer_capabilities));
			pd.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DialogAndroidPrint.this.dismiss();
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
				}
			});

			mdialog = pd;
		}

		else if (requestedDialog == DialogID.GET_PRINTER_INFO_FAILURE.getDialogID())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_title__printer_error)
					.setMessage(R.string.dialog_body__printer_error)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DialogAndroidPrint.this.dismiss();
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
						}
					}).setPositiveButton(R.string.dialog_button__try_again, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DialogAndroidPrint.this.dismiss();
							// "Try again" reports RESULT_OK with no data, so the target tells a
							// retry from a cancel only by the result code.
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
						}
					});

			mdialog = builder.create();
		}

		else if (requestedDialog == DialogID.PRINTER_ALREADY_ADDED.getDialogID())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_title__printer_already_added)
					.setMessage(R.string.dialog_body__printer_already_added)
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DialogAndroidPrint.this.dismiss();
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
						}
					}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DialogAndroidPrint.this.dismiss();
							// "Yes" returns the dialog's own arguments as extras, handing back
							// whatever printer data the dialog was opened with.
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtras(getArguments()));
						}
					});

			mdialog = builder.create();
		}

		else if (requestedDialog == DialogID.PRINTER_NOT_SUPPORTED.getDialogID())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dialog_title__printer_not_supported)
					.setMessage(R.string.dialog_body__printer_not_supported)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DialogAndroidPrint.this.dismiss();
							// The single neutral button always reports RESULT_OK with no data,
							// acknowledging the message.
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
						}
					});

			mdialog = builder.create();
		}

		if (mdialog != null)
		{
			// With back and outside touches disabled, the buttons are the only way to close the
			// dialog, so the target fragment always hears a result; an unknown ID returns null
			// instead.
			setCancelable(false);
			mdialog.setCanceledOnTouchOutside(false);
		}

		return mdialog;
	}


	@Override
	public void onStart()
	{
		super.onStart();
		final int requestedDialog = getDialogID();

		// The dialog's buttons exist only once it is shown, which happens in super.onStart, so the
		// initial button state is set here after that call.
		if (requestedDialog == DialogID.ADD_PRINTER.getDialogID()) {
			final AlertDialog ad = (AlertDialog) getDialog();
			final Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);

			// An add starts with empty fields, so OK stays disabled until the watcher validates
			// input; an edit keeps OK enabled for the pre-filled values.
			b.setEnabled(false);
		}
	}
}
