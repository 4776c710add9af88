// Stand-in for the native wprint print library (native code that can't be had here), behind IwprintJNI.
// A printer is one that answers on its raw print port; a job sends each file's bytes there, one page a file.
// The printer's state (supplies, paper, cover, jam) and capabilities come from its SNMP agent.
package standin.wprint;

import android.os.Handler;

import com.hp.mobileprint.jni.IwprintJNI;
import com.hp.mobileprint.jni.WPrintPaperSizeMappings;
import com.hp.mobileprint.jni.wPrintJobParams;
import com.hp.mobileprint.jni.wPrintPrinterCapabilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.RetrievalEvent;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

public class WprintLibrary implements IwprintJNI {
    private static final int CONNECT_TIMEOUT = 3000;
    /** The media a raw print port printer is taken to have (it can't tell). */
    private static final String[] MEDIA_TYPES = {"auto", "photographic-glossy"};
    private static final String[] MIME_TYPES = {"application/pdf", "image/jpeg", "image/png"};

    private final AtomicInteger mJobIds = new AtomicInteger();
    private final Map<Integer, Job> mJobs = new ConcurrentHashMap<>();

    @Override
    public int callNativeGetCapabilities(String address, int port, wPrintPrinterCapabilities caps) {
        if (!answers(address, port)) {
            return -1;
        }
        caps.isSupported = true;
        List<List<Variable>> mib = walk(address, COLORANT_VALUE, MEDIA_PATH_TYPE, INPUT_MEDIA_NAME);
        for (Variable colorant : mib.get(0)) {
            caps.color |= !colorant.toString().equals("black");
        }
        for (Variable path : mib.get(1)) {
            caps.duplex |= path.toInt() == 3 || path.toInt() == 4; // long or short edge binding duplex
        }
        caps.mediaSizes = mib.get(2).stream()
                .mapToInt(name -> WPrintPaperSizeMappings.getPaperSizeValue(name.toString())).filter(size -> size != -1).toArray();
        caps.mediaTypes = MEDIA_TYPES.clone();
        caps.mimeTypes = MIME_TYPES.clone();
        return 0;
    }

    @Override
    public int callNativeGetFinalJobParameters(String address, int port, String pdfPath, String mimeType,
            wPrintJobParams params, wPrintPrinterCapabilities caps) {
        if (pdfPath != null && !startsWith(pdfPath, "%PDF")) {
            return -5001;
        }
        if (!caps.duplex) {
            params.sides = "one-sided";
        }
        if (!caps.color) {
            params.color_mode = "monochrome";
        }
        return 0;
    }

    @Override
    public int callNativeGetPrinterState(String address, int port) {
        for (Job job : mJobs.values()) {
            if (job.mAddress.equals(address)) {
                return PRINTER_STATE_PRINTING;
            }
        }
        return answers(address, port) ? PRINTER_STATE_IDLE : -1;
    }

    @Override
    public String[] callNativeGetPrinterBlockedReasons(String address, int port) {
        return blockedReasons(address);
    }

    @Override
    public int callNativeStartJob(String address, int port, wPrintJobParams params, String[] fileList,
            Handler jobHandler) {
        if (address == null || fileList == null || fileList.length == 0) {
            return -1;
        }
        Job job = new Job(mJobIds.incrementAndGet(), address, port, fileList, jobHandler);
        mJobs.put(job.mId, job);
        new Thread(job, "wprint-job-" + job.mId).start();
        return job.mId;
    }

    @Override
    public int callNativeCancelJob(int jobId) {
        Job job = mJobs.get(jobId);
        if (job == null) {
            return -1;
        }
        job.mCancelled = true;
        try {
            job.mSocket.close(); // ends a send the printer is not taking
        } catch (IOException e) {
        }
        return 0;
    }

    /** Host Resources MIB hrPrinterDetectedErrorState (BITS, first byte) and the blocked-info reason of each bit. */
    private static final OID ERROR_STATE = new OID("1.3.6.1.2.1.25.3.5.1.2");
    private static final int[] ERROR_BITS = {0x40, 0x20, 0x10, 0x08, 0x04, 0x01};
    private static final String[] ERROR_REASONS = {"input-media-supply-empty", "marker-%s-almost-empty", "marker-%s-empty",
            "cover-open", "jam", "service-request"};
    /** Printer MIB prtMarkerSuppliesType (5 ink, 6 inkCartridge), prtMarkerColorantValue, prtMediaPathType, prtInputMediaName. */
    private static final OID SUPPLY_TYPE = new OID("1.3.6.1.2.1.43.11.1.1.5");
    private static final OID COLORANT_VALUE = new OID("1.3.6.1.2.1.43.12.1.1.4");
    private static final OID MEDIA_PATH_TYPE = new OID("1.3.6.1.2.1.43.13.4.1.9");
    private static final OID INPUT_MEDIA_NAME = new OID("1.3.6.1.2.1.43.8.2.1.12");

    /** The printer's state as blocked-info reasons, from its SNMP agent; none when it does not answer. */
    private static String[] blockedReasons(String address) {
        ArrayList<String> reasons = new ArrayList<>();
        List<List<Variable>> mib = walk(address, ERROR_STATE, SUPPLY_TYPE);
        Variable state = mib.get(0).isEmpty() ? new OctetString() : mib.get(0).get(0);
        byte[] bits = (state instanceof OctetString) ? ((OctetString) state).getValue() : new byte[0];
        int type = mib.get(1).isEmpty() ? 0 : mib.get(1).get(0).toInt();
        String marker = (type == 5 || type == 6) ? "ink" : "toner";
        for (int i = 0; i < ERROR_BITS.length; i++) {
            if (bits.length > 0 && (bits[0] & ERROR_BITS[i]) != 0) {
                reasons.add(String.format(ERROR_REASONS[i], marker));
            }
        }
        return reasons.toArray(new String[0]);
    }

    /** The values under each of the table columns at the printer's SNMP agent, in order; none when it does not answer. */
    private static List<List<Variable>> walk(String address, OID... columns) {
        List<List<Variable>> values = new ArrayList<>();
        for (OID column : columns) {
            values.add(new ArrayList<>());
        }
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<>(
                    new UdpAddress(java.net.InetAddress.getByName(address), 161), new OctetString("public"));
            target.setVersion(SnmpConstants.version1);
            target.setTimeout(1000);
            target.setRetries(0);
            TreeUtils tree = new TreeUtils(snmp, new DefaultPDUFactory());
            for (int i = 0; i < columns.length; i++) {
                for (TreeEvent event : tree.getSubtree(target, columns[i])) {
                    if (event.getStatus() == RetrievalEvent.STATUS_TIMEOUT) {
                        return values; // no agent: no use asking again
                    }
                    for (VariableBinding binding : (event.getVariableBindings() != null) ? event.getVariableBindings()
                            : new VariableBinding[0]) {
                        values.get(i).add(binding.getVariable());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
        }
        return values;
    }

    private static boolean answers(String address, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean startsWith(String path, String magic) {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            byte[] head = new byte[magic.length()];
            return in.read(head) == head.length && new String(head, "US-ASCII").equals(magic);
        } catch (IOException e) {
            return false;
        }
    }

    private class Job implements Runnable {
        final int mId;
        final String mAddress;
        final int mPort;
        final String[] mFiles;
        final Handler mHandler;
        final Socket mSocket = new Socket();
        volatile boolean mCancelled;

        Job(int id, String address, int port, String[] files, Handler handler) {
            mId = id;
            mAddress = address;
            mPort = port;
            mFiles = files;
            mHandler = handler;
        }

        @Override
        public void run() {
            int result = JOB_DONE_OK;
            try (Socket socket = mSocket) {
                // a small send buffer: a page counts as sent once the printer has nearly all of it
                socket.setSendBufferSize(16 * 1024);
                socket.connect(new InetSocketAddress(mAddress, mPort), CONNECT_TIMEOUT);
                OutputStream out = socket.getOutputStream();
                mHandler.obtainMessage(JOB_EVENT_STATUS, mId, 0, blockedReasons(mAddress)).sendToTarget();
                for (int page = 1; page <= mFiles.length && !mCancelled; page++) {
                    mHandler.obtainMessage(JOB_EVENT_PAGE_START, mId, page).sendToTarget();
                    byte[] data;
                    try {
                        data = Files.readAllBytes(Paths.get(mFiles[page - 1]));
                    } catch (IOException e) {
                        result = JOB_DONE_CORRUPT;
                        break;
                    }
                    // Each file's bytes go to the printer unchanged, one file per page, unlike the
                    // native wprint library, which renders the job into a printer data stream such
                    // as PCLm or PWG raster before sending it.
                    out.write(data);
                    out.flush();
                    mHandler.obtainMessage(JOB_EVENT_PAGE_DONE, mId, page).sendToTarget();
                }
            } catch (IOException | IllegalArgumentException e) {
                result = JOB_DONE_ERROR;
            }
            if (mCancelled) {
                result = JOB_DONE_CANCELLED;
            }
            mJobs.remove(mId);
            mHandler.obtainMessage(JOB_EVENT_DONE, mId, result).sendToTarget();
        }
    }
}
