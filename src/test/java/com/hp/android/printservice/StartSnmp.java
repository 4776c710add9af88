/*
 * Runs TaskGetSNMPInfo against three situations and prints each outcome with its elapsed time: a
 * responding SnmpAgent, an address where nothing answers, and an agent whose device-id value lacks
 * a model entry. Each lookUp blocks on the task and then idles the main looper so the attached
 * callback prints.
 */
package com.hp.android.printservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import standin.printer.SnmpAgent;

/** Looks printers up over SNMP as the add-printer flow does and prints what it finds. */
@RunWith(RobolectricTestRunner.class)
public class StartSnmp {
    private static final String DEVICE_ID_OID = "1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1";

    /**
     * The callback is attached after the task has started, and it prints once the main looper is
     * idled; the timing is measured from just after executeOnExecutor returns.
     */
    private static void lookUp(String label, String address) throws Exception {
        FuncManualPrinter printer = new FuncManualPrinter("office");
        printer.address = address;
        TaskGetSNMPInfo task = new TaskGetSNMPInfo(RuntimeEnvironment.getApplication());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, printer);
        long start = System.currentTimeMillis();
        task.attach((requestor, found, cancelled) -> System.out.println(label + " (" + address + ", "
                + (System.currentTimeMillis() - start) + " ms): "
                + (found == null ? "null" : "host name " + found.hostname + ", model " + found.model)));
        // The 15 s bound on get leaves room for the no-answer case, which TaskGetSNMPInfoTest
        // expects to take about 5 s.
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        String address = System.getProperty("standin.printer", "127.0.0.2");
        SnmpAgent.start(address);
        lookUp("stand-in printer", address);
        // No agent was started on this address, so the lookup can only time out.
        lookUp("nothing answers", "127.0.0.55");
        SnmpAgent.set(address, DEVICE_ID_OID, "MFG:HP;CMD:PCL3GUI;CLS:PRINTER;");
        lookUp("device id without a model", address);
        // Restores the full device-id value so that later SNMP lookups in the same JVM see a model
        // again.
        SnmpAgent.set(address, DEVICE_ID_OID, "MFG:HP;MDL:Stand-in Printer 100;CMD:PCL3GUI,PJL,URF;CLS:PRINTER;DES:Stand-in Printer 100;");
    }
}
