/*
 * Sets up the added-printers screen on first creation only, adding two fragments in one committed
 * transaction, each under its own tag: first one with no container view, then the list in the
 * activity's content area.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the list of added printers. The headless FragmentAddedPrintersDBManager is added first,
 * so the database instance it holds exists before the list resumes.
 */
public class ActivityAddPrinters extends Activity {
	/**
	 * The tags come from each fragment's mIDNamePair, so either fragment can later be looked up
	 * with findFragmentByTag.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both fragments are restored by the fragment manager after recreation.
		if(savedInstanceState == null)
			getFragmentManager().beginTransaction()
				.add(new FragmentAddedPrintersDBManager(), FragmentAddedPrintersDBManager.mIDNamePair.getName())
				.add(android.R.id.content, new FragmentAddedPrintersList(), FragmentAddedPrintersList.mIDNamePair.getName())
				.commit();
	}
}
