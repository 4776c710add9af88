package com.hp.android.printservice;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class ApplicationPlugin extends Application {
	/**
	 * Runs at every process start. Defaults are reset only when neither the rated nor the running
	 * version code matches the installed one, so each version resets at most once.
	 */
	public void resetRatingKeys() {
		PackageManager manager = getPackageManager();
		if(manager != null) {
			// This stays 0 if the package lookup fails.
			int currentVersionCode = 0;
			try {
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				currentVersionCode = info.versionCode;
			} catch(PackageManager.NameNotFoundException e) {} // app should be found
			
			Resources res = getResources();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// if the running version code is equal to the current version code, it means we've already completed this for this version
			if(prefs.getInt(res.getString(R.string.preference_key__rated_version_code), 0) != currentVersionCode &&
					prefs.getInt(res.getString(R.string.preference_key__running_version_code), 0) != currentVersionCode) {
				// reset to defaults and remember this version so the reset runs only once per version
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean(res.getString(R.string.settings_key__ipp_over_legacy), res.getBoolean(R.bool.ipp_over_legacy_default));
				e.putInt(res.getString(R.string.preference_key__running_version_code), currentVersionCode);
				e.putInt(res.getString(R.string.preference_key__successful_job_count), 0);
				e.putInt(res.getString(R.string.preference_key__successful_job_watermark), res.getInteger(R.integer.default__successful_job_watermark));
				// commit writes synchronously, so the reset is stored before onCreate returns.
				e.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// This runs before any activity of the app is created.
		resetRatingKeys();
	}
	
}
