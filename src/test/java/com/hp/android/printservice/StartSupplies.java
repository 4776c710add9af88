/*
 * Walks the low-supplies flow three times and prints what each screen shows. Each pass prints a
 * page through ExampleHost, taps the resulting notification and opens ActivitySureSupplyRedirect
 * with the intent it fires. Pass one agrees to the privacy statement and checks the XML post
 * reaching SupplyPostServer and the activity then started. Pass two clears preferences and
 * declines twice. Pass three sets preferences directly and points the post URL at an unreachable
 * port to reach the post-failed dialog. The fields host and prefs are set in start and shared by
 * the helpers, so start must run first.
 */
package com.hp.android.printservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.hp.sure.supply.lib.ActivitySureSupplyRedirect;
import com.hp.sure.supply.lib.SureSupplyDialog;
import com.hp.sure.supply.lib.SureSupplyDialog.DialogID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.supplies.SupplyPostServer;

/**
 * The start of the low-supplies part: prints through the host example on the stand-in printer, low on
 * cyan, then taps the notification that follows and answers the screens it opens, printing what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSupplies {
    private static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");

    private ExampleHost host;
    private SharedPreferences prefs;

    @Test
    public void start() throws Exception {
        SupplyPostServer.start(PRINTER);
        host = ExampleHost.bind(null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The post URL setting is redirected to SupplyPostServer, so the XML post lands where the
        // test can read it.
        setting(R.string.settings_key__url_xml_post, SupplyPostServer.url(PRINTER));

        System.out.println("-- privacy statement not yet accepted: Agree");
        Activity screen = printAndTap();
        press(screen, DialogID.PRIVACY_STATEMENT, DialogInterface.BUTTON_POSITIVE, "Agree");
        host.waitFor(() -> !SupplyPostServer.received(PRINTER).isEmpty());
        String request = SupplyPostServer.received(PRINTER).get(0);
        // Prints only the text before "<ss:Devices>"; if that tag were absent, indexOf would give
        // -1 and substring would throw.
        System.out.println("posted to " + SupplyPostServer.url(PRINTER) + ": " + request.length() + " bytes, "
                + request.substring(0, request.indexOf("<ss:Devices>")) + "...");
        // A one-element array lets the lambda store the started intent; the wait polls until an
        // activity start has been recorded.
        final Intent[] opened = new Intent[1];
        host.waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        System.out.println("opened: " + opened[0].getAction() + " " + opened[0].getDataString());

        System.out.println("-- privacy statement not yet accepted: Disagree");
        // Clearing every preference resets the privacy acceptance, and it also drops the post URL,
        // which is why the URL is set again next.
        prefs.edit().clear().commit();
        setting(R.string.settings_key__url_xml_post, SupplyPostServer.url(PRINTER));
        screen = printAndTap();
        press(screen, DialogID.PRIVACY_STATEMENT, DialogInterface.BUTTON_NEGATIVE, "Disagree");
        press(screen, DialogID.PRIVACY_STATEMENT_DECLINED, DialogInterface.BUTTON_NEGATIVE, "No");
        // Declining sends nothing, so this count is expected to stay at what pass one posted.
        System.out.println("requests posted in all: " + SupplyPostServer.received(PRINTER).size());

        System.out.println("-- statement accepted, low-supplies notifications (off after No) on, the server does not answer");
        // Writes the acceptance and notification flags directly, since the No in pass two turned
        // notifications off.
        prefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_key__privacy_statement_accepted), true)
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_key__loi_notification_enabled), true).commit();
        // Nothing listens on port 1 of the printer address, so the post fails and POST_DATA_FAILED
        // should appear.
        setting(R.string.settings_key__url_xml_post, "http://" + PRINTER + ":1/");
        final Activity failed = printAndTap();
        host.waitFor(() -> dialog(failed, DialogID.POST_DATA_FAILED) != null);
        press(failed, DialogID.POST_DATA_FAILED, DialogInterface.BUTTON_NEGATIVE, "Cancel");
    }

    /**
     * Keys are resource ids resolved to strings, matching how the app names its preferences.
     */
    private void setting(int key, String value) {
        prefs.edit().putString(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    /** Prints a page, waits for the notification and taps it; returns the screen it opens. */
    private Activity printAndTap() throws Exception {
        // Two-line notification fields are printed along with the sub-text extra, which may be
        // null.
        Notification notification = LowSuppliesTest.printAndWaitForNotification(host);
        System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / "
                + shadowOf(notification).getContentText() + " / " + notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        // Sending the content intent records an activity start on the shadow application; that
        // intent is then popped and used to build the redirect activity.
        notification.contentIntent.send();
        // auto-cancel, as the system does on a tap
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ActivitySureSupplyRedirect.class, tap).setup().get();
    }

    /**
     * Finds the dialog fragment by the tag SureSupplyDialog derives from the id and returns its
     * AlertDialog, or null when no such fragment is attached.
     */
    private static AlertDialog dialog(Activity screen, DialogID id) {
        DialogFragment fragment = (DialogFragment) screen.getFragmentManager()
                .findFragmentByTag(SureSupplyDialog.getDialogNameFromID(id.getDialogID()));
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Prints the title and both button labels (negative, then positive) and clicks the chosen
     * button; the looper is idled so the click's effects run before the caller continues. A
     * missing dialog makes this throw.
     */
    private static void press(Activity screen, DialogID id, int button, String label) {
        AlertDialog dialog = dialog(screen, id);
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()
                + " | " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] -> " + label);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
