/*
 * Checks TaskGetSNMPInfo against a shared SnmpAgent in three cases: a full answer, no answer at
 * all, and a device-id with no model entry. It also checks DeviceIdParser.parseModel on its own.
 * lookUp mirrors the production call order, starting the task, then attaching the callback, then
 * idling the main looper so the callback's value is returned.
 */
package com.hp.android.printservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.hp.mobileprint.discoveryservice.parsers.DeviceIdParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import standin.printer.SnmpAgent;

@RunWith(RobolectricTestRunner.class)
public class TaskGetSNMPInfoTest {
    private static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");
    private static final String DEVICE_ID_OID = "1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1";

    /**
     * The agent starts once for the class, so deviceIdWithoutModelGivesNull must restore the
     * device-id value for the other tests.
     */
    @BeforeClass
    public static void startPrinter() throws Exception {
        SnmpAgent.start(PRINTER);
    }

    /** Runs the task as FragmentGatherPrinterInfo does and returns what its callback receives. */
    private static FuncManualPrinter lookUp(String address) throws Exception {
        FuncManualPrinter printer = new FuncManualPrinter("office");
        printer.address = address;
        // Seeded with the input, so a callback that never runs returns the input rather than null.
        final FuncManualPrinter[] received = { printer };
        TaskGetSNMPInfo task = new TaskGetSNMPInfo(RuntimeEnvironment.getApplication());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, printer);
        task.attach((requestor, result, cancelled) -> received[0] = result);
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return received[0];
    }

    @Test
    public void printerGivesHostNameAndModel() throws Exception {
        FuncManualPrinter found = lookUp(PRINTER);
        assertEquals("standin-printer", found.hostname);
        assertEquals("Stand-in Printer 100", found.model);
        assertEquals(PRINTER, found.address);
        // The "office" passed to the FuncManualPrinter constructor comes back as currentNetwork.
        assertEquals("office", found.currentNetwork);
    }

    @Test
    public void noAnswerGivesNullAfterTimeout() throws Exception {
        long start = System.currentTimeMillis();
        assertNull(lookUp("127.0.0.55"));
        // Nothing answers at this address, so null arrives only after the task's wait, which must
        // take at least 4.9 s and finish inside the 15 s get bound.
        assertTrue(System.currentTimeMillis() - start >= 4900);
    }

    @Test
    public void deviceIdWithoutModelGivesNull() throws Exception {
        SnmpAgent.set(PRINTER, DEVICE_ID_OID, "MFG:HP;CMD:PCL3GUI;CLS:PRINTER;");
        try {
            assertNull(lookUp(PRINTER));
        } finally {
            // The finally block restores the full value even when the assertion fails, keeping the
            // shared agent usable.
            SnmpAgent.set(PRINTER, DEVICE_ID_OID, "MFG:HP;MDL:Stand-in Printer 100;CMD:PCL3GUI,PJL,URF;CLS:PRINTER;DES:Stand-in Printer 100;");
        }
    }

    @Test
    public void modelIsTheMdlOrModelEntry() {
        DeviceIdParser parser = new DeviceIdParser();
        // The key may be MDL or a spelled-out model key in any case, with spaces around the key
        // and value trimmed; a null input gives null.
        assertEquals("Printer 1", parser.parseModel("MFG:HP;MDL:Printer 1;CMD:PCL;"));
        assertEquals("Printer 2", parser.parseModel("MANUFACTURER:HP; model : Printer 2 ;"));
        assertNull(parser.parseModel(null));
    }
}
