/*
 * Drives the USB printer code under Robolectric, with UsbPrinter registered as a shadow, through
 * four paths: the attach activity, the detach receiver, the device-ID task and the print task.
 * changes() reads back the change notices the app has broadcast. Because the notices add up over a
 * test, counts are taken after each step. run() executes a task the way app code does, waits for
 * it to finish, then turns the main looper so the task's attached callback delivers the result.
 */
package com.hp.android.printservice.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.hp.sdd.common.library.AbstractAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.printer.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinter.class)
public class UsbTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken from UsbPrinter.device(). JUnit makes a new test instance for each test, so every test
     * reads this field afresh.
     */
    private final UsbDevice printer = UsbPrinter.device();

    @Before
    public void plugIn() {
        // UsbPrinter's fields such as sReceived and sAttached are static and outlive a test
        // instance, so they are reset before every test.
        UsbPrinter.reset();
    }

    @Test
    public void attachedAnnouncesPermittedPrinterOnly() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer);
        // The manifest must route the attach intent to ActivityUSBDeviceAttached. This check
        // confirms that before the activity itself is driven.
        assertEquals(ActivityUSBDeviceAttached.class.getName(),
                app.getPackageManager().resolveActivity(attached, 0).activityInfo.name);
        UsbManager usb = app.getSystemService(UsbManager.class);
        // The device is first registered without permission. The activity must still finish, and
        // it must broadcast nothing.
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        assertTrue(Robolectric.buildActivity(ActivityUSBDeviceAttached.class, attached).setup().get().isFinishing());
        assertTrue(changes().isEmpty());
        // Permission is now granted for the same device. The notice count is cumulative, so a
        // total of 1 means only this second launch announced a change.
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        assertTrue(Robolectric.buildActivity(ActivityUSBDeviceAttached.class, attached).setup().get().isFinishing());
        assertEquals(1, changes().size());
    }

    @Test
    public void detachedAnnouncesChange() {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        // The broadcast is delivered on the main looper. Idling it runs ReceiverUSBDeviceDetached
        // before the notices are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes().size());
    }

    @Test
    public void deviceIdNamesPrinter() throws Exception {
        assertTrue(USBUtils.isHPPrinter(printer));
        // The printer is the task's only vararg parameter. The result comes back through the
        // attached callback.
        USBPrinterInfo info = run(new TaskGetDeviceID(app), printer);
        assertEquals(UsbPrinter.MODEL, info.mDeviceName);
        assertEquals(UsbPrinter.sDeviceId, info.getDeviceID());
        assertEquals(UsbPrinter.SERIAL, info.getSerialNumber());
    }

    @Test
    public void printStreamArrivesWhole() throws Exception {
        byte[] job = new byte[200_000];
        // A fixed seed keeps the job reproducible. 200,000 bytes is three full 64 KiB chunks
        // (196,608 bytes) plus 3,392 bytes, so the whole stream is sent in several writes.
        new Random(1).nextBytes(job);
        TaskPrintFile.PrintResult result = run(new TaskPrintFile(app), new USBPrintParams(printer, new ByteArrayInputStream(job), "job 1"));
        assertTrue(result.getResult());
        assertEquals("job 1", result.getClientData());
        assertArrayEquals(job, UsbPrinter.sReceived.toByteArray());
    }

    @Test
    public void printerUnpluggedMidJobFailsIt() throws Exception {
        byte[] job = new byte[200_000];
        // the printer goes away once the first 64 KiB chunk has been sent
        ByteArrayInputStream in = new ByteArrayInputStream(job) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // pos is ByteArrayInputStream's read position, which is 0 only on the first read.
                // So sAttached stays true for the first chunk and is false on every later read.
                UsbPrinter.sAttached = pos == 0;
                return super.read(b, off, len);
            }
        };
        assertFalse(run(new TaskPrintFile(app), new USBPrintParams(printer, in, null)).getResult());
        // Only the first 65,536 bytes may reach the printer before the job fails.
        assertArrayEquals(Arrays.copyOf(job, 64 * 1024), UsbPrinter.sReceived.toByteArray());
    }

    /** The package-local notices of a change in the USB devices. */
    private List<Intent> changes() {
        // Only ACTION_USB_DEVICES_CHANGED notices are counted. The peek fails the test if any
        // notice is not addressed to the app's own package. With no notices the list is empty.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ReceiverUSBDeviceDetached.ACTION_USB_DEVICES_CHANGED.equals(i.getAction()))
                .peek(i -> assertEquals(app.getPackageName(), i.getPackage()))
                .collect(Collectors.toList());
    }

    /** Runs a task as a caller in the app does: execute, then the result on the main thread. */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    private static <P, R> R run(AbstractAsyncTask<P, Void, R> task, P... params) throws Exception {
        // A one-element array lets the callback lambda store the result, which a local variable
        // could not.
        Object[] result = new Object[1];
        // The callback is attached before execute, so a fast task cannot finish before anyone is
        // listening.
        task.attach((t, r, cancelled) -> result[0] = r).execute(params);
        // Blocks for up to 30 seconds and throws if the task has not finished by then.
        task.get(30, TimeUnit.SECONDS);
        // The callback runs on the main looper. Without idling here, result[0] would still be null
        // when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (R) result[0];
    }
}
