/*
 * Shows a fixed licence text in a scrollable view that is built in code, with no layout resource.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the licences of what the app ships beside its own code.
 */
public class ActivityLegalNotice extends Activity {

    /**
     * Shown as plain text exactly as written; the doubled newlines make the blank lines between
     * entries.
     */
    static final String LEGAL_NOTICE =
            "Apache HttpComponents (httpcore, httpclient)\n"
            + "Licensed under the Apache License, Version 2.0: http://www.apache.org/licenses/LICENSE-2.0\n\n"
            + "DejaVu fonts (assets/fonts)\n"
            + "Bitstream Vera Fonts Copyright (c) 2003 by Bitstream, Inc. DejaVu changes are in the public domain. "
            + "Used under the Bitstream Vera and Arev font licences.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.legal_information_title);
        TextView text = new TextView(this);
        text.setText(LEGAL_NOTICE);
        // The ScrollView lets a notice taller than the screen be scrolled, since a bare TextView
        // would be cut off.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
