/*
 * Runs a real print through ExampleHost against servers started at one address and inspects the
 * low-supplies notification that follows. It checks the notification's text, its tap intent toward
 * ActivitySureSupplyRedirect, and the ShopForSuppliesRequest XML that intent carries in
 * EXTRA_STREAM. A second test turns the notification setting off and checks that nothing is posted
 * once all background work is done.
 */
package com.hp.android.printservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.hp.sure.supply.lib.ActivitySureSupplyRedirect;
import com.sec.android.app.mobileprint.service.PrintSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.printer.LedmServer;
import standin.printer.RawPrintPort;
import standin.printer.SnmpAgent;

@RunWith(RobolectricTestRunner.class)
public class LowSuppliesTest {
    /**
     * Read from the standin.printer system property; it is also the tag the notification is posted
     * under.
     */
    private static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");

    /** Prints through the host example on the stand-in printer, low on cyan; returns the notification that follows. */
    static Notification printAndWaitForNotification(ExampleHost host) throws Exception {
        print(host);
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Found by the printer address as tag, together with the notification id.
        host.waitFor(() -> shadowOf(manager).getNotification(PRINTER, R.id.notification_id__les_notification) != null);
        return shadowOf(manager).getNotification(PRINTER, R.id.notification_id__les_notification);
    }

    private static void print(ExampleHost host) throws Exception {
        // The servers start before the printer instance is created, so the service finds them at
        // the address.
        LedmServer.start(PRINTER);
        SnmpAgent.start(PRINTER);
        RawPrintPort.start(PRINTER);
        File page = File.createTempFile("page", ".pdf");
        page.deleteOnExit();
        // A few bytes starting with the PDF header make up the file to print; it is removed when
        // the JVM exits.
        Files.write(page.toPath(), "%PDF page\n".getBytes("UTF-8"));
        final int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Stand-in printer"));
        final ArrayList<String> files = new ArrayList<String>(Arrays.asList(page.getPath()));
        // finished filters the responses by the job id that print returns.
        final int job = host.call(() -> host.service.print(handle, new PrintSettings(files, 1, 0, 1, 1, 0, 1), host.callback));
        // Returns only after the job's last response, so the print is over before the caller looks
        // for the notification.
        host.finished(job);
    }

    @Test
    public void printOnPrinterLowOnCyanPostsNotificationWithSuppliesRequest() throws Exception {
        Notification notification = printAndWaitForNotification(ExampleHost.bind(null));
        assertEquals("Stand-in Printer 100 [0A1B2C]", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivitySureSupplyRedirect.class.getName(), tap.getComponent().getClassName());
        assertEquals(PRINTER, tap.getStringExtra(Intent.EXTRA_SUBJECT));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName gives null and the getElementsByTagNameNS
        // lookups find nothing.
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(tap.getStringExtra(Intent.EXTRA_STREAM).getBytes("UTF-8")));
        Element root = request.getDocumentElement();
        assertEquals("http://www.hp.com/schemas/imaging/ljs/shopforsuppliesrequest/2007/11/07 ShopForSuppliesRequest",
                root.getNamespaceURI() + " " + root.getLocalName());
        // All seven values are joined with "|" into one assertion, so a failure shows them side by
        // side; the two attribute() values come from type attributes, and the second lists four
        // elements.
        assertEquals("hpplugin/loi|low-supply|en-US|SP100A|Stand-in Printer 100|SN0A1B2C|"
                        + "ledm:hpLedmProductStatusDyn,ledm:hpLedmProductConfigDyn,ledm:hpLedmProductUsageDyn,ledm:hpLedmConsumableConfigDyn",
                text(root, "Referrer") + "|" + attribute(root, "DesiredUserExperience") + "|" + text(root, "Language") + "|"
                        + text(root, "GloballyUniqueDeviceModelID") + "|" + text(root, "MakeAndModel") + "|"
                        + text(root, "SerialNumber") + "|" + attribute(root, "DeviceInfoSet"));
        // per supply: model, id, level, label, product number, state
        StringBuilder supplies = new StringBuilder();
        for (int i = 0; i < root.getElementsByTagNameNS("*", "Supply").getLength(); i++) {
            Element supply = (Element) root.getElementsByTagNameNS("*", "Supply").item(i);
            for (String name : new String[] { "GloballyUniqueSupplyModelID", "GloballyUniqueSupplyID", "Level",
                    "ConsumableLabelCode", "ProductNumber", "ConsumableState" }) {
                // Six texts per supply, each followed by a space, so the expected string ends in a
                // space; the first supply gives "SP1K K-0001 80 K SP1K ok ".
                supplies.append(text(supply, name)).append(' ');
            }
        }
        assertEquals("SP1K K-0001 80 K SP1K ok SP1C C-0001 6 C SP1C low SP1M M-0001 65 M SP1M ok SP1Y Y-0001 70 Y SP1Y ok ",
                supplies.toString());
    }

    @Test
    public void printWithNotificationsOffPostsNone() throws Exception {
        // commit writes the setting before the host binds and prints.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(
                RuntimeEnvironment.getApplication().getString(R.string.settings_key__loi_notification_enabled), false).commit();
        ExampleHost host = ExampleHost.bind(null);
        print(host);
        // a handling, once asked for, runs on the AsyncTask pool
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both checks are needed: an empty queue alone would pass while a handling is still
        // running.
        host.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        assertEquals(0, shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    private static String text(Element parent, String name) {
        // Takes the first element of that local name in any namespace; if there is none, item(0)
        // gives null and the test fails with a NullPointerException.
        return parent.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    /** The type attributes of all elements of that name, comma-separated. */
    private static String attribute(Element parent, String name) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < parent.getElementsByTagNameNS("*", name).getLength(); i++) {
            types.append(i == 0 ? "" : ",").append(((Element) parent.getElementsByTagNameNS("*", name).item(i)).getAttribute("type"));
        }
        return types.toString();
    }
}
