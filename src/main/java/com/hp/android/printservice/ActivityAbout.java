/*
 * Shows the app's About screen. onCreate hosts PrefsFragment as the whole content. The fragment
 * inflates the about preferences, points the legal-information entry at ActivityLegalNotice and
 * puts the installed version name in the version entry's summary. The action bar's Up button is
 * handled like Back.
 */
package com.hp.android.printservice;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

public class ActivityAbout extends Activity {
	public static class PrefsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			Activity context = getActivity();
			
			// Preferences must be inflated before findPreference can return the entries looked up
			// below.
			addPreferencesFromResource(R.xml.about);
			
			Preference pref = findPreference(getString(R.string.preference_key__legal_information));
			if(pref != null)
				pref.setIntent(new Intent(getActivity(), ActivityLegalNotice.class));
			
			pref = findPreference(getString(R.string.preference_key__application_version));
			if(pref != null) {
				PackageManager pm = ((context != null) ? context.getPackageManager() : null);
				try {
					// If reading the package info fails for any reason, the exception is swallowed
					// and the version summary stays as the XML defines it.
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
		
		// On recreation the fragment manager restores the existing fragment, so adding one only on
		// first creation keeps a single copy on screen.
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
