/*
 * Hosts FragmentWDPrintersList as the whole screen for picking a printer.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.os.Bundle;

public class ActivityPickWDPrinterPicker extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Leaving the screen without a choice reports RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);
		if(savedInstanceState == null)
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new FragmentWDPrintersList())
				.commit();
	}

}
