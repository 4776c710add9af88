/*
 * Rate-us prompt with three buttons, and each one finishes the activity. Cancel and OK record the
 * app as rated, and OK also opens the rating intent. Later postpones the prompt only when the
 * launching intent allowed it.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ActivityRateUs extends Activity implements View.OnClickListener {
	public static final String BUNDLE_KEY__UPDATE_WATERMARK_ON_DELAY = "BUNDLE_KEY__UPDATE_WATERMARK_ON_DELAY";
	/**
	 * Callers that omit the extra get true, so Later moves the watermark unless the caller passes
	 * false, as the settings screen does.
	 */
	public static final boolean DEFAULT__UPDATE_WATERMARK_ON_DELAY = true;
	
	private boolean mUpdateOnDelay = DEFAULT__UPDATE_WATERMARK_ON_DELAY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rate_us);
		
		// Runs on every creation, including recreation after a configuration change.
		FuncRateUsUtils.updateRateTimestamp(this);
		
		Intent i = getIntent();
		if(i != null) {
			mUpdateOnDelay = i.getBooleanExtra(BUNDLE_KEY__UPDATE_WATERMARK_ON_DELAY, DEFAULT__UPDATE_WATERMARK_ON_DELAY);
		}
		
		View v = findViewById(R.id.buttonCancel);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.buttonLater);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.buttonOK);
		v.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// do nothing on back; only option is cancel/later/ok
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		// A null view maps to id 0, which matches no button, so the activity just finishes.
		int id = ((v != null) ? v.getId() : 0);
		if(id == R.id.buttonCancel) {
			FuncRateUsUtils.markAppRated(this);
		} else if(id == R.id.buttonLater) {
			if(mUpdateOnDelay) {
				FuncRateUsUtils.delayAppRating(this);
			}
		} else if(id == R.id.buttonOK) {
			FuncRateUsUtils.markAppRated(this);

			i = FuncRateUsUtils.getRateIntent(this);
		}
		
		if(i != null) {
			// Only OK produces an intent, and a missing handler is ignored so the prompt still
			// closes.
			try {
				startActivity(i);
			} catch(ActivityNotFoundException e) {} // don't crash out because an intent wasn't found
		}
		
		finish();
	}

}
