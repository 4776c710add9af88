/*
 * Checks that TaskGetLEDMInfo fills a FuncManualPrinter from an LedmServer's data, keeping the
 * address and filling model and bonjourDomainName, and that it hands back null when the LEDM
 * endpoint cannot be reached. lookUp runs the task, waits up to 60 s, then idles the main looper
 * so the completion callback writes the field result.
 */
package com.hp.android.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hp.sdd.common.library.AbstractAsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import standin.printer.LedmServer;

@RunWith(RobolectricTestRunner.class)
public class TaskGetLEDMInfoTest {
    private static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");

    /**
     * Before each run this holds the input printer, so if the callback never fires, lookUp returns
     * the untouched input rather than null; a null result therefore means the callback delivered
     * null.
     */
    private FuncManualPrinter result;

    private FuncManualPrinter lookUp(String address) throws Exception {
        FuncManualPrinter printer = new FuncManualPrinter("");
        printer.address = address;
        result = printer;
        TaskGetLEDMInfo task = new TaskGetLEDMInfo(RuntimeEnvironment.getApplication());
        task.attach(new AbstractAsyncTask.AsyncTaskCompleteCallback<FuncManualPrinter>() {
            @Override
            public void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> t, FuncManualPrinter found, boolean cancelled) {
                result = found;
            }
        });
        task.execute(printer);
        task.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void fillsPrinterFromItsLedmData() throws Exception {
        LedmServer.start(PRINTER);
        FuncManualPrinter printer = lookUp(PRINTER);
        assertEquals(PRINTER, printer.address);
        assertEquals("Stand-in Printer 100", printer.model);
        assertEquals("standin0a1b2c.local.", printer.bonjourDomainName);
        // Appending ":1" gives an address with port 1, where nothing answers, so the lookup is
        // expected to yield null.
        assertNull(lookUp(PRINTER + ":1"));
    }
}
