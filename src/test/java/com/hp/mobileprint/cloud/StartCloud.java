/*
 * Runs the cloud print flow from start to end in one test and prints each reply instead of
 * asserting on it. It asks for capabilities for four addresses, monitors one printer through one
 * status change, then asks for final parameters for a PDF, a text file with and without a token,
 * and an unknown type. Binding, sending and waiting all reuse CloudPrintTest's static helpers.
 */
package com.hp.mobileprint.cloud;

import android.content.Intent;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudPrintServer;
import standin.printer.RawPrintPort;

/**
 * The start of the cloud print part: a client bound to WPrintService asks for e-mail-addressed
 * printers' capabilities, monitors one's status and asks for final job parameters, against the
 * stand-in cloud service and printer; each reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCloud {
    /**
     * print() strips this prefix from each reply's action.
     */
    private static final String ACTION = CloudPrintTest.ACTION;

    @Test
    public void start() throws Exception {
        CloudPrintServer.start();
        RawPrintPort.start(CloudPrintTest.PRINTER);
        Messenger service = CloudPrintTest.bind();
        System.out.println("cloud print service at " + CloudPrintServer.baseUrl());

        // The last two addresses are expected to give error replies, which are printed like any
        // other.
        for (String address : new String[] {"office@eprint.test", "photo@eprint.test", "nobody@eprint.test", "private@eprint.test"}) {
            print("GET_PRINT_OPTIONS " + address, ask(service, CloudPrintTest.options(address)));
        }

        List<Intent> pushed = new ArrayList<Intent>();
        Messenger monitor = CloudPrintTest.client(pushed);
        Intent start = new Intent(ACTION + "ACTION_START_MONITORING_PRINTER_STATUS").putExtra("printer-address", "office@eprint.test");
        CloudPrintTest.send(service, monitor, start);
        // waitFor's result is ignored, so a timeout only means fewer statuses get printed.
        CloudPrintTest.waitFor(() -> pushed.size() == 1, 10000);
        CloudPrintServer.setStatus("office@eprint.test", "blocked", "cover-open");
        CloudPrintTest.waitFor(() -> pushed.size() == 2, 10000);
        // A copy of the start intent keeps its printer-address extra and changes only the action.
        CloudPrintTest.send(service, monitor, new Intent(start).setAction(ACTION + "ACTION_STOP_MONITORING_PRINTER_STATUS"));
        CloudPrintServer.setStatus("office@eprint.test", "idle");
        // Waits the full 5 seconds if no third status comes. The count printed below shows whether
        // one arrived.
        CloudPrintTest.waitFor(() -> pushed.size() > 2, 5000);
        for (Intent status : pushed) {
            print("pushed status", status);
        }
        System.out.println("(monitoring stopped: " + pushed.size() + " statuses pushed)");

        File dir = Files.createTempDirectory("cloud").toFile();
        // Each row holds a file name, its content, and a token or null. The two notes.txt rows
        // write the same file, and Files.write overwrites it.
        String[][] documents = {{"doc.pdf", "%PDF-1.4\n%%EOF\n", null}, {"notes.txt", "Hello from the cloud\n", "token-1"},
                {"notes.txt", "Hello from the cloud\n", null}, {"data.xyz", "?", "token-1"}};
        for (String[] doc : documents) {
            File file = new File(dir, doc[0]);
            Files.write(file.toPath(), doc[1].getBytes("UTF-8"));
            Intent request = new Intent(ACTION + "ACTION_GET_FINAL_PARAMS").putExtra("printer-address", CloudPrintTest.PRINTER)
                    .putExtra("file-list", new String[] {file.getPath()}).putExtra("cloud-auth-token", doc[2]);
            print("GET_FINAL_PARAMS " + doc[0] + (doc[2] != null ? " with auth token" : ""), ask(service, request));
        }
        // Lists every file in the app's cache directory and prints the first line of each, which
        // for a PDF is its header.
        for (File pdf : org.robolectric.RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
            System.out.println("rendered by the cloud: " + pdf.getName() + ", " + pdf.length() + " bytes, "
                    + new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").split("\n")[0]);
        }
    }

    /**
     * The same as CloudPrintTest.ask, but against the Messenger passed in.
     */
    private static Intent ask(Messenger service, Intent request) throws Exception {
        List<Intent> replies = new ArrayList<Intent>();
        CloudPrintTest.send(service, CloudPrintTest.client(replies), request);
        CloudPrintTest.waitFor(() -> !replies.isEmpty(), 10000);
        return replies.get(0);
    }

    private static void print(String what, Intent reply) {
        StringBuilder extras = new StringBuilder();
        // A TreeSet sorts the extra keys, so the printed order is stable from run to run.
        for (String key : new java.util.TreeSet<String>(reply.getExtras().keySet())) {
            Object value = reply.getExtras().get(key);
            extras.append("\n    ").append(key).append(" = ")
                    .append(value instanceof String[] ? java.util.Arrays.toString((String[]) value) : value);
        }
        System.out.println(what + " -> " + reply.getAction().substring(ACTION.length()) + extras);
    }
}
