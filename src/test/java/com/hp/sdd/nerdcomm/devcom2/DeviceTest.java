/*
 * Sends LEDM requests from the devcom2 classes to the LedmServer started on PRINTER and checks the
 * parsed results. Each request takes a request id and the shared Reply callback. The Message it
 * delivers is queued, and the test blocks on that queue: what echoes the id, arg1 is 0 on success,
 * and obj carries the result. Every test gets a fresh Device with all LEDM handlers enabled and
 * closes it afterwards. The JPEG height patch and RestXMLWriter tests run without the server.
 */
package com.hp.sdd.nerdcomm.devcom2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.printer.LedmServer;

/** LEDM queries against the stand-in printer, as callers make them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The server and the Device both use this one host. Results that echo an address, such as
     * ipV4Address and the connection URL, are compared against it.
     */
    private static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");

    private Device device;
    private final Reply reply = new Reply();

    /**
     * The blocking queue hands each Message from the callback to the test, which waits on it. All
     * requests in a test share one Reply, so replies are taken in the order they arrive.
     */
    static class Reply implements Device.RequestCallback {
        final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

        @Override
        public void requestResult(Device device, Message msg) {
            messages.add(msg);
        }

        Message get() throws InterruptedException {
            // poll gives null after 60 seconds, and the assertion turns that into a "no reply"
            // failure instead of a hang.
            Message msg = messages.poll(60, TimeUnit.SECONDS);
            assertNotNull("no reply", msg);
            return msg;
        }

        Object ok() throws InterruptedException {
            Message msg = get();
            // Only successful replies pass here. Tests that expect a failure code call get() and
            // read arg1 themselves. The message includes obj, so a failure shows what did come
            // back.
            assertEquals("arg1 of " + msg.obj, 0, msg.arg1);
            return msg.obj;
        }
    }

    static Device newDevice(String host) {
        // Joining the default enabled and default disabled handler lists turns on every LEDM
        // handler, so features that are off by default can be requested too.
        ArrayList<Class> all = new ArrayList<Class>(Arrays.asList(Device.defaultEnabledLEDMHandlers));
        all.addAll(Arrays.asList(Device.defaultDisabledLEDMHandlers));
        Device device = new Device(RuntimeEnvironment.getApplication(), all, new ArrayList<Class>());
        device.setHost(host);
        return device;
    }

    @Before
    public void setUp() {
        // The server is started before the Device is pointed at its host.
        LedmServer.start(PRINTER);
        device = newDevice(PRINTER);
    }

    @After
    public void tearDown() {
        // The Device is closed after every test, so no test reuses another's connection or queued
        // requests.
        device.closeDevice();
    }

    @Test
    public void productInfoKeepsFirmwareRevisionOfProductInformationOnly() throws Exception {
        ProductConfig.getProductInfo(device, 1, reply);
        ProductConfig.ProductInfo info = (ProductConfig.ProductInfo) reply.ok();
        assertEquals("Stand-in Printer 100", info.makeAndModel);
        assertEquals("SN0A1B2C", info.serialNumber);
        assertEquals("SP100_1.2.3", info.firmwareRevision);
        assertEquals("2024-05-01", info.firmwareDate);
        assertTrue(info.rawXML.contains("<dd:MakeAndModel>"));
    }

    @Test
    public void productStatusGivesStatusAndAlerts() throws Exception {
        ProductStatus.getProductStatus(device, 2, reply);
        ProductStatus.StatusInfo status = (ProductStatus.StatusInfo) reply.ok();
        // Status entries and alerts are opaque objects read through ProductStatus's static
        // getters. Values such as the string id and priority come back as strings.
        assertEquals("ready", ProductStatus.getStatusCategory(status.statusList.get(0)));
        assertEquals("65536", ProductStatus.getStatusStringId(status.statusList.get(0)));
        Object alert = status.alertList.get(0);
        assertEquals("cartridgeLow", ProductStatus.getAlertID(alert));
        assertEquals("65", ProductStatus.getAlertPriority(alert));
        assertEquals(Arrays.asList("acknowledged"), ProductStatus.alertClearableActions(alert));
        // A second alert must exist, with its own priority.
        assertEquals("100", ProductStatus.getAlertPriority(status.alertList.get(1)));
    }

    @Test
    public void consumableSubscription() throws Exception {
        ConsumableSubscription.isConsumableSubscriptionSupported(device, 3, reply);
        assertEquals(Boolean.TRUE, reply.ok());
        ConsumableSubscription.getStatus(device, 4, reply);
        ConsumableSubscription.StatusInfo info = (ConsumableSubscription.StatusInfo) reply.ok();
        assertEquals("enrolled", info.status);
        // The URL is built from PRINTER, so it follows whatever host the property selects.
        assertEquals("http://" + PRINTER + "/web", info.connectionUrlHpWeb);
    }

    @Test
    public void ePrintStatusAndRegistering() throws Exception {
        EPrint.getStatus(device, 5, reply);
        assertEquals("unregistered", ((EPrint.StatusInfo) reply.ok()).registrationState);
        // Starting registration replies with a fresh StatusInfo. Its state has moved on from the
        // "unregistered" just read.
        EPrint.startEPrintRegistering(device, 6, reply);
        EPrint.StatusInfo info = (EPrint.StatusInfo) reply.ok();
        assertEquals("registering", info.registrationState);
        assertEquals("sp100-0a1b2c", info.printerID);
    }

    @Test
    public void ioMgmt() throws Exception {
        IoMgmt.getIoConfigInfo(device, 7, reply);
        assertEquals("standin0a1b2c", ((IoMgmt.Info) reply.ok()).hostName);
        IoMgmt.getAdapterInfo(device, 8, reply);
        // The adapter result is opaque and read through IoMgmt helpers. Power and connection state
        // are strings, not booleans.
        Object adapters = reply.ok();
        assertEquals("off", IoMgmt.getWifi0AdapterInfo(adapters).power);
        assertEquals("0a1b2c3d4e60", IoMgmt.getWifiMacAddress(adapters));
        assertEquals("true", IoMgmt.getEth0AdapterInfo(adapters).isConnected);
        // The adapter is named "wifi0" here and "Wifi0" in the next request, and both are expected
        // to succeed.
        IoMgmt.getProtocolInfo(device, 9, "wifi0", reply);
        assertEquals(PRINTER, ((IoMgmt.ProtocolInfo) reply.ok()).ipV4Address);
        IoMgmt.getActiveProfileInfo(device, 10, "Wifi0", reply);
        assertEquals("secret12", ((IoMgmt.ActiveProfileInfo) reply.ok()).passPhraseAscii);
        IoMgmt.getIoConfigDynInfo(device, 11, reply);
        IoMgmt.IOConfigDynInfo dyn = (IoMgmt.IOConfigDynInfo) reply.ok();
        assertEquals("Stand-in Printer 100 [0A1B2C]", dyn.bonjourName);
        // The dynamic config embeds its own protocol info, which must carry the same address as
        // the direct protocol query.
        assertEquals(PRINTER, dyn.protocolInfo.ipV4Address);
    }

    @Test
    public void wifiNetworksAreListedAfterTheScan() throws Exception {
        IoMgmt.getWifiNetworks(device, 12, reply);
        IoMgmt.WifiNetworks networks = (IoMgmt.WifiNetworks) reply.ok();
        // Two networks are expected, in the order checked below, with the channel as a string.
        assertEquals(2, networks.mWifiNetworks.size());
        assertEquals("StandinNet", networks.mWifiNetworks.get(0).ssidAscii);
        assertEquals("6", networks.mWifiNetworks.get(0).channel);
    }

    @Test
    public void wifiNetworksPollingEndsWhileTheScanStaysAccepted() throws Exception {
        // With this property set, the request must end with arg1 9 and a null obj rather than keep
        // waiting past the 60-second poll. The finally clears the property even when an assertion
        // fails, so later tests are not affected.
        System.setProperty("standin.printer.scanning", "true");
        try {
            IoMgmt.getWifiNetworks(device, 27, reply);
            Message msg = reply.get();
            assertEquals(9, msg.arg1);
            assertEquals(null, msg.obj);
        } finally {
            System.clearProperty("standin.printer.scanning");
        }
    }

    @Test
    public void feederImageTakesTheHeightOfItsDnlMarker() throws Exception {
        File image = File.createTempFile("feeder", ".jpg");
        // SOI, SOF0 with height 0, DNL of 256 lines, EOI
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8,
                (byte) 0xFF, (byte) 0xC0, 0, 11, 8, 0, 0, 0, 100, 1, 1, 0x11, 0,
                (byte) 0xFF, (byte) 0xDC, 0, 4, 1, 0, (byte) 0xFF, (byte) 0xD9});
        new ScanUtilities().patchImageHeight(image.getPath());
        byte[] patched = Files.readAllBytes(image.toPath());
        // The height is read back as a big-endian 16-bit value at offsets 7 and 8. Getting 256
        // means byte 7 became 1 and byte 8 stayed 0, which is the DNL count written into the frame
        // header.
        assertEquals(256, (patched[7] & 0xFF) << 8 | (patched[8] & 0xFF));
        image.delete();
    }

    @Test
    public void powerOnWritesTheDocumentOfTheSwitchOnXml() throws Exception {
        // The adapter query runs to completion before power is set. The reply's obj is then
        // compared with getSwitchOnXML(), so the power request's result is the switch-on document
        // itself.
        IoMgmt.getAdapterInfo(device, 13, reply);
        reply.ok();
        IoMgmt.setAdapterPower(device, 14, reply);
        assertEquals(IoMgmt.getSwitchOnXML(), reply.ok());
    }

    @Test
    public void adapterWithoutProtocolsDocumentRepliesFailure() throws Exception {
        // get() is used because this failure carries arg1 9, which ok() would reject.
        IoMgmt.getProtocolInfo(device, 15, "eth0", reply);
        Message msg = reply.get();
        assertEquals(9, msg.arg1);
    }

    @Test
    public void firmwareUpdate() throws Exception {
        FirmwareUpdate.isFirmwareUpdateSupported(device, 16, reply);
        assertEquals(Boolean.TRUE, reply.ok());
        FirmwareUpdate.getFwUpdateStateStatus(device, 17, reply);
        FirmwareUpdate.WebFwUpdateStateInfo state = (FirmwareUpdate.WebFwUpdateStateInfo) reply.ok();
        assertEquals("idle", state.status);
        assertEquals("getLatestFW", state.reason);
        FirmwareUpdate.setFwUpdateAvailableCheck(device, 18, reply);
        assertEquals("idle", ((FirmwareUpdate.WebFwUpdateStateInfo) reply.ok()).status);
        // After the config is set to enabled, a later read must report "enabled", so the set has
        // to reach the server.
        FirmwareUpdate.setFwUpdateConfig(device, 19, FirmwareUpdate.FWUPDATE_CONFIG_ENABLED, null, reply);
        reply.ok();
        FirmwareUpdate.getFwUpdateConfig(device, 20, reply);
        assertEquals("enabled", ((FirmwareUpdate.WebFwUpdateConfigInfo) reply.ok()).automaticUpdate);
    }

    @Test
    public void diskDriveAndNetApps() throws Exception {
        DiskDrive.getInfo(device, 21, reply);
        DiskDrive.Info disk = (DiskDrive.Info) reply.ok();
        assertTrue(disk.driveIsClaimed);
        assertEquals("disk-0a1b2c", disk.driveDeviceID);
        NetApps.getInfo(device, 22, reply);
        assertEquals("standin0a1b2c.local.", ((NetApps.Info) reply.ok()).bonjourDomainName);
    }

    @Test
    public void supportedOnlyWhereAPrinterAnswers() throws Exception {
        Device.isDeviceSupported(device, 23, reply);
        assertEquals(Boolean.TRUE, reply.ok());

        // Port 1 on the same host has no LEDM server. The support check still replies normally,
        // with FALSE in obj. A real request to that port fails, keeping its id in what and putting
        // a non-zero arg1. This second Device is closed here because tearDown closes only the
        // shared one.
        Device nobody = newDevice(PRINTER + ":1");
        Device.isDeviceSupported(nobody, 24, reply);
        Message msg = reply.get();
        assertEquals(Boolean.FALSE, msg.obj);
        ProductConfig.getProductInfo(nobody, 25, reply);
        msg = reply.get();
        assertEquals(25, msg.what);
        assertNotEquals(0, msg.arg1);
        nobody.closeDevice();
    }

    @Test
    public void typeNoHandlerServesIsAnsweredNotSupported() throws Exception {
        // A type that no handler serves gets arg1 1 and FALSE in obj, unlike the non-zero failure
        // of an unreachable host.
        device.queueRequest("devcom:Unknown", 0, null, 26, reply);
        Message msg = reply.get();
        assertEquals(26, msg.what);
        assertEquals(1, msg.arg1);
        assertEquals(Boolean.FALSE, msg.obj);
    }

    @Test
    public void writerUsesTheNamespaceVersionTheDeviceDeclared() {
        // The handler gets null, so no Device is involved. It knows the productconfigdyn namespace
        // only by its full dated URI.
        RestXMLNSHandler ns = new RestXMLNSHandler(null);
        ns.addXMLNS("prdcfgdyn2", "http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/2009/03/16");
        // Each argument reads prefix, URI pattern, version. A "*" with an empty version takes the
        // dated URI the handler registered, while dd's explicit 1.0 replaces the "*" directly. All
        // namespace declarations end up on the root element.
        RestXMLWriter writer = new RestXMLWriter(ns, "prdcfgdyn2,http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/*,",
                "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0");
        writer.writeStartTag("prdcfgdyn2,http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/*,", "ProductConfigDyn", null);
        // The "%s" argument is escaped, so "a<b" is written as "a&lt;b".
        writer.writeTag("dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0", "TimeStamp", null, "%s", "a<b");
        writer.writeEndTag("prdcfgdyn2,http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/*,", "ProductConfigDyn");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><prdcfgdyn2:ProductConfigDyn"
                + " xmlns:prdcfgdyn2=\"http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/2009/03/16\""
                + " xmlns:dd=\"http://www.hp.com/schemas/imaging/con/dictionaries/1.0\">"
                + "<dd:TimeStamp>a&lt;b</dd:TimeStamp></prdcfgdyn2:ProductConfigDyn>", writer.getXMLPayload());
        try {
            // The iomgmt pattern has no version, and the handler has no namespace registered for
            // it, so the constructor throws IllegalArgumentException.
            new RestXMLWriter(ns, "io,http://www.hp.com/schemas/imaging/con/ledm/iomgmt/*,");
            fail("a namespace without a known version");
        } catch (IllegalArgumentException expected) {
        }
    }
}
