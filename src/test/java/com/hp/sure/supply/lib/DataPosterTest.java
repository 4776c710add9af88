/*
 * Starts the LEDM, SNMP and supply-post servers on PRINTER and points the post-URL preference at
 * the post server. Each test then goes through the low-supplies flow. GetSuppliesData posts a
 * notification for the printer, the test fires its content intent and builds the
 * ActivitySureSupplyRedirect that it started, and then answers that screen's dialogs. Dialogs are
 * found as fragments under the name SureSupplyDialog gives their id. The main looper is idled
 * after clicks and while waiting, so work posted to it runs. Results are read from started
 * intents, the post server's received list and shared preferences.
 */
package com.hp.sure.supply.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.hp.sure.supply.lib.SureSupplyDialog.DialogID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.printer.LedmServer;
import standin.printer.SnmpAgent;
import standin.supplies.SupplyPostServer;

/** The low-supplies notification tapped: privacy gate, post to the supply-data server, the page it returns. */
@RunWith(RobolectricTestRunner.class)
public class DataPosterTest {
    private static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        LedmServer.start(PRINTER);
        SnmpAgent.start(PRINTER);
        SupplyPostServer.start(PRINTER);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() stores the URL before anything in the flow reads it.
        prefs.edit().putString(app.getString(R.string.settings_key__url_xml_post), SupplyPostServer.url(PRINTER)).commit();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts the stand-in printer's notification, taps it and returns the screen that opens. */
    private Activity tapNotification() throws Exception {
        Bundle bundle = new Bundle();
        // EXTRA_SUBJECT carries the printer host. The notification is looked up by that same host
        // as its tag, together with the notification id.
        bundle.putString(Intent.EXTRA_SUBJECT, PRINTER);
        GetSuppliesData data = new GetSuppliesData(app);
        assertTrue(data.getHandlingNotification(bundle));
        data.destroy();
        shadowOf(notifications).getNotification(PRINTER, R.id.notification_id__les_notification).contentIntent.send();
        // getNextStartedActivity takes the intent that firing the notification started. setup()
        // runs the activity's lifecycle up to resumed, so its first dialog is showing by the time
        // it returns.
        return Robolectric.buildActivity(ActivitySureSupplyRedirect.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog dialog(Activity screen, DialogID id) {
        DialogFragment fragment = (DialogFragment) screen.getFragmentManager()
                .findFragmentByTag(SureSupplyDialog.getDialogNameFromID(id.getDialogID()));
        // Gives null when no fragment has the tag, which lets tests assert that a dialog has
        // closed.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as showing the next dialog or
        // finishing the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 5 ms for up to 10 seconds, idling the looper each round so main-thread
        // callbacks can land. Running out of time fails with "in time".
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Both the accepted flag and the accepted revision are stored. The last test shows that the
     * revision is compared with the revision__privacy_statement resource.
     */
    private void acceptStatement(int revision) {
        prefs.edit().putBoolean(app.getString(R.string.settings_key__privacy_statement_accepted), true)
                .putInt(app.getString(R.string.settings_key__privacy_statement_revision), revision).commit();
    }

    @Test
    public void agreePostsTheRequestAndOpensTheReturnedPage() throws Exception {
        // The server keeps posts from earlier tests, so the count is taken first. The new post is
        // then found at index posted.
        int posted = SupplyPostServer.received(PRINTER).size();
        Activity screen = tapNotification();
        click(dialog(screen, DialogID.PRIVACY_STATEMENT), DialogInterface.BUTTON_POSITIVE);
        final Intent[] opened = new Intent[1];
        // The one-slot array lets the lambda keep the intent it popped. The view intent appears
        // only once the post has been answered, so it is polled for.
        waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The expected page is the post URL with "suresupply" replaced by "shop", plus the query.
        // The comma-joined supply list is percent-encoded as %2C.
        assertEquals(SupplyPostServer.url(PRINTER).replace("suresupply", "shop")
                + "?printer=SP100A&serial=SN0A1B2C&supplies=SP1K%2CSP1C%2CSP1M%2CSP1Y", opened[0].getDataString());
        List<String> received = SupplyPostServer.received(PRINTER);
        assertEquals(posted + 1, received.size());
        // The body the server received must equal the EXTRA_STREAM carried by the redirect
        // screen's intent.
        assertEquals(screen.getIntent().getStringExtra(Intent.EXTRA_STREAM), received.get(posted));
        assertTrue(screen.isFinishing());
        assertTrue(prefs.getBoolean(app.getString(R.string.settings_key__privacy_statement_accepted), false));
    }

    @Test
    public void disagreeShowsTheDeclinedDialogAndPostsNothing() throws Exception {
        int posted = SupplyPostServer.received(PRINTER).size();
        Activity screen = tapNotification();
        click(dialog(screen, DialogID.PRIVACY_STATEMENT), DialogInterface.BUTTON_NEGATIVE);
        // Declining closes the statement dialog and opens the declined dialog. Declining that one
        // too finishes the screen.
        assertNull(dialog(screen, DialogID.PRIVACY_STATEMENT));
        click(dialog(screen, DialogID.PRIVACY_STATEMENT_DECLINED), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(screen.isFinishing());
        // getBoolean defaults to true here, so these assertions pass only if false was actually
        // stored.
        assertFalse(prefs.getBoolean(app.getString(R.string.settings_key__loi_notification_enabled), true));
        assertFalse(prefs.getBoolean(app.getString(R.string.settings_key__privacy_statement_accepted), true));
        assertEquals(posted, SupplyPostServer.received(PRINTER).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serverNotAnsweringShowsPostFailedAndTryLaterNotifiesAgain() throws Exception {
        // The current revision counts as accepted, so no statement dialog appears. The post URL is
        // pointed at port 1, where nothing answers.
        acceptStatement(app.getResources().getInteger(R.integer.revision__privacy_statement));
        prefs.edit().putString(app.getString(R.string.settings_key__url_xml_post), "http://" + PRINTER + ":1/").commit();
        final Activity screen = tapNotification();
        assertNull(dialog(screen, DialogID.PRIVACY_STATEMENT));
        waitFor(() -> dialog(screen, DialogID.POST_DATA_FAILED) != null);
        // All notifications are cancelled first, so the one found after "try later" must have been
        // posted by that button.
        notifications.cancelAll();
        click(dialog(screen, DialogID.POST_DATA_FAILED), DialogInterface.BUTTON_POSITIVE);

        assertTrue(screen.isFinishing());
        assertNotNull(shadowOf(notifications).getNotification(PRINTER, R.id.notification_id__les_notification));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void statementAcceptedInAnEarlierRevisionIsAskedAgain() throws Exception {
        // An acceptance one revision older than the resource's revision makes the statement dialog
        // appear again.
        acceptStatement(app.getResources().getInteger(R.integer.revision__privacy_statement) - 1);
        assertNotNull(dialog(tapNotification(), DialogID.PRIVACY_STATEMENT));
    }
}
