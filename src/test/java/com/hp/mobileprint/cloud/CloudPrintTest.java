/*
 * Drives WPrintService the way a bound client does. Each request is an Intent in Message.obj with
 * replyTo set, and each reply is an Intent posted back to that client's handler on the main
 * looper. setUp starts CloudPrintServer and RawPrintPort and binds a new service Messenger before
 * every test. waitFor turns the main looper so replies can arrive. One test uses
 * ePrinterInformation directly, through a proxied connector that tracks which responses are left
 * unclosed. The static helpers are shared with StartCloud.
 */
package com.hp.mobileprint.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.hp.mobileprint.cloud.common.HttpConnector;
import com.hp.mobileprint.cloud.common.ICloudResponse;
import com.hp.mobileprint.cloud.common.IConnector;
import com.hp.mobileprint.cloud.eprint.auth.EPrintAccount;
import com.hp.mobileprint.cloud.eprint.device.ePrinterInformation;
import com.hp.mobileprint.printservice.WPrintService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudPrintServer;
import standin.printer.RawPrintPort;

/** The cloud print requests, sent to WPrintService as a bound client sends them, and the printer lookup behind them. */
@RunWith(RobolectricTestRunner.class)
public class CloudPrintTest {
    /**
     * The printer's network address, which the standin.printer system property can override.
     */
    static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");
    /**
     * Every request and reply action name begins with this prefix.
     */
    static final String ACTION = "org.androidprinting.intent.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Messenger service;

    @Before
    public void setUp() throws Exception {
        CloudPrintServer.start();
        // The office printer's status is set back to idle, so each test starts from a known status
        // even after monitoring changed it.
        CloudPrintServer.setStatus("office@eprint.test", "idle");
        RawPrintPort.start(PRINTER);
        service = bind();
    }

    /** Binds WPrintService through bindService, which creates it as Android does. */
    static Messenger bind() {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit intent for WPrintService, carrying the ACTION_GET_PRINT_SERVICE action.
        Intent intent = new Intent(ACTION + "ACTION_GET_PRINT_SERVICE", null, app, WPrintService.class);
        final Messenger[] bound = new Messenger[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                bound[0] = new Messenger(b);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper. Without this idle, bound[0] would
        // still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    /** A client's Messenger; its replies go to the list. */
    static Messenger client(final List<Intent> replies) {
        // The handler is on the main looper, so replies reach the list only while that looper is
        // run, as waitFor does.
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every reply's obj is cast to Intent.
                replies.add((Intent) msg.obj);
            }
        });
    }

    static void send(Messenger service, Messenger replyTo, Intent request) throws Exception {
        // what is 0; the request Intent rides in obj.
        Message msg = Message.obtain(null, 0, request);
        // replyTo tells the service where to post the reply, so it must be set before sending.
        msg.replyTo = replyTo;
        service.send(msg);
    }

    /** Sends the request and waits for its one reply. */
    Intent ask(Intent request) throws Exception {
        List<Intent> replies = new ArrayList<Intent>();
        send(service, client(replies), request);
        // waitFor's result is ignored here. If no reply comes within 10 seconds, get(0) throws
        // IndexOutOfBoundsException.
        waitFor(() -> !replies.isEmpty(), 10000);
        return replies.get(0);
    }

    /** Runs the main looper until the condition holds or the time is up; gives the condition. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the clock, so a condition that already holds returns
        // true at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Delivers pending main-looper messages, then sleeps briefly so the service's worker
            // threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return true;
    }

    static Intent options(String address) {
        return new Intent(ACTION + "ACTION_GET_PRINT_OPTIONS").putExtra("printer-address", address);
    }

    /**
     * Asks for A4 only; the service must echo that size back.
     */
    private Intent finalParams(String address, File document) {
        return new Intent(ACTION + "ACTION_GET_FINAL_PARAMS").putExtra("printer-address", address)
                .putExtra("file-list", new String[] {document.getPath()}).putExtra("media-size-name", "iso_a4_210x297mm");
    }

    private File file(String name, String content) throws Exception {
        // TemporaryFolder deletes the file after the test. newFile throws if the name already
        // exists within one test.
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void capabilitiesOfAnEmailAddressComeFromTheCloudService() throws Exception {
        Intent reply = ask(options("office@eprint.test"));
        assertEquals(ACTION + "ACTION_RETURN_PRINT_CAPABILITIES", reply.getAction());
        Bundle caps = reply.getExtras();
        assertEquals("Stand-in Cloud Laser 100", caps.getString("printer-name"));
        assertEquals(Arrays.asList("na_letter_8.5x11in", "iso_a4_210x297mm", "na_legal_8.5x14in"),
                caps.getStringArrayList("media-size-name"));
        assertEquals(Arrays.asList("auto", "stationery", "photographic-glossy"), caps.getStringArrayList("media-type"));
        assertEquals(Arrays.asList("monochrome", "color"), caps.getStringArrayList("print-color-mode"));
        assertEquals(Arrays.asList("normal", "draft", "high"), caps.getStringArrayList("print-quality"));
        // Only the number of sides options is checked here, not their names.
        assertEquals(3, caps.getStringArrayList("sides").size());
        assertFalse(caps.getBoolean("full-bleed-supported"));
        assertTrue(caps.getStringArrayList("mime-types").contains("text/plain"));

        // Letter comes first even where the printer doesn't list it; borderless margins, no duplex
        caps = ask(options("photo@eprint.test")).getExtras();
        assertEquals(Arrays.asList("na_letter_8.5x11in", "na_index-4x6_4x6in", "na_5x7_5x7in"),
                caps.getStringArrayList("media-size-name"));
        assertTrue(caps.getBoolean("full-bleed-supported"));
        assertEquals(Arrays.asList("one-sided"), caps.getStringArrayList("sides"));
    }

    @Test
    public void unknownAndRefusedAddressesGiveTheirErrors() throws Exception {
        Intent unknown = ask(options("nobody@eprint.test"));
        assertEquals(ACTION + "ACTION_RETURN_PRINT_ERROR", unknown.getAction());
        assertEquals("eprint-printer-error", unknown.getStringExtra("print-error"));
        assertEquals(ACTION + "ACTION_GET_PRINT_OPTIONS", unknown.getStringExtra("request-action"));
        assertEquals("nobody@eprint.test", unknown.getStringExtra("printer-address"));
        // A refused address gets its own error, distinct from an unknown address.
        assertEquals("eprint-printer-forbidden", ask(options("private@eprint.test")).getStringExtra("print-error"));
    }

    @Test
    public void aLookupAfterAFailedOneFindsItsPrinterAndClosesEveryResponse() throws Exception {
        final HttpConnector http = new HttpConnector();
        final Set<Object> open = new HashSet<Object>();
        final ClassLoader loader = getClass().getClassLoader();
        // Every IConnector call is forwarded to a real HttpConnector. Its result is recorded as
        // open and wrapped in an ICloudResponse proxy, and calling close on that proxy removes the
        // entry. Every connector method is therefore treated as returning a response.
        IConnector connector = (IConnector) Proxy.newProxyInstance(loader, new Class<?>[] {IConnector.class}, (c, get, args) -> {
            final Object response = get.invoke(http, args);
            open.add(response);
            return Proxy.newProxyInstance(loader, new Class<?>[] {ICloudResponse.class}, (r, method, margs) -> {
                if (method.getName().equals("close")) {
                    open.remove(response);
                }
                // All calls, including close, still reach the real response.
                return method.invoke(response, margs);
            });
        });
        ePrinterInformation info = new ePrinterInformation(connector, new EPrintAccount(), "nobody@eprint.test");
        info.collectPrinterInformation();
        assertEquals("eprint-printer-error", info.getErrorResult());

        // The same object is reused after a failed lookup. A successful lookup must clear the
        // earlier error.
        info.setPrinterEmailAddress("office@eprint.test");
        info.collectPrinterInformation();
        assertNull(info.getErrorResult());
        assertEquals("Stand-in Cloud Laser 100", info.getPrinterName());
        // Covers the responses of both the failed and the successful lookup, so none may be left
        // open.
        assertTrue(open.isEmpty());

        info.setPrinterEmailAddress("photo@eprint.test");
        info.collectPrinterInformation();
        // A third lookup on the same object must replace the printer name rather than keep the
        // earlier one.
        assertEquals("Stand-in Cloud Photo 200", info.getPrinterName());
    }

    @Test
    public void monitoringPushesEachStatusToItsClientsUntilTheLastLeaves() throws Exception {
        List<Intent> first = new ArrayList<Intent>();
        List<Intent> second = new ArrayList<Intent>();
        Messenger one = client(first);
        Messenger two = client(second);
        Intent start = new Intent(ACTION + "ACTION_START_MONITORING_PRINTER_STATUS").putExtra("printer-address", "office@eprint.test");
        send(service, one, start);
        // Two clients monitor the same printer. Each must get its own first status push.
        send(service, two, start);
        assertTrue(waitFor(() -> first.size() == 1 && second.size() == 1, 10000));
        Intent status = second.get(0);
        assertEquals(ACTION + "ACTION_RETURN_GET_PRINTER_STATUS", status.getAction());
        assertEquals("print-state-idle", status.getStringExtra("printer-status"));
        assertEquals(ACTION + "ACTION_START_MONITORING_PRINTER_STATUS", status.getStringExtra("request-action"));
        assertEquals("office@eprint.test", status.getStringExtra("printer-address"));

        // A change on the server must be pushed to both clients. The blocked reason travels as
        // print-job-blocked-info.
        CloudPrintServer.setStatus("office@eprint.test", "blocked", "jam");
        assertTrue(waitFor(() -> first.size() == 2 && second.size() == 2, 10000));
        assertEquals("print-state-blocked", first.get(1).getStringExtra("printer-status"));
        assertEquals(Arrays.asList("jam"), Arrays.asList(second.get(1).getStringArrayExtra("print-job-blocked-info")));

        Intent stop = new Intent(ACTION + "ACTION_STOP_MONITORING_PRINTER_STATUS").putExtra("printer-address", "office@eprint.test");
        send(service, one, stop);
        send(service, two, stop);
        CloudPrintServer.setStatus("office@eprint.test", "idle");
        // Once both clients have stopped, no further status may arrive within 5 seconds. waitFor
        // returns false on timeout, so the assertion passes only if nothing more came.
        assertFalse(waitFor(() -> first.size() > 2 || second.size() > 2, 5000));
    }

    @Test
    public void finalParametersOfAPdfComeFromTheLibraryAndAnUnknownTypeIsRefused() throws Exception {
        // A minimal PDF is enough for the final-parameters reply, which must echo the requested A4
        // size.
        Intent reply = ask(finalParams(PRINTER, file("doc.pdf", "%PDF-1.4\n%%EOF\n")));
        assertEquals(ACTION + "ACTION_RETURN_FINAL_PARAMS", reply.getAction());
        assertEquals("iso_a4_210x297mm", reply.getStringExtra("media-size-name"));
        assertEquals(ACTION + "ACTION_GET_FINAL_PARAMS", reply.getStringExtra("request-action"));

        // The .xyz extension gives no known MIME type, so the request is refused.
        reply = ask(finalParams(PRINTER, file("doc.xyz", "?")));
        assertEquals(ACTION + "ACTION_RETURN_PRINT_ERROR", reply.getAction());
        assertEquals("wprint-invalid-mime-type-error", reply.getStringExtra("print-error"));
    }

    @Test
    public void textIsRenderedToPdfByTheCloudFirstWithTheRequestsToken() throws Exception {
        File text = file("notes.txt", "first line\nsecond (line)");
        Intent reply = ask(finalParams(PRINTER, text).putExtra("cloud-auth-token", "token-1"));
        assertEquals(ACTION + "ACTION_RETURN_FINAL_PARAMS", reply.getAction());
        // The cloud's rendering of the text is expected as exactly one PDF in the app's cache
        // directory.
        File[] rendered = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, rendered.length);
        // ISO-8859-1 maps each byte to one character, so the raw PDF can be searched as text. The
        // parentheses in the second line must arrive escaped, and the page box must be A4 in
        // points (595 by 842).
        String pdf = new String(Files.readAllBytes(rendered[0].toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(second \\(line\\)) '") && pdf.contains("[0 0 595 842]"));

        // Without the cloud-auth-token extra, the same text file gets the missing-token error.
        assertEquals("missing-cloud-auth-token-error", ask(finalParams(PRINTER, text)).getStringExtra("print-error"));
    }
}
