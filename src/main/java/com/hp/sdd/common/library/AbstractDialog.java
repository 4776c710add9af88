package com.hp.sdd.common.library;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public abstract class AbstractDialog extends DialogFragment implements FnFragmentIDNamePair.FragmentIDNameProvider {

	private static final String DIALOG_ID_KEY = AbstractDialog.class.getSimpleName()
			+ "__#DIALOG_ID";
	protected FnFragmentIDNamePair mNameIDPair;

	public static AbstractDialog initDialog(final AbstractDialog dialog,
			final int dialogID, final Bundle args) {
		final Bundle dialogArguments = new Bundle();
		if (args != null) {
			dialogArguments.putAll(args);
		}
		dialogArguments.putInt(DIALOG_ID_KEY, dialogID);
		dialog.setArguments(dialogArguments);
		// Must follow setArguments, since getDialogID reads the ID back from them. Throws
		// IllegalArgumentException when dialogID is not positive or getDialogName returns an empty
		// name.
		dialog.mNameIDPair = new FnFragmentIDNamePair(dialog.getDialogID(), dialog.getDialogName());
		return dialog;
	}

	// Customize and extend to return your own dialog name
	public abstract String getDialogName();

	public final int getDialogID() {
		final Bundle args = getArguments();
		return args != null ? args.getInt(DIALOG_ID_KEY) : 0;
	}

    @Override
    public FnFragmentIDNamePair getFragmentIDNamePair() {
        // A dialog the system recreates keeps its arguments but not the pair that initDialog made,
        // so the pair is made again from them.
        if (mNameIDPair == null) {
            mNameIDPair = new FnFragmentIDNamePair(getDialogID(), getDialogName());
        }
        return mNameIDPair;
    }

    @Override
    public int getFragmentID() {
        return getFragmentIDNamePair().getID();
    }

    @Override
    public String getFragmentName() {
        return getFragmentIDNamePair().getName();
    }

	@Override
	public abstract Dialog onCreateDialog(Bundle savedInstanceState);

}
