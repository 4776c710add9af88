package com.hp.android.printservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.hp.mobileprint.common.messaging.ServiceMessenger;
import com.hp.mobileprint.printservice.WPrintService;
import com.sec.android.app.mobileprint.service.Capabilities;
import com.sec.android.app.mobileprint.service.ICapabilitiesCallback;
import com.sec.android.app.mobileprint.service.PrintSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.printer.RawPrintPort;
import standin.printer.SnmpAgent;

@RunWith(RobolectricTestRunner.class)
public class ServiceSecPrintTest {
    static final String PRINTER = System.getProperty("standin.printer", "127.0.0.2");
    /** a loopback address where nothing answers */
    static final String NO_PRINTER = "127.0.0.66";
    /** the printer's SNMP hrPrinterDetectedErrorState.1, Printer MIB prtMarkerColorantValue.1 and prtMediaPathType.1.1 */
    static final String ERROR_STATE = "1.3.6.1.2.1.25.3.5.1.2.1";
    /**
     * The trailing dot lets a colorant index be appended, so index 2 gives ...4.1.2.
     */
    static final String COLORANT = "1.3.6.1.2.1.43.12.1.1.4.1.";
    static final String MEDIA_PATH_TYPE = "1.3.6.1.2.1.43.13.4.1.9.1.1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Assigned by each test before any helper runs; capabilities() reads host.service and
     * host.call, so calling it first would throw a NullPointerException.
     */
    private ExampleHost host;

    @Before
    public void setUp() throws Exception {
        RawPrintPort.start(PRINTER);
        SnmpAgent.start(PRINTER);
    }

    @Test
    public void printerInstanceGivesCapabilitiesPaperListsAndStatus() throws Exception {
        // A null binder leaves the requests to the service itself rather than to a recording
        // handler.
        host = ExampleHost.bind(null);
        int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Model"));
        assertEquals(1, handle);
        // The string form of the callback's Capabilities is compared, so one assertion pins every
        // field at once.
        assertEquals("Capabilities{color=1, duplex=3, paperSizes=[0, 1, 2], paperTypes=[0, 1],"
                + " languages=[PCL], pdf=true}", String.valueOf(capabilities(handle)));
        assertEquals("[A4 2490x3510, Letter 2550x3300, 4x6 in 1200x1800, 10x15 cm 1200x1800, L 1050x1500,"
                + " 3.5x5 in 1050x1500, 5x7 in 1500x2100]", host.service.getReferencePaperSizeList().toString());
        assertEquals("[Automatic, Photo]", host.service.getReferencePaperTypeList().toString());
        // A second createPrinterInstance call on the same host is refused with 0 instead of a
        // second handle.
        assertEquals(0, (int) host.call(() -> host.service.createPrinterInstance(2, PRINTER, "Model")));
    }

    @Test
    public void statusIsIdleLowOrBlockedAsThePrinterReports() throws Exception {
        host = ExampleHost.bind(null);
        int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Model"));
        assertEquals(3, (int) host.call(() -> host.service.getPrinterStatus(handle))); // low on ink
        try {
            // Sets and reads status inside try so that the finally block restores the state even
            // when an assertion fails midway.
            SnmpAgent.set(PRINTER, ERROR_STATE, "0x08"); // doorOpen
            assertEquals(4, (int) host.call(() -> host.service.getPrinterStatus(handle)));
            SnmpAgent.set(PRINTER, ERROR_STATE, "0x00");
            assertEquals(1, (int) host.call(() -> host.service.getPrinterStatus(handle)));
        } finally {
            // Puts 0x20 back regardless of outcome, so later tests do not inherit the door-open or
            // cleared state.
            SnmpAgent.set(PRINTER, ERROR_STATE, "0x20");
        }
    }

    @Test
    public void monoPrinterWithoutDuplexHasNeitherInItsCapabilities() throws Exception {
        // Colorant indexes 2 to 4 are cleared; index 1 is never touched, so one colorant always
        // remains.
        String[] colorants = {"cyan", "magenta", "yellow"};
        try {
            for (int i = 0; i < colorants.length; i++) {
                // With i = 0 the OID becomes COLORANT + 2; a null value clears that entry rather
                // than setting it.
                SnmpAgent.set(PRINTER, COLORANT + (i + 2), null);
            }
            SnmpAgent.set(PRINTER, MEDIA_PATH_TYPE, "5"); // simplex
            host = ExampleHost.bind(null);
            int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Model"));
            assertEquals("Capabilities{color=0, duplex=0, paperSizes=[0, 1, 2], paperTypes=[0, 1],"
                    + " languages=[PCL], pdf=true}", String.valueOf(capabilities(handle)));
        } finally {
            for (int i = 0; i < colorants.length; i++) {
                SnmpAgent.set(PRINTER, COLORANT + (i + 2), colorants[i]);
            }
            // Both media path type and colorants are restored in finally so later tests see the
            // duplex color printer again.
            SnmpAgent.set(PRINTER, MEDIA_PATH_TYPE, "3");
        }
    }

    @Test
    public void printSendsEachFileAsAPageAndCountsTheJob() throws Exception {
        host = ExampleHost.bind(null);
        int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Model"));
        // Counting data already held at the port before printing means data left by earlier tests
        // isn't mistaken for this job's.
        int received = RawPrintPort.received(PRINTER).size();
        int job = host.call(() -> host.service.print(handle, settings(0, file("page one"), file("page two")), host.callback));

        // The sequence repeats the 2,n / 3,100 / 4,n triple once per file, with n = 1 and then 2
        // for the two pages.
        assertEquals(Arrays.asList("0,0", "1,2", "2,1", "3,100", "4,1", "2,2", "3,100", "4,2", "5,2"), host.finished(job));
        // The port may receive the data after the callback reports completion, so the test waits
        // for the count to grow past the baseline.
        host.waitFor(() -> RawPrintPort.received(PRINTER).size() > received);
        List<byte[]> data = RawPrintPort.received(PRINTER);
        // Both files arrive as one block in the last entry, concatenated in the order they were
        // listed.
        assertEquals("page onepage two", new String(data.get(data.size() - 1), "UTF-8"));
        // The successful job count becomes 1, showing that the job count is stored in the default
        // shared preferences.
        assertEquals(1, jobCount());
    }

    @Test
    public void cancelledJobStopsAndIsReportedCancelled() throws Exception {
        host = ExampleHost.bind(null);
        int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Model"));
        // Holding the raw port keeps the job running, so the status and cancel calls arrive while
        // it is still in progress.
        RawPrintPort.hold(PRINTER, true);
        SnmpAgent.set(PRINTER, ERROR_STATE, "0x00"); // no reasons: a printing printer gives 2
        try {
            // 1 << 20 NUL characters encode as 1,048,576 bytes in UTF-8, large enough that the job
            // is still sending when cancel comes.
            int job = host.call(() -> host.service.print(handle, settings(0, file(new String(new char[1 << 20]))), host.callback));
            // Waits for the job's 2,1 response before asking for status and cancelling, so both
            // calls meet a job that has started.
            host.waitFor(() -> host.responses.contains(job + ",2,1"));
            assertEquals(2, (int) host.call(() -> host.service.getPrinterStatus(handle)));
            assertEquals(1, (int) host.call(() -> host.service.cancel(handle, job)));
            // The job ends with 6,0 straight after 2,1, with no per-page completion steps as in
            // the full print.
            assertEquals(Arrays.asList("0,0", "1,1", "2,1", "6,0"), host.finished(job));
        } finally {
            RawPrintPort.hold(PRINTER, false);
            SnmpAgent.set(PRINTER, ERROR_STATE, "0x20");
        }
    }

    @Test
    public void unknownHandleOrEmptyContentIsRefused() throws Exception {
        host = ExampleHost.bind(null);
        final int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Model"));
        // Handle 99 was never created, so print returns 0 and no job starts.
        assertEquals(0, (int) host.call(() -> host.service.print(99, settings(0, file("x")), host.callback)));
        // A settings object with no file paths is refused with 0 even for a valid handle.
        assertEquals(0, (int) host.call(() -> host.service.print(handle, settings(0), host.callback)));
        // For an unknown handle the callback never fills in an answer, so the helper returns null.
        assertNull(capabilities(99));
        assertEquals(0, (int) host.call(() -> host.service.getPrinterStatus(99)));
        // Cancelling a job id that was never returned yields 0.
        assertEquals(0, (int) host.call(() -> host.service.cancel(handle, 99)));
    }

    @Test
    public void printerThatDoesNotAnswerHasNoCapabilitiesAndFailsItsJob() throws Exception {
        host = ExampleHost.bind(null);
        // The instance is still created for an address where nothing answers; the failure shows
        // only in capabilities, status and the job.
        final int handle = host.call(() -> host.service.createPrinterInstance(1, NO_PRINTER, "Model"));
        assertNull(capabilities(handle));
        assertEquals(0, (int) host.call(() -> host.service.getPrinterStatus(handle)));
        int job = host.call(() -> host.service.print(handle, settings(0, file("x")), host.callback));
        // The job fails at once with 7,4 and none of the page steps seen in a successful print.
        assertEquals(Arrays.asList("0,0", "7,4"), host.finished(job));
        // jobCount is 0 rather than -1, so the key exists but the failed job did not raise it.
        assertEquals(0, jobCount());
    }

    @Test
    public void errorRepliesEndTheStatusAndCancelCalls() throws Exception {
        // the printing service answers the status request with an error, and rejects the print
        // request once its cancel has come
        final ServiceMessenger[] printReplyTo = new ServiceMessenger[1];
        // Answers requests on the main looper; status is answered with an error, and the print's
        // reply address is kept for later.
        host = ExampleHost.bind(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String action = ((Intent) msg.obj).getAction();
                if (action.endsWith(".ACTION_GET_PRINTER_STATUS")) {
                    // The error names the status action it answers, so the service can match it to
                    // the pending status call.
                    WPrintService.send(new ServiceMessenger(msg.replyTo), error(action));
                } else if (action.endsWith(".ACTION_PRINT")) {
                    // No reply is sent here, which keeps the print pending until the cancel
                    // arrives.
                    printReplyTo[0] = new ServiceMessenger(msg.replyTo);
                } else if (action.endsWith(".ACTION_CANCEL_PRINT_JOB")) {
                    // Relies on the print request arriving before the cancel; otherwise
                    // printReplyTo[0] would still be null.
                    WPrintService.send(printReplyTo[0], error("org.androidprinting.intent.ACTION_PRINT"));
                }
            }
        }).getBinder());
        final int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Model"));
        assertEquals(0, (int) host.call(() -> host.service.getPrinterStatus(handle)));
        int job = host.call(() -> host.service.print(handle, settings(0, file("x")), host.callback));
        // Cancel returns 0 because the print request was answered with an error rather than being
        // cancelled.
        assertEquals(0, (int) host.call(() -> host.service.cancel(handle, job)));
        // The only response is 7,2, the error reply sent once the cancel request arrived.
        assertEquals(Arrays.asList("7,2"), host.finished(job));
    }

    @Test(timeout = 20000)
    public void serviceEndsWhileAPrinterTaskIsLeft() throws Exception {
        host = ExampleHost.bind(null);
        // A no-op executor drops the capabilities task so it never runs, leaving it outstanding
        // when unbind is called.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the capabilities task stays queued
        host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Model"));
        long start = System.currentTimeMillis();
        // Unbinding must return within 10 seconds despite the outstanding task; the 20-second test
        // timeout catches an unbind that never ends.
        host.unbind();
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void settingsMapToJobExtras() throws Exception {
        final List<Intent> requests = new ArrayList<Intent>();
        host = ExampleHost.bind(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                requests.add((Intent) msg.obj);
            }
        }).getBinder());
        final int handle = host.call(() -> host.service.createPrinterInstance(1, PRINTER, "Model"));
        final String path = file("x");
        // Passes a null callback; the recording handler never replies, so only the request extras
        // are checked.
        host.call(() -> host.service.print(handle, new PrintSettings(list(path), 0, 2, 3, 1, 1, 2), null));
        // Color type 7 with every other field 0 checks the defaults: no color mode at all,
        // one-sided, A4 and auto.
        host.call(() -> host.service.print(handle, new PrintSettings(list(path), 7, 0, 1, 0, 0, 0), null));
        // Four requests are awaited: the two prints and the others from creating the instance.
        host.waitFor(() -> requests.size() == 4);
        // the new instance's capabilities request comes from a background task, so in any order with the prints
        requests.removeIf(request -> !"org.androidprinting.intent.ACTION_PRINT".equals(request.getAction()));

        // After removeIf only print requests remain, in the order print was called, so index 0 is
        // the first call.
        Intent first = requests.get(0);
        assertEquals("1", first.getStringExtra("print-job-handle"));
        assertArrayEquals(new String[] {path}, first.getStringArrayExtra("file-list"));
        assertEquals("monochrome", first.getStringExtra("print-color-mode"));
        assertEquals("two-sided-short-edge", first.getStringExtra("sides"));
        assertEquals(3, first.getIntExtra("copies", 0));
        assertEquals("na_letter_8.5x11in", first.getStringExtra("media-size-name"));
        assertEquals("photographic-glossy", first.getStringExtra("media-type"));
        assertEquals("landscape", first.getStringExtra("orientation-requested"));

        Intent second = requests.get(1);
        // Unlike color type 0, which maps to monochrome, 7 leaves the extra out entirely.
        assertTrue(!second.hasExtra("print-color-mode"));
        assertEquals("one-sided", second.getStringExtra("sides"));
        assertEquals("iso_a4_210x297mm", second.getStringExtra("media-size-name"));
        assertEquals("auto", second.getStringExtra("media-type"));
        assertEquals("auto", second.getStringExtra("orientation-requested"));
    }

    /**
     * The callback writes into a one-element array because the anonymous class cannot assign a
     * local variable.
     */
    private Capabilities capabilities(final int handle) throws Exception {
        final Capabilities[] answer = new Capabilities[1];
        host.call(() -> {
            host.service.getCapabilities(handle, new ICapabilitiesCallback.Stub() {
                @Override
                public void responseCapabilities(int h, Capabilities caps) {
                    answer[0] = caps;
                }
            });
            return null;
        });
        // Returns whatever the callback stored by the time host.call returned; null when no
        // capabilities were given.
        return answer[0];
    }

    /**
     * The request-action extra tells the service which of its requests the error answers.
     */
    private static Intent error(String request) {
        return new Intent("org.androidprinting.intent.ACTION_RETURN_PRINT_ERROR").putExtra("request-action", request);
    }

    /**
     * Writes the content to a fresh file in the temporary folder, which JUnit deletes after each
     * test.
     */
    private String file(String content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getPath();
    }

    /**
     * A new ArrayList is built because PrintSettings takes an ArrayList rather than a List.
     */
    private static ArrayList<String> list(String... paths) {
        return new ArrayList<String>(Arrays.asList(paths));
    }

    /**
     * Fixed values 0, 1, 0, 0, 1 follow colorType, so only the color type and the file list vary
     * between jobs.
     */
    private static PrintSettings settings(int colorType, String... paths) {
        return new PrintSettings(list(paths), colorType, 0, 1, 0, 0, 1);
    }

    /**
     * The -1 default distinguishes a missing key from a stored count of 0.
     */
    private static int jobCount() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt(RuntimeEnvironment.getApplication().getString(R.string.preference_key__successful_job_count), -1);
    }
}
