/*
 * Robolectric tests of the settings, about, legal notice and rate-us screens, and of the rate
 * prompt's rules, checked through the default shared preferences. The rate prompt depends on four
 * stored values: the successful job count, a job watermark, the last rate timestamp and the rated
 * version code, and each test writes the ones it needs before starting an activity. Taps go
 * through the preference list and the main looper is idled afterwards so posted work has run
 * before the asserts. Preferences persist within a test, so the order of steps inside each test
 * matters.
 */
package com.hp.android.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hp.sure.supply.lib.SureSupplyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The preferences are taken from the same application instance the activities use, so
        // writes made here are what they read.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private String key(int id) {
        return app.getString(id);
    }

    /** Lets a store app answer the rate intent, as on a device with a store. */
    private void installStore() {
        // Registers a resolver for the market details intent; without it nothing can handle the
        // rate link and no prompt is started.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + app.getPackageName())), info);
    }

    private static PreferenceFragment prefsOf(Activity activity) {
        // The preference fragment is looked up in the activity's content container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the fragment's list, as a user does. */
    private static void tap(PreferenceFragment fragment, Preference pref) {
        // Finds the row whose adapter item is this exact preference object and clicks it; the
        // AssertionError shows when the preference isn't listed.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Idling runs the click's posted work, such as showing the dialog, before the
                // caller checks the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + pref.getKey());
    }

    @Test
    public void settingsScreenListsPreferencesWithVersion() {
        Activity activity = Robolectric.buildActivity(ActivityAndroidPrintSettings.class).setup().get();
        PreferenceFragment fragment = prefsOf(activity);
        assertNotNull(fragment.findPreference(key(R.string.settings_key__ipp_over_legacy)));
        assertNotNull(fragment.findPreference(key(R.string.settings_key__privacy_statement_accepted)));
        assertNotNull(fragment.findPreference(key(R.string.preference_key__legal_information)));
        assertEquals("1.0", fragment.findPreference(key(R.string.preference_key__application_version)).getSummary());
    }

    @Test
    public void privacyCheckboxAsksFirstAndKeepsTheAnswer() {
        Activity activity = Robolectric.buildActivity(ActivityAndroidPrintSettings.class).setup().get();
        PreferenceFragment fragment = prefsOf(activity);
        CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference(key(R.string.settings_key__privacy_statement_accepted));
        // The dialog's fragment tag comes from its ID, so the dialog is found by tag after the
        // tap.
        String dialogName = SureSupplyDialog.getDialogNameFromID(SureSupplyDialog.DialogID.PRIVACY_STATEMENT.getDialogID());

        tap(fragment, box);
        // The first tap leaves the box unchecked; it is checked only after the dialog is accepted.
        assertFalse(box.isChecked());
        AlertDialog dialog = (AlertDialog) ((SureSupplyDialog) activity.getFragmentManager()
                .findFragmentByTag(dialogName)).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isChecked());
        // Reads false by default, so the stored true proves the acceptance was saved.
        assertTrue(prefs.getBoolean(box.getKey(), false));

        tap(fragment, box);
        // Tapping a checked box unchecks it at once, without the dialog.
        assertFalse(box.isChecked());
        tap(fragment, box);
        dialog = (AlertDialog) ((SureSupplyDialog) activity.getFragmentManager()
                .findFragmentByTag(dialogName)).getDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isChecked());
        // The default here is true, so false can only come from a stored value, proving the
        // refusal was saved.
        assertFalse(prefs.getBoolean(box.getKey(), true));
    }

    @Test
    public void legalInformationOpensTheLegalNotice() {
        Activity activity = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        PreferenceFragment fragment = prefsOf(activity);
        tap(fragment, fragment.findPreference(key(R.string.preference_key__legal_information)));
        // The legal row starts an activity rather than opening a dialog; its intent is reused to
        // build the notice.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLegalNotice.class.getName(), started.getComponent().getClassName());
        Activity notice = Robolectric.buildActivity(ActivityLegalNotice.class, started).setup().get();
        assertEquals(app.getString(R.string.legal_information_title), notice.getTitle());
    }

    @Test
    public void ratePromptOpensOnlyWhenAllowed() {
        ActivityController<ActivityAndroidPrintSettings> first = Robolectric.buildActivity(ActivityAndroidPrintSettings.class).setup();
        // No store can resolve the market intent, so the first settings screen starts nothing
        // despite the other rules.
        assertNull("no store", shadowOf(first.get()).getNextStartedActivity());

        installStore();
        // A job count of 1 is set before the second screen is built, so that screen starts the
        // prompt.
        prefs.edit().putInt(key(R.string.preference_key__successful_job_count), 1).commit();
        Intent started = shadowOf(Robolectric.buildActivity(ActivityAndroidPrintSettings.class).setup().get()).getNextStartedActivity();
        assertEquals(ActivityRateUs.class.getName(), started.getComponent().getClassName());
        // The default is true, so false means the settings screen set the extra to false
        // explicitly.
        assertFalse(started.getBooleanExtra(ActivityRateUs.BUNDLE_KEY__UPDATE_WATERMARK_ON_DELAY, true));

        // The prompt stamped today: not again before tomorrow.
        Robolectric.buildActivity(ActivityRateUs.class, started).setup();
        // A third settings screen starts nothing because the prompt has already stamped today.
        assertNull(shadowOf(Robolectric.buildActivity(ActivityAndroidPrintSettings.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void ratePromptWaitsForTheNextDay() {
        installStore();
        prefs.edit().putInt(key(R.string.preference_key__successful_job_count), 1).commit();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        String stamp = key(R.string.preference_key__last_rate_timestamp);
        prefs.edit().putLong(stamp, midnight.getTimeInMillis()).commit();
        // A stamp at exactly today's midnight still blocks the prompt.
        assertFalse(FuncRateUsUtils.shouldDisplayDialog(app, false));
        prefs.edit().putLong(stamp, midnight.getTimeInMillis() - 1).commit();
        // One millisecond before midnight falls on the previous day, so the prompt may show again.
        assertTrue(FuncRateUsUtils.shouldDisplayDialog(app, false));
    }

    /**
     * Builds the prompt with the given delay flag, clicks one button and asserts the activity
     * finishes.
     */
    private ActivityRateUs rateUs(boolean updateOnDelay, int button) {
        Intent intent = new Intent(app, ActivityRateUs.class)
                .putExtra(ActivityRateUs.BUNDLE_KEY__UPDATE_WATERMARK_ON_DELAY, updateOnDelay);
        ActivityRateUs activity = Robolectric.buildActivity(ActivityRateUs.class, intent).setup().get();
        activity.findViewById(button).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void rateUsButtonsStoreTheChoiceAndFinish() {
        installStore();
        String rated = key(R.string.preference_key__rated_version_code);
        String watermark = key(R.string.preference_key__successful_job_watermark);
        String count = key(R.string.preference_key__successful_job_count);
        // With a job count of 2, Later without the delay flag gives a watermark of 3 and Later
        // with it gives 8.
        prefs.edit().putInt(count, 2).commit();

        rateUs(false, R.id.buttonLater);
        assertEquals(3, prefs.getInt(watermark, -1));
        rateUs(true, R.id.buttonLater);
        assertEquals("Later moves the watermark on", 8, prefs.getInt(watermark, -1));
        assertEquals("and leaves the job count", 2, prefs.getInt(count, -1));
        // Later leaves the rated version code unset, which the 0 default shows.
        assertEquals(0, prefs.getInt(rated, 0));

        rateUs(false, R.id.buttonCancel);
        // Cancel stores 1, the same value the reset test reads as the running version code.
        assertEquals(1, prefs.getInt(rated, 0));

        // The key is removed so that the 1 read afterwards can only come from the OK button.
        prefs.edit().remove(rated).commit();
        ActivityRateUs ok = rateUs(false, R.id.buttonOK);
        assertEquals(1, prefs.getInt(rated, 0));
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(ok).getNextStartedActivity().getDataString());
        // Once rated, the prompt no longer shows even with a store present and a job count set.
        assertFalse(FuncRateUsUtils.shouldDisplayDialog(app, false));
    }

    @Test
    public void applicationResetsItsKeysOncePerVersion() {
        ApplicationPlugin plugin = (ApplicationPlugin) app;
        String count = key(R.string.preference_key__successful_job_count);
        // The application reset its keys at startup, recording running version 1 and a job count
        // of 0.
        assertEquals("reset at the first start", 1, prefs.getInt(key(R.string.preference_key__running_version_code), 0));
        assertEquals(0, prefs.getInt(count, -1));
        prefs.edit().putInt(count, 5).commit();
        plugin.resetRatingKeys();
        assertEquals("same version: kept", 5, prefs.getInt(count, -1));
        // Setting the recorded version to 0 makes the next reset treat the build as a new version.
        prefs.edit().putInt(key(R.string.preference_key__running_version_code), 0).commit();
        plugin.resetRatingKeys();
        assertEquals("new version: reset", 0, prefs.getInt(count, -1));
        // The reset also sets the watermark to 3 while zeroing the count.
        assertEquals(3, prefs.getInt(key(R.string.preference_key__successful_job_watermark), -1));
    }

    @Test
    public void delayReceiverStampsTheTime() {
        String stamp = key(R.string.preference_key__last_rate_timestamp);
        // An explicit broadcast to the receiver class, delivered once the main looper is idled.
        app.sendBroadcast(new Intent(app, ReceiverDelayRating.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Any positive time counts, since only the presence of a stamp is checked, together with a
        // watermark of 8.
        assertTrue(prefs.getLong(stamp, 0) > 0);
        assertEquals(8, prefs.getInt(key(R.string.preference_key__successful_job_watermark), -1));
    }
}
