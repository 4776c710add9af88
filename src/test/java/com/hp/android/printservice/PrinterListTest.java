/*
 * Drives ActivityAddPrinters through Robolectric as a user would. launch builds the activity,
 * clickAdd and addPrinter walk the connection screen and the add dialog, contextMenu picks edit or
 * delete, and leave and comeBack cover the list with another activity and bring back its result.
 * The list's loaders and database work finish off the main thread, so each check goes through
 * waitFor, which keeps running the main looper until the rows or a dialog look as expected. Some
 * tests start servers at the printer address first; others store printers directly through
 * DBAddedPrinters.
 */
package com.hp.android.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.printservice.nfc.ActivityAddNFCPrinter;
import com.hp.mobileprint.printservice.WPrintService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.printer.LedmServer;
import standin.printer.RawPrintPort;
import standin.printer.ShadowWifiP2pDiscovery;
import standin.printer.SnmpAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pDiscovery.class)
public class PrinterListTest {

    private Application app;
    /**
     * Null until launch; tearDown ends an activity only when this is set.
     */
    private ActivityController<ActivityAddPrinters> controller;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // ends the list and its database manager, whose cleanup task closes the shared database
        // instance; the next test waits for it
        if (controller != null) {
            // The activity is destroyed here, after the test, so its cleanup is queued before the
            // drain below.
            controller.pause().stop().destroy();
            idle();
        }
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task finishes only
        // after every task queued before it, and get blocks until then.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; loaders and database tasks run on background threads. */
    static void waitFor(BooleanSupplier condition) {
        // Unlike ExampleHost.waitFor, this one returns quietly at the 15 s deadline; callers such
        // as assertRows and waitForDialog assert afterwards, so a timeout still fails and shows
        // the actual value.
        long end = System.currentTimeMillis() + 15000;
        do {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    static void features(boolean wifiDirect, boolean nfc) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, wifiDirect);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        // The NFC adapter is made present and enabled only when nfc is true.
        if (nfc) {
            ShadowNfcAdapter.setNfcHardwareExists(true);
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        }
    }

    static void store(FuncManualPrinter printer) {
        DBAddedPrinters db = DBAddedPrinters.getInstance(RuntimeEnvironment.getApplication());
        // Written through its own instance, which is released with deleteInstance before the
        // activity is launched.
        db.updateAddedPrinters(printer, null);
        DBAddedPrinters.deleteInstance();
    }

    private void launch() {
        // setup takes the activity through create, start and resume, so the list fragment is in
        // place on return.
        controller = Robolectric.buildActivity(ActivityAddPrinters.class).setup();
        activity = controller.get();
    }

    private Fragment content() {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private ListView listView() {
        return ((ListFragment) content()).getListView();
    }

    /** What each row shows: its first line, then its second when visible. */
    private List<String> rows() {
        ArrayList<String> rows = new ArrayList<>();
        // Gives null rather than an empty list while the list fragment is absent or has no view,
        // so waitFor keeps polling and assertRows() with no rows cannot pass too early.
        if (!(content() instanceof FragmentAddedPrintersList) || content().getView() == null) {
            return null;
        }
        ListView list = listView();
        // hidden while the loaders (re)load
        if (((View) list.getParent()).getVisibility() != View.VISIBLE) {
            return null;
        }
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text2 = (TextView) row.findViewById(android.R.id.text2);
            // A network row shows its name and then its address; a Wi-Fi Direct row, whose second
            // line is hidden, shows only its name, such as "Office printer".
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText()
                    + (text2.getVisibility() == View.VISIBLE ? " " + text2.getText() : ""));
        }
        return rows;
    }

    private void assertRows(String... expected) {
        List<String> want = Arrays.asList(expected);
        waitFor(() -> want.equals(rows()));
        // Asserted again after the wait, so a timeout reports the rows actually shown.
        assertEquals(want, rows());
    }

    /** Long-presses the row and picks the context menu item with this title. */
    private void contextMenu(int position, int title) {
        ListView list = listView();
        // The list is measured and laid out at 480 by 800 so that it has child views; otherwise
        // getChildAt would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        // The context menu shows as an AlertDialog, so it is the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their shown title against the string resource.
            if (items.getAdapter().getItem(i).toString().equals(app.getString(title))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + app.getString(title));
    }

    /** Another activity covers the list: the host pauses and stops, as Android does. */
    private ShadowActivity.IntentForResult leave() {
        // The activity-for-result intent is taken before pausing, because comeBack needs it to
        // deliver the result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        return started;
    }

    /** The covering activity finishes: the host restarts, gets the result, then resumes. */
    private void comeBack(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        controller.restart();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        controller.resume();
        idle();
    }

    /** Add, the network choice when the connection screen shows, then the name and address and OK. */
    private void addPrinter(String name, String address) {
        clickAdd();
        // The connection screen appears only when Wi-Fi Direct or NFC is available; without
        // either, the add dialog is already showing.
        if (content() instanceof FragmentSelectConnectionMode) {
            content().getView().findViewById(R.id.layout_network_connection).performClick();
            idle();
        }
        type(dialog(), name, address);
        ok(dialog()).performClick();
        idle();
    }

    /** Waits for a shown dialog with this title other than the given one. */
    private static AlertDialog waitForDialog(int title, AlertDialog other) {
        String want = RuntimeEnvironment.getApplication().getString(title);
        // Comparing with other keeps a second failure dialog from being mistaken for the first,
        // which has the same title.
        waitFor(() -> dialog() != other && dialog().isShowing()
                && want.equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals(want, String.valueOf(shadowOf(dialog()).getTitle()));
        return dialog();
    }

    /** Starts the stand-in printer. */
    static String standInPrinter() throws IOException {
        // Uses the same property and servers as LowSuppliesTest; the address is returned so the
        // test can type it.
        String address = System.getProperty("standin.printer", "127.0.0.2");
        LedmServer.start(address);
        SnmpAgent.start(address);
        RawPrintPort.start(address);
        return address;
    }

    private void clickAdd() {
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, String name, String address) {
        ((EditText) dialog.findViewById(R.id.edit_text__manual_printer_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_text__manual_ip_address)).setText(address);
    }

    private static Button ok(AlertDialog dialog) {
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    static WifiP2pDevice peer(String name, String mac, String type) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        d.deviceAddress = mac;
        // Of the three peers used below, the picker lists only "Office printer", the one with type
        // "3-0050F204-1"; the peer with a null type must not break the list.
        d.primaryDeviceType = type;
        return d;
    }

    static FuncManualPrinter office() {
        FuncManualPrinter p = new FuncManualPrinter("\"home\"");
        p.userName = "Office";
        p.hostname = "office";
        p.bonjourDomainName = "office.local.";
        p.address = "127.0.0.7";
        // Stored before launch by editChangesTheNameAndDeleteRemovesTheRow; its row shows the name
        // and the address.
        p.model = "Stand-in";
        return p;
    }

    @Test
    public void addsTheStandInPrinterThenAsksBeforeUpdatingIt() throws IOException {
        String address = standInPrinter();
        features(false, true);
        launch();
        assertRows();

        addPrinter("Office", address);
        // the lookups end while the screen is paused: their results are handed over at resume
        controller.pause();
        // Paused for a fixed 3 s: waitFor never ends early, since its condition is only the clock,
        // and the main looper keeps running meanwhile.
        long resumeAt = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > resumeAt);
        controller.resume();
        // the connection screen is gone with the add dialog
        assertTrue(content() instanceof FragmentAddedPrintersList);
        assertRows("Office " + address);
        FuncManualPrinter stored = (FuncManualPrinter) listView().getAdapter().getItem(0);
        // Host name, model and Bonjour domain were filled in by the lookups against the started
        // servers, since the dialog gave only a name and an address.
        assertFalse(stored.hostname.isEmpty());
        assertFalse(stored.model.isEmpty());
        assertFalse(stored.bonjourDomainName.isEmpty());

        addPrinter("Front desk", address);
        // A second add at the same address asks first; OK replaces the stored row, so one row
        // remains, under the new name.
        ok(waitForDialog(R.string.dialog_title__printer_already_added, null)).performClick();
        assertRows("Front desk " + address);

        // the match is on network, Bonjour domain and host name: a printer differing in one is another printer
        DBAddedPrinters db = DBAddedPrinters.getInstance(null);
        // Front desk is removed, then three copies of the first stored printer go in, each
        // differing from it in one matched field; all three show as separate rows.
        db.updateAddedPrinters(null, (FuncManualPrinter) listView().getAdapter().getItem(0));
        FuncManualPrinter otherNetwork = new FuncManualPrinter(stored);
        otherNetwork.currentNetwork = "\"elsewhere\"";
        FuncManualPrinter otherDomain = new FuncManualPrinter(stored);
        otherDomain.bonjourDomainName = "other.local.";
        FuncManualPrinter otherHost = new FuncManualPrinter(stored);
        otherHost.hostname = "other";
        for (FuncManualPrinter p : new FuncManualPrinter[] {otherNetwork, otherDomain, otherHost}) {
            db.updateAddedPrinters(p, null);
        }
        // Released after the direct writes; assertRows then waits for the list to show the three
        // rows.
        DBAddedPrinters.deleteInstance();
        assertRows("Office " + address, "Office " + address, "Office " + address);
        // No already-added dialog is handled here, and Lobby is expected as a fourth row: none of
        // the three stored copies counts as the printer at this address.
        addPrinter("Lobby", address);
        assertRows("Office " + address, "Office " + address, "Office " + address, "Lobby " + address);
    }

    @Test
    public void noPrinterAtTheAddressShowsTheFailureDialogWithTryAgain() throws IOException {
        standInPrinter();
        features(false, false);
        launch();
        // No server answers at this address, so the lookups fail.
        addPrinter("Nobody", "127.0.0.254");
        AlertDialog failure = waitForDialog(R.string.dialog_title__printer_error, null);
        // The positive button tries again and brings up a new failure dialog; the negative one
        // gives up, leaving no row and no dialog.
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        failure = waitForDialog(R.string.dialog_title__printer_error, failure);
        failure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertRows();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void printServiceThatCannotTakeTheRequestShowsNotSupported() throws IOException {
        String address = standInPrinter();
        features(false, false);
        // a print service whose process has gone: sending to it fails
        Intent engine = new Intent("org.androidprinting.intent.ACTION_GET_PRINT_SERVICE", null, app, WPrintService.class);
        // The binder is handed out for binds to WPrintService's intent, and its onTransact throws
        // for every code.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(engine, engine.getComponent(), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        });
        launch();
        addPrinter("Office", address);
        // The add ends in the not-supported dialog instead of a new row.
        waitForDialog(R.string.dialog_title__printer_not_supported, null);
    }

    @Test
    public void editChangesTheNameAndDeleteRemovesTheRow() {
        store(office());
        launch();
        assertEquals(app.getString(R.string.fragment_label__printer_list), activity.getActionBar().getTitle());
        assertRows("Office 127.0.0.7");

        contextMenu(0, R.string.menu_item__edit_printer);
        AlertDialog edit = dialog();
        // The edit dialog opens filled with the row's current name.
        assertEquals("Office", ((EditText) edit.findViewById(R.id.edit_text__manual_printer_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_text__manual_printer_name)).setText("Front desk");
        ok(edit).performClick();
        idle();
        assertRows("Front desk 127.0.0.7");

        contextMenu(0, R.string.menu_item__delete_printer);
        assertRows();
        // With no rows left, the empty view shows the no-printers text.
        assertEquals(app.getString(R.string.text__no_printers_added),
                ((TextView) listView().getEmptyView()).getText().toString());
    }

    @Test
    public void addDialogEnablesOkOnlyForANameAndAnIPv4Address() {
        features(false, false);
        launch();
        clickAdd();
        // neither Wi-Fi Direct nor NFC: the add dialog opens at once
        AlertDialog add = dialog();
        assertTrue(add.isShowing());
        assertFalse(ok(add).isEnabled());
        // A host name is refused as the address, and an empty name is refused even with a valid
        // address; only both together enable OK.
        type(add, "Office", "printer.local");
        assertFalse(ok(add).isEnabled());
        type(add, "", "127.0.0.7");
        assertFalse(ok(add).isEnabled());
        type(add, "Office", "127.0.0.7");
        assertTrue(ok(add).isEnabled());
        // rotated: the dialog the system makes again still knows which dialog it is
        controller.recreate();
        activity = controller.get();
        idle();
        // The restored dialog is found by the tag built from its ID, and it keeps that ID and
        // name.
        String name = DialogAndroidPrint.getDialogNameFromID(DialogAndroidPrint.DialogID.ADD_PRINTER.getDialogID());
        DialogAndroidPrint restored = (DialogAndroidPrint) activity.getFragmentManager().findFragmentByTag(name);
        assertEquals(DialogAndroidPrint.DialogID.ADD_PRINTER.getDialogID(), restored.getFragmentID());
        assertEquals(name, restored.getFragmentName());
        add = dialog();
        add.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel goes back to the list, with no connection screen, since neither feature is on.
        idle();
        assertTrue(content() instanceof FragmentAddedPrintersList);
    }

    /** Launches the list with these features, taps Add and gives the visibility of the Wi-Fi Direct and NFC choices. */
    private String choicesWith(boolean wifiDirect, boolean nfc) {
        features(wifiDirect, nfc);
        launch();
        clickAdd();
        View screen = content().getView();
        // Built as "direct" plus " nfc", so NFC alone gives " nfc" with its leading space, and
        // both give "direct nfc".
        String choices = (screen.findViewById(R.id.layout_direct_connection).getVisibility() == View.VISIBLE ? "direct" : "")
                + (screen.findViewById(R.id.layout_nfc_connection).getVisibility() == View.VISIBLE ? " nfc" : "");
        // the network choice opens the add dialog above the connection screen; cancel goes back to it
        screen.findViewById(R.id.layout_network_connection).performClick();
        idle();
        assertTrue(dialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(content() instanceof FragmentSelectConnectionMode);
        // Each call launches and ends its own activity, because the test calls this three times.
        controller.pause().stop().destroy();
        idle();
        return choices;
    }

    @Test
    public void connectionModeOffersWifiDirectAndNfcOnlyWhenAvailable() {
        assertEquals("direct", choicesWith(true, false));
        assertEquals(" nfc", choicesWith(false, true));
        assertEquals("direct nfc", choicesWith(true, true));
        // Already destroyed in choicesWith, so tearDown must not end it again.
        controller = null;
    }

    @Test
    public void wifiDirectPickAddsAWifiDirectRowThatDeleteRemoves() {
        features(true, false);
        launch();
        assertRows();
        clickAdd();
        content().getView().findViewById(R.id.layout_direct_connection).performClick();
        idle();
        ShadowActivity.IntentForResult started = leave();
        assertEquals(ActivityPickWDPrinterPicker.class.getName(), started.intent.getComponent().getClassName());

        // The picker is built with the intent the list started it with, and it learns of peers
        // from the peers-changed broadcast.
        Activity picker = Robolectric.buildActivity(ActivityPickWDPrinterPicker.class, started.intent).setup().get();
        picker.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST,
                        new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                                peer("Phone", "02:00:00:00:00:01", "10-0050F204-5"),
                                peer("Office printer", "02:00:00:00:00:02", "3-0050F204-1"),
                                // a peer that reports no device type
                                peer("Laptop", "02:00:00:00:00:03", null))))));
        idle();
        ListView peers = ((ListFragment) picker.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
        assertEquals(1, peers.getAdapter().getCount());
        peers.performItemClick(peers.getAdapter().getView(0, null, peers), 0, 0);
        // Picking a peer finishes the picker; comeBack then hands its result code and intent to
        // the list.
        assertTrue(picker.isFinishing());

        comeBack(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The Wi-Fi Direct row shows only its name.
        assertRows("Office printer");
        assertTrue(content() instanceof FragmentAddedPrintersList);

        contextMenu(0, R.string.menu_item__delete_printer);
        assertRows();
    }

    @Test
    public void nfcResultAddsItsNetworkPrinterOnce() {
        features(false, true);
        launch();
        assertRows();
        clickAdd();
        content().getView().findViewById(R.id.layout_nfc_connection).performClick();
        idle();
        ShadowActivity.IntentForResult started = leave();
        assertEquals(ActivityAddNFCPrinter.class.getName(), started.intent.getComponent().getClassName());

        // Built with an empty network and marked supported, then carried as the NFC activity's
        // result extra.
        FuncManualPrinter tagged = new FuncManualPrinter("");
        tagged.hostname = "office";
        tagged.address = "127.0.0.7";
        tagged.userName = tagged.model = "Stand-in";
        tagged.isSupported = true;
        Intent result = new Intent().putExtra(ActivityAddNFCPrinter.EXTRA_NETWORK_INFO, tagged);
        comeBack(started, Activity.RESULT_OK, result);
        assertRows("Stand-in 127.0.0.7");
        assertTrue(content() instanceof FragmentAddedPrintersList);

        // the same host name again adds nothing
        clickAdd();
        content().getView().findViewById(R.id.layout_nfc_connection).performClick();
        idle();
        comeBack(leave(), Activity.RESULT_OK, result);
        assertRows("Stand-in 127.0.0.7");
    }
}
