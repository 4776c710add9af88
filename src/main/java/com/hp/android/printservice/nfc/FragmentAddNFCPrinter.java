/*
 * Shows the add-NFC-printer layout and exposes a fixed id and name pair, which the activity uses
 * as this fragment's tag both when adding it and when finding it again to target the not-supported
 * dialog.
 */
package com.hp.android.printservice.nfc;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hp.android.printservice.R;
import com.hp.sdd.common.library.FnFragmentIDNamePair;

public class FragmentAddNFCPrinter extends Fragment implements FnFragmentIDNamePair.FragmentIDNameProvider {
	/**
	 * Static, so every instance and the activity share one pair; renaming it changes the tag
	 * lookup as well.
	 */
	public static FnFragmentIDNamePair mIDNamePair = new FnFragmentIDNamePair(R.id.fragment_id__add_nfc_printer, FragmentAddNFCPrinter.class.getSimpleName());

    public FragmentAddNFCPrinter() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_nfc_printer, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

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
}
