/*
 * Applies the same font treatment as BaseActivity to ListActivity screens, but with no orientation
 * lock. onCreate loads the regular and bold typefaces and styles the platform action-bar title if
 * it is present. Both onCreateView overloads pass each inflated tag to setCustomTypeFaceIfNeeded.
 */
package com.hp.sdd.common.library.hpcustomfont;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

public class BaseListActivity extends ListActivity {

    private static final boolean ENABLE_FONT_LOGGING = false;
    private static final String TAG = "BaseListActivity";
    private Typeface hpTypeface;
    private Typeface hpBoldTypeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before any layout is inflated, because setCustomTypeFaceIfNeeded uses these
        // fields.
        hpTypeface = Typeface.createFromAsset(getAssets(), "fonts/HPSimplified_Rg.ttf");
        hpBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HPSimplified_Bd.ttf");

        // getIdentifier yields 0 if the framework has no such ID; the null check below then skips
        // the styling.
        int resId = getResources().getIdentifier("action_bar_title", "id", "android");

        TextView actionbarTitle = (TextView) findViewById(resId);
        if (actionbarTitle != null) {
            actionbarTitle.setTypeface(hpTypeface);
        }

    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
    	View view = super.onCreateView(name, context, attrs);
        return setCustomTypeFaceIfNeeded(name, attrs, view);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
    	View view = super.onCreateView(parent, name, context, attrs);
        return setCustomTypeFaceIfNeeded(name, attrs, view);
    }

    /**
     * Returns a new widget for TextView, EditText, Button or CheckedTextView tags, and otherwise
     * the view super created. Bold is chosen only when the inflated attributes already give a
     * typeface whose style is exactly BOLD; bold italic, for example, has a different style value
     * and gets the regular face.
     */
    protected View setCustomTypeFaceIfNeeded(String name, AttributeSet attrs, View view) {
    	View v = null;
    	
        if ("TextView".equals(name)) {
        	v = new TextView(this, attrs);
        	if (((TextView) v).getTypeface() != null && Typeface.BOLD == ((TextView)v).getTypeface().getStyle()) {
				((TextView) v).setTypeface(hpBoldTypeface);
			} else {
				((TextView) v).setTypeface(hpTypeface);
			}
        }
        if ("EditText".equals(name)) {
        	v = new EditText(this, attrs);
        	if (((EditText) v).getTypeface() != null && Typeface.BOLD == ((EditText)v).getTypeface().getStyle()) {
				((EditText) v).setTypeface(hpBoldTypeface);
			} else {
				((EditText) v).setTypeface(hpTypeface);
			}
        }
        if ("Button".equals(name)) {
        	v = new Button(this, attrs);
        	if (((Button) v).getTypeface() != null && Typeface.BOLD == ((Button)v).getTypeface().getStyle()) {
				((Button) v).setTypeface(hpBoldTypeface);
			} else {
				((Button) v).setTypeface(hpTypeface);
			}
        }
        if ("CheckedTextView".equals(name)) {
        	v = new CheckedTextView(this, attrs);
        	if (((CheckedTextView) v).getTypeface() != null && Typeface.BOLD == ((CheckedTextView)v).getTypeface().getStyle()) {
				((CheckedTextView) v).setTypeface(hpBoldTypeface);
			} else {
				((CheckedTextView) v).setTypeface(hpTypeface);
			}
        }
        
        // v stays null for unmatched tags, leaving the framework's result untouched.
        if (v != null) {
            return v;
        }
        return view;
    }
}
