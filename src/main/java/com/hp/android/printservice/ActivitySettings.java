/*
 * Settings screen without the about entries. PrefsFragment inflates the settings and
 * supply-settings preferences and guards the privacy-statement checkbox, so checking it opens a
 * SureSupplyDialog instead of taking effect. The dialog is targeted at the fragment with its own
 * ID as request code. Its result comes back through onActivityResult, which sets the box. The
 * action bar's Up button acts as Back.
 */
package com.hp.android.printservice;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.hp.sure.supply.lib.SureSupplyDialog;

public class ActivitySettings extends Activity {
	public static class PrefsFragment extends PreferenceFragment {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if(requestCode == SureSupplyDialog.DialogID.PRIVACY_STATEMENT.getDialogID()) {
				CheckBoxPreference view = (CheckBoxPreference)findPreference(getString(R.string.settings_key__privacy_statement_accepted));
				// setChecked stores the value without calling the change listener, so setting the
				// box here does not reopen the dialog.
				if(view != null)
					view.setChecked(resultCode == Activity.RESULT_OK);
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.settings);
			
			addPreferencesFromResource(R.xml.sure_supply_settings);
			
			CheckBoxPreference view = (CheckBoxPreference)findPreference(getString(R.string.settings_key__privacy_statement_accepted));
			if(view != null) {
				view.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Boolean checked = (Boolean)newValue;
						
						if(checked) {
							SureSupplyDialog dlg = SureSupplyDialog.newInstance(SureSupplyDialog.DialogID.PRIVACY_STATEMENT.getDialogID(), null);
							dlg.setTargetFragment(PrefsFragment.this, dlg.getDialogID());
							getFragmentManager().beginTransaction().add(dlg, dlg.getDialogName()).commit();
						}
						
						// false for a check keeps the box unchecked until the dialog returns
						// RESULT_OK; true for an uncheck stores it immediately.
						return !checked;
					}
				});
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefsFragment())
				.commit();
		}
		
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId()) {
			case android.R.id.home:
				// Up behaves like Back and finishes this screen rather than navigating to a parent
				// activity.
				onBackPressed();
				result = true;
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
}
