/*
 * Launches ActivityAndroidPrintSettings under Robolectric and prints the activity title, then the
 * preference tree of the PreferenceFragment in the content slot, depth first.
 */
package com.hp.android.printservice;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches the settings screen as Android does and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartSettings {

    @Test
    public void settingsScreen() {
        Activity activity = Robolectric.buildActivity(ActivityAndroidPrintSettings.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        System.out.println("== " + activity.getTitle());
        print(fragment.getPreferenceScreen(), "");
    }

    /**
     * Recurses into every PreferenceGroup and adds two spaces of indent per level, so a group
     * "General" holding "Alerts" prints "General" and then "  Alerts"; the summary follows " | "
     * only when it is non-null.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            System.out.println(indent + pref.getTitle() + (pref.getSummary() != null ? " | " + pref.getSummary() : ""));
            if (pref instanceof PreferenceGroup) {
                print((PreferenceGroup) pref, indent + "  ");
            }
        }
    }
}
