/*
 * Tests ActivityAddNFCPrinter and NFCParser with NDEF messages built byte by byte. The activity
 * tests deliver a tag through newIntent, as foreground dispatch does, and read the result intent
 * or the dialog shown. The parser tests pass the same extras straight into NFCParser. HS, CC, NI
 * and V form the base handover frame, and each test adds a device-info, netsvc or P2P record to
 * steer the outcome. Helper builders turn mixed ints and ASCII strings into record payloads
 * through bytes().
 */
package com.hp.android.printservice.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Pair;

import com.hp.android.printservice.FuncManualPrinter;
import com.hp.android.printservice.nfc.parser.NFCParser;
import com.hp.android.printservice.nfc.parser.api.NDEFRecordAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /** Handover select: one "ac" carrier, flags 1, carrier ref "0", aux refs "1" (Ni) and "2" (V). */
    private static final NdefRecord HS = hs(0x12, 0xD1, 2, 8, "ac", 1, 1, "0", 2, 1, "1", 1, "2");
    /**
     * The record ids "0", "1" and "2" match the references carried in HS, which is how the parser
     * ties these records to the handover.
     */
    private static final NdefRecord CC = wkt("Cc", "0", 0);
    private static final NdefRecord NI = wkt("Ni", "1", 3, 4, 127, 0, 0, 3);
    private static final NdefRecord V = wkt("V", "2", 1, 1, 3, 0);

    // ---- the NFC add screen, as the printer list starts it and a tag reaches it ----

    @Test
    public void networkTagGivesPrinter() {
        // start(true) sets the NFC feature and enables the adapter before setup; the next line
        // checks that this activity is the one holding foreground dispatch.
        ActivityController<ActivityAddNFCPrinter> c = start(true);
        assertSame(c.get(), shadowOf(NfcAdapter.getDefaultAdapter(c.get())).getEnabledActivity());
        // A netsvc record gives a network printer, so only EXTRA_NETWORK_INFO is set; the address
        // and hostname come from the NI and netsvc records.
        Intent result = tap(c, HS, CC, NI, V, di("HP", "Printer 8000"), netsvc("NPI123456"));
        FuncManualPrinter p = result.getParcelableExtra(ActivityAddNFCPrinter.EXTRA_NETWORK_INFO);
        assertEquals("NPI123456", p.hostname);
        assertEquals("127.0.0.3", p.address);
        assertEquals("Printer 8000", p.model);
        // With no separate name on the tag, userName takes the model from the Di record.
        assertEquals("Printer 8000", p.userName);
        assertTrue(p.isSupported);
        assertFalse(result.hasExtra(ActivityAddNFCPrinter.EXTRA_WIFI_DIRECT_INFO));
    }

    @Test
    public void wifiDirectTagGivesMacAndSsid() {
        // A P2P record in place of netsvc switches the result to EXTRA_WIFI_DIRECT_INFO, with the
        // SSID in currentNetwork and the device address in address.
        Intent result = tap(start(true), HS, CC, NI, V, di("hewlett-packard", "Printer 8000"), p2p("DIRECT-12-HP Printer"));
        FuncManualPrinter p = result.getParcelableExtra(ActivityAddNFCPrinter.EXTRA_WIFI_DIRECT_INFO);
        assertEquals("DIRECT-12-HP Printer", p.currentNetwork);
        assertEquals("AA:BB:CC:01:02:03", p.address);
        assertFalse(result.hasExtra(ActivityAddNFCPrinter.EXTRA_NETWORK_INFO));
    }

    @Test
    public void olderTagWithoutDeviceInfoTakesFallbackName() {
        // Without a Di record, the model falls back to the fixed name asserted below.
        Intent result = tap(start(true), HS, CC, NI, V, netsvc("NPI123456"));
        FuncManualPrinter p = result.getParcelableExtra(ActivityAddNFCPrinter.EXTRA_NETWORK_INFO);
        assertEquals("HP Printer", p.model);
    }

    @Test
    public void unknownVendorShowsNotSupportedAndStays() {
        ActivityController<ActivityAddNFCPrinter> c = start(true);
        // A vendor other than the ones accepted in the tests above leaves the activity open with
        // RESULT_CANCELED and the not-supported dialog showing.
        c.newIntent(tag(HS, CC, NI, V, di("Acme", "Printer 8000"), netsvc("NPI123456")));
        shadowOf(c.get().getMainLooper()).idle();
        assertFalse(c.get().isFinishing());
        DialogFragment dialog = (DialogFragment) c.get().getFragmentManager().findFragmentByTag("DialogAndroidPrint__PRINTER_NOT_SUPPORTED");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void nfcMissingOrOffCancelsAtOnce() {
        // This runs before start sets FEATURE_NFC, so here the feature is still absent; the
        // activity finishes during setup either way.
        ActivityController<ActivityAddNFCPrinter> missing = Robolectric.buildActivity(ActivityAddNFCPrinter.class).setup();
        assertTrue(missing.get().isFinishing());
        ActivityController<ActivityAddNFCPrinter> off = start(false);
        assertTrue(off.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(off.get()).getResultCode());
    }

    // ---- the parser rules these rest on ----

    @Test
    public void malformedHandoverIsInvalid() {
        // One Di record, built once and reused for every handover variant.
        NdefRecord di = di("HP", "Printer 8000");
        // wrong version byte; carrier flags without bit 0; type or payload length past the end; no V among the aux refs
        NdefRecord[] handovers = {hs(0x11, 0xD1, 2, 8, "ac", 1, 1, "0", 2, 1, "1", 1, "2"),
                hs(0x12, 0xD1, 2, 8, "ac", 2, 1, "0", 2, 1, "1", 1, "2"), hs(0x12, 0xD1, 5, 8, "ac"),
                hs(0x12, 0xD1, 2, 10, "ac", 1, 1, "0", 2, 1, "1", 1, "2"), hs(0x12, 0xD1, 2, 6, "ac", 1, 1, "0", 1, 1, "1")};
        // Every malformed variant must clear all parser outputs, not only isValid.
        for (NdefRecord h : handovers) {
            NFCParser parser = parse(h, CC, NI, V, di, netsvc("NPI123456"));
            assertFalse(parser.isValid());
            assertNull(parser.getDeviceIPAddress());
            assertNull(parser.getDeviceInfo());
            assertNull(parser.getHostname());
        }
        // The same records with the base HS parse as valid, so each failure above comes from the
        // changed handover bytes.
        assertTrue(parse(HS, CC, NI, V, di).isValid());
    }

    @Test
    public void wifiDirectAttributeBlock() {
        // the device block and the group block that follows it, as a printer writes them
        assertEquals(Pair.create("DIRECT-12-HP Printer", "AA:BB:CC:01:02:03"),
                parse(HS, CC, NI, V, p2p("DIRECT-12-HP Printer")).getWiFiDirectInfo());
        // an address with no SSID is no Wi-Fi Direct printer
        assertNull(parse(HS, CC, NI, V, p2p("")).getWiFiDirectInfo());
    }

    @Test
    public void deviceInfoRecordBounds() {
        // getDeviceInfo returns (vendor, model) only when the lengths fit the payload exactly.
        assertEquals(Pair.create("HP", "M"), parse(HS, CC, NI, V, wkt("Di", "", 0, 0, 1, 2, "HP", 2, 1, "M")).getDeviceInfo());
        // a value running past the end, a trailing byte, an empty model
        assertNull(parse(HS, CC, NI, V, wkt("Di", "", 0, 0, 1, 2, "HP", 2, 2, "M")).getDeviceInfo());
        assertNull(parse(HS, CC, NI, V, wkt("Di", "", 0, 0, 1, 2, "HP", 2, 1, "M", 0)).getDeviceInfo());
        assertNull(parse(HS, CC, NI, V, wkt("Di", "", 0, 0, 1, 2, "HP", 2, 0)).getDeviceInfo());
    }

    @Test
    public void uuidAndIPv6AttributesGiveTwoHexDigitsPerByte() {
        // Each of the 16 value bytes becomes two uppercase hex digits, for example 0x7F as "7F"
        // and 0 as "00"; the IPv6 form joins them per byte with colons rather than per 16-bit
        // group.
        NDEFRecordAttribute attribute = new NDEFRecordAttribute(new byte[] {0x10, 0x47},
                bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFF, 0xFF, 0x7F, 0, 0, 1));
        assertEquals("00000000000000000000FFFF7F000001", attribute.getAsUUID());
        assertEquals("00:00:00:00:00:00:00:00:00:00:FF:FF:7F:00:00:01", attribute.getAsIPv6Address());
    }

    // ---- helpers ----

    private static ActivityController<ActivityAddNFCPrinter> start(boolean enabled) {
        // Robolectric resets shadow state between tests, so every test sets the feature and the
        // adapter state itself before building the activity.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(enabled);
        return Robolectric.buildActivity(ActivityAddNFCPrinter.class).setup();
    }

    private static Intent tap(ActivityController<ActivityAddNFCPrinter> c, NdefRecord... records) {
        // tap expects success: the activity must be finishing with RESULT_OK, and the test fails
        // otherwise.
        c.newIntent(tag(records));
        ShadowActivity activity = shadowOf(c.get());
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, activity.getResultCode());
        return activity.getResultIntent();
    }

    /** A tag as foreground dispatch delivers it. */
    private static Intent tag(NdefRecord... records) {
        // Only the NDEF messages extra is set; no Tag object is attached.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {new NdefMessage(records)});
    }

    private static NFCParser parse(NdefRecord... records) {
        // NFCParser reads the intent extras Bundle, the same data the activity receives.
        return new NFCParser(tag(records).getExtras());
    }

    private static NdefRecord hs(Object... payload) {
        // The handover record has an empty id, since it is the record that refers to the others.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_HANDOVER_SELECT, new byte[0], bytes(payload));
    }

    private static NdefRecord wkt(String type, String id, Object... payload) {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, bytes(type), bytes(id), bytes(payload));
    }

    private static NdefRecord mime(String type, Object... payload) {
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, bytes(type), new byte[0], bytes(payload));
    }

    private static NdefRecord di(String vendor, String model) {
        // Vendor and model each get a one-byte length taken from String.length, which matches the
        // encoded size because bytes() writes one byte per character.
        return wkt("Di", "", 0, 0, 1, vendor.length(), vendor, 2, model.length(), model);
    }

    private static NdefRecord netsvc(String hostname) {
        // The hostname is preceded by its one-byte length, so names longer than 255 characters
        // would lose their high bits.
        return mime("application/vnd.hp.netsvc", 0x25, 9, 0, hostname.length(), hostname);
    }

    /** Wi-Fi Direct record: a WSC block, then a P2P block whose device info attribute is address + SSID. */
    private static NdefRecord p2p(String ssid) {
        // len counts the six address bytes plus the SSID, and len + 3 is the outer length;
        // "DIRECT-12-HP Printer" has 20 characters, so len is 26 and the outer length 29.
        int len = 6 + ssid.length();
        return mime("application/vnd.wfa.p2p", 0, 5, 0x10, 0x4A, 0, 1, 0x10,
                0, len + 3, 0x0F, 0, len, 0xAA, 0xBB, 0xCC, 1, 2, 3, ssid);
    }

    /**
     * Strings are encoded as US-ASCII and Integers go through write(int), which keeps only the low
     * 8 bits, so 0xD1 becomes one byte; any other part type fails the cast.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }
}
