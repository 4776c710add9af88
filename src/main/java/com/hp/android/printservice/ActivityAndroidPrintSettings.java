/*
 * Combined settings screen: one PrefsFragment stacks the settings, supply-settings and about
 * preference files, and first creation may also launch ActivityRateUs. Accepting the privacy
 * statement is a round trip. Checking the box opens a SureSupplyDialog targeted at the fragment
 * and refuses the change. The dialog's result later arrives in onActivityResult, which sets the
 * box to match. The legal-information and version entries are filled the same way as on the About
 * screen.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.hp.sure.supply.lib.SureSupplyDialog;

public class ActivityAndroidPrintSettings extends Activity {
	public static class PrefsFragment extends PreferenceFragment {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The request code is the dialog's ID, the same value passed to setTargetFragment
			// below, so only that dialog's result touches the box; RESULT_OK checks it and any
			// other result clears it.
			if(requestCode == SureSupplyDialog.DialogID.PRIVACY_STATEMENT.getDialogID()) {
				CheckBoxPreference view = (CheckBoxPreference)findPreference(getString(R.string.settings_key__privacy_statement_accepted));
				if(view != null)
					view.setChecked(resultCode == Activity.RESULT_OK);
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			Activity context = getActivity();
			
			addPreferencesFromResource(R.xml.settings);
			
			addPreferencesFromResource(R.xml.sure_supply_settings);
			
			addPreferencesFromResource(R.xml.about);
			
			CheckBoxPreference view = (CheckBoxPreference)findPreference(getString(R.string.settings_key__privacy_statement_accepted));
			if(view != null) {
				view.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Boolean checked = (Boolean)newValue;
						
						// Only checking opens the dialog; unchecking needs no confirmation.
						if(checked) {
							SureSupplyDialog dlg = SureSupplyDialog.newInstance(SureSupplyDialog.DialogID.PRIVACY_STATEMENT.getDialogID(), null);
							dlg.setTargetFragment(PrefsFragment.this, dlg.getDialogID());
							getFragmentManager().beginTransaction().add(dlg, dlg.getDialogName()).commit();
						}
						
						// Returning false for a check leaves the box unchecked until the dialog
						// reports RESULT_OK; returning true for an uncheck lets the cleared value
						// be stored at once.
						return !checked;
					}
				});
			}
			
			Preference pref = findPreference(getString(R.string.preference_key__legal_information));
			if(pref != null)
				pref.setIntent(new Intent(getActivity(), ActivityLegalNotice.class));
			
			pref = findPreference(getString(R.string.preference_key__application_version));
			if(pref != null) {
				PackageManager pm = ((context != null) ? context.getPackageManager() : null);
				try {
					PackageInfo packageInfo = ((pm != null) ? pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA) : null);
					if(packageInfo != null)
					  pref.setSummary(packageInfo.versionName);
				} catch(Exception e) {}
			}
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept inside the first-creation branch, so a rotation neither re-adds the fragment nor
		// prompts to rate again.
		if(savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefsFragment())
				.commit();
			
			// offer the rate-us prompt without moving the watermark when "later" is chosen
			if(FuncRateUsUtils.shouldDisplayDialog(this, false)){
				Intent rateUsIntent = new Intent(this,ActivityRateUs.class);
				rateUsIntent.putExtra(ActivityRateUs.BUNDLE_KEY__UPDATE_WATERMARK_ON_DELAY, false);
				
				startActivity(rateUsIntent);
			}
		}
	}
	
}
