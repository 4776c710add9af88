/*
 * Gives activities one custom font and a fixed orientation that depends on the device. onCreate
 * loads a regular and a bold typeface from the app's assets and applies the regular one to the
 * platform action-bar title if that view is found. It then locks the screen to portrait on phones
 * or landscape on tablets, unless the lock has been turned off. Both onCreateView overloads send
 * each inflated tag through setCustomTypeFaceIfNeeded, which rebuilds the four supported text
 * widgets with one of the two typefaces.
 */
package com.hp.sdd.common.library.hpcustomfont;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.sdd.common.library.R;

public class BaseActivity extends Activity {

	private static final boolean ENABLE_FONT_LOGGING = false;
	private static final String TAG = "BaseActivity";
	private Typeface hpTypeface;
	private Typeface hpBoldTypeface;

	private boolean mOrientationLockFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both typefaces must be loaded here, before any layout is inflated, because
		// setCustomTypeFaceIfNeeded reads these fields.
		hpTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/HPSimplified_Rg.ttf");
		hpBoldTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/HPSimplified_Bd.ttf");

		// Looks up the framework's own action_bar_title ID, not the library's
		// R.id.action_bar_title. getIdentifier returns 0 when the framework has no such ID, and
		// the null check below then skips the styling.
		int resId = getResources().getIdentifier("action_bar_title", "id",
				"android");

		TextView actionbarTitle = (TextView) findViewById(resId);
		if (actionbarTitle != null) {
			actionbarTitle.setTypeface(hpTypeface);
		}

		// The flag is read only here, so enableOrientationLock changes the outcome only if it is
		// called before this onCreate runs.
		if (mOrientationLockFlag) {
			// isTablet comes from a boolean resource, so its value can differ by resource
			// qualifier: false gives portrait, true gives landscape.
			if (getResources().getBoolean(R.bool.isTablet) == false) {
				Log.i("Is this a 10 inch tablet?", ""
						+ getResources().getBoolean(R.bool.isTablet));
				// Set this activity to be always be displayed in portrait
				// orientation
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				// Set this activity to be always be displayed in landscape
				// orientation
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View view = super.onCreateView(name, context, attrs);
		return setCustomTypeFaceIfNeeded(name, attrs, view);
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		View view = super.onCreateView(parent, name, context, attrs);
		return setCustomTypeFaceIfNeeded(name, attrs, view);
	}

	protected View setCustomTypeFaceIfNeeded(String name, AttributeSet attrs,
			View view) {

		View v = null;

		// Only bare tag names match, so fully qualified tags and other widgets fall through and
		// keep the view from super. A matched tag is built again from attrs, and view is
		// discarded. Example: a Button declared with textStyle bold has a typeface whose style is
		// BOLD, so it gets the bold typeface; any other Button gets the regular one.
		if ("TextView".equals(name)) {
			v = new TextView(this, attrs);
			if (((TextView) v).getTypeface() != null && Typeface.BOLD == ((TextView) v).getTypeface().getStyle()) {
				((TextView) v).setTypeface(hpBoldTypeface);
			} else {
				((TextView) v).setTypeface(hpTypeface);
			}
		}
		if ("EditText".equals(name)) {
			v = new EditText(this, attrs);
			if (((EditText) v).getTypeface() != null && Typeface.BOLD == ((EditText) v).getTypeface().getStyle()) {
				((EditText) v).setTypeface(hpBoldTypeface);
			} else {
				((EditText) v).setTypeface(hpTypeface);
			}
		}
		if ("Button".equals(name)) {
			v = new Button(this, attrs);
			if (((Button) v).getTypeface() != null && Typeface.BOLD == ((Button) v).getTypeface().getStyle()) {
				((Button) v).setTypeface(hpBoldTypeface);
			} else {
				((Button) v).setTypeface(hpTypeface);
			}
		}
		if ("CheckedTextView".equals(name)) {
			v = new CheckedTextView(this, attrs);
			if (((CheckedTextView) v).getTypeface() != null && Typeface.BOLD == ((CheckedTextView) v).getTypeface().getStyle()) {
				((CheckedTextView) v).setTypeface(hpBoldTypeface);
			} else {
				((CheckedTextView) v).setTypeface(hpTypeface);
			}
		}

		// v stays null for unmatched tags, so the framework's own result, which may be null, is
		// returned unchanged.
		if (v != null) {
			return v;
		}
		return view;
	}

	/**
	 * 
	 * @param lockOrientationFlag
	 *            True if you want to lock the orientation, false otherwise.
	 */
	public void enableOrientationLock(boolean lockOrientationFlag) {

		mOrientationLockFlag = lockOrientationFlag;
	}

}
