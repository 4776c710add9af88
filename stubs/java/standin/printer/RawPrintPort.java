// Stand-in printer: its raw print port (9100) on a loopback address; keeps the bytes each connection brings.
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RawPrintPort {
    private static final Map<String, RawPrintPort> PORTS = new HashMap<>();

    private final List<byte[]> mReceived = new ArrayList<>();
    private boolean mHeld;

    /** Listens on address:9100 unless it already does. */
    public static synchronized void start(String address) {
        if (PORTS.containsKey(address)) {
            return;
        }
        RawPrintPort port = new RawPrintPort();
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.setReceiveBufferSize(16 * 1024); // a printer's small input buffer
            server.bind(new InetSocketAddress(address, 9100));
            Thread accept = new Thread(() -> port.accept(server), "raw-print-port-" + address);
            accept.setDaemon(true);
            accept.start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + address + ":9100", e);
        }
        PORTS.put(address, port);
    }

    /** The data of each finished connection that brought any, in the order they ended. */
    public static List<byte[]> received(String address) {
        RawPrintPort port = port(address);
        synchronized (port) {
            return new ArrayList<>(port.mReceived);
        }
    }

    /** A held printer (paused, out of paper) takes no data until released. */
    public static void hold(String address, boolean held) {
        RawPrintPort port = port(address);
        synchronized (port) {
            port.mHeld = held;
            port.notifyAll();
        }
    }

    private static synchronized RawPrintPort port(String address) {
        return PORTS.get(address);
    }

    private void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> read(socket));
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] buffer = new byte[8192];
            while (true) {
                synchronized (this) {
                    while (mHeld) {
                        wait();
                    }
                }
                int n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                data.write(buffer, 0, n);
            }
        } catch (IOException | InterruptedException e) {
            // the sender gave up: keep what came
        }
        if (data.size() > 0) {
            synchronized (this) {
                mReceived.add(data.toByteArray());
            }
        }
    }
}
