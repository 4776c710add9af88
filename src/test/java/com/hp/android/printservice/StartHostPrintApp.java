/*
 * Runs a scripted print-host session under Robolectric against the local RawPrintPort and
 * SnmpAgent servers and prints every answer to stdout. It binds ExampleHost, creates a printer
 * instance, then asks for capabilities, the reference paper lists and the printer status before
 * printing twice. The handle from createPrinterInstance is passed to every later call, and each
 * job id returned by print goes to host.finished. The port is held while the second, large job
 * runs, so that cancel reaches a job still in progress, and the hold is lifted at the end.
 */
package com.hp.android.printservice;

import com.sec.android.app.mobileprint.service.Capabilities;
import com.sec.android.app.mobileprint.service.ICapabilitiesCallback;
import com.sec.android.app.mobileprint.service.PrintSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.printer.RawPrintPort;
import standin.printer.SnmpAgent;

/**
 * The start of the host print app's part: binds ServiceSecPrint and, against the stand-in printer,
 * makes each call a host makes, printing every answer and callback.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHostPrintApp {
    private static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");

    @Test
    public void start() throws Exception {
        RawPrintPort.start(PRINTER);
        SnmpAgent.start(PRINTER);
        final ExampleHost host = ExampleHost.bind(null);

        // host.call returns whatever its lambda returns, so here it yields the int handle that
        // every later call on this printer needs.
        final int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Stand-in printer"));
        System.out.println("createPrinterInstance(1, " + PRINTER + ") = " + handle);
        host.call(() -> {
            // The capabilities arrive only through this callback, which may run after host.call
            // has returned; the lambda returns null just to give host.call a value.
            host.service.getCapabilities(handle, new ICapabilitiesCallback.Stub() {
                @Override
                public void responseCapabilities(int h, Capabilities caps) {
                    System.out.println("responseCapabilities(" + h + ", " + caps + ")");
                }
            });
            return null;
        });
        System.out.println("getReferencePaperSizeList() = " + host.service.getReferencePaperSizeList());
        System.out.println("getReferencePaperTypeList() = " + host.service.getReferencePaperTypeList());
        System.out.println("getPrinterStatus(" + handle + ") = " + host.call(() -> host.service.getPrinterStatus(handle)));

        final ArrayList<String> files = new ArrayList<String>(Arrays.asList(file("%PDF page one\n"), file("%PDF page two\n")));
        final int job = host.call(() -> host.service.print(handle, new PrintSettings(files, 1, 0, 1, 1, 0, 1), host.callback));
        System.out.println("print(" + handle + ", " + files + ") = " + job);
        host.finished(job);
        // Polls until the port has received anything, then prints the last entry, which is the
        // most recent payload written to the port, with newlines escaped so it fits on one line.
        host.waitFor(() -> !RawPrintPort.received(PRINTER).isEmpty());
        List<byte[]> received = RawPrintPort.received(PRINTER);
        System.out.println("the printer got: " + new String(received.get(received.size() - 1), "UTF-8").replace("\n", "\\n"));

        // the printer holds (paused) so that the second job is still printing when it is cancelled
        RawPrintPort.hold(PRINTER, true);
        // new char[1 << 20] holds 1,048,576 NUL characters, and each one is one byte in UTF-8, so
        // the file is about 1 MiB, large enough to still be in flight while the port is held.
        final ArrayList<String> big = new ArrayList<String>(Arrays.asList(file(new String(new char[1 << 20]))));
        final int second = host.call(() -> host.service.print(handle, new PrintSettings(big, 1, 0, 1, 1, 0, 1), host.callback));
        System.out.println("print(" + handle + ", " + big + ") = " + second);
        // Waits for the response string the host records for this job; for job id 7 it would be
        // "7,2,1".
        host.waitFor(() -> host.responses.contains(second + ",2,1"));
        System.out.println("getPrinterStatus(" + handle + ") = " + host.call(() -> host.service.getPrinterStatus(handle)));
        System.out.println("cancel(" + handle + ", " + second + ") = " + host.call(() -> host.service.cancel(handle, second)));
        host.finished(second);
        // The hold is released only after finished(second), so the port does not stay paused once
        // the test ends.
        RawPrintPort.hold(PRINTER, false);
    }

    /**
     * The content only begins like a PDF and is not a full document; the file is removed when the
     * JVM exits, and its path is what PrintSettings receives.
     */
    private static String file(String content) throws Exception {
        File file = File.createTempFile("page", ".pdf");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getPath();
    }
}
