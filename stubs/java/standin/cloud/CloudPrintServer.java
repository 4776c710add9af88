// Stand-in for the cloud print service (stubs/, not the app): printer lookup by e-mail address,
// printer and capability documents, printer status and rendering of documents to PDF, over HTTP on
// the loopback address and port of the setting cloud.print.url (the app's CloudConstants reads it too).
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CloudPrintServer {

    /** A registered printer: e-mail address, id, model, whether it takes jobs from this user, and its state. */
    static final class Printer {
        final String email, id, model, makeAndModel;
        final boolean allowed, duplex, color, borderless;
        final String[] sizes;
        volatile String state = "idle";
        volatile String[] reasons = {};

        Printer(String email, String id, String model, String makeAndModel, boolean allowed,
                boolean duplex, boolean color, boolean borderless, String... sizes) {
            this.email = email; this.id = id; this.model = model; this.makeAndModel = makeAndModel;
            this.allowed = allowed; this.duplex = duplex; this.color = color; this.borderless = borderless;
            this.sizes = sizes;
        }
    }

    static final Map<String, Printer> PRINTERS = new HashMap<>();

    static {
        add(new Printer("office@eprint.test", "1001", "SC100", "Stand-in Cloud Laser 100", true, true, true, false,
                "IsoA4_210x297mm", "NaLegal_8.5x14in", "NaLetter_8.5x11in"));
        add(new Printer("photo@eprint.test", "1002", "SC200", "Stand-in Cloud Photo 200", true, false, true, true,
                "NaIndex-4x6_4x6in", "Na5x7_5x7in"));
        add(new Printer("private@eprint.test", "1003", "SC400", "Stand-in Cloud Laser 400", false, false, false, false,
                "NaLetter_8.5x11in"));
    }

    private static void add(Printer p) {
        PRINTERS.put(p.email, p);
    }

    private static HttpServer sServer;

    /** The setting: base URL of the service, http://address:port; a loopback address. */
    public static String baseUrl() {
        return System.getProperty("cloud.print.url",
                "http://" + System.getProperty("standin.printer", "127.0.0.2") + ":8631");
    }

    /** Starts the service at baseUrl(); later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        URI uri = URI.create(baseUrl());
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/printers/", CloudPrintServer::printers);
        server.createContext("/render", CloudPrintServer::render);
        server.start();
        sServer = server;
    }

    /** Sets the state and reasons that a printer's status document reports. */
    public static void setStatus(String email, String state, String... reasons) {
        Printer p = PRINTERS.get(email);
        p.reasons = reasons;
        p.state = state;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("cloud print stand-in at " + baseUrl());
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + text + "</" + name + ">";
    }

    /** /printers/?emailid=, /printers/status?emailid=, /printers/{id}, /printers/{id}/supportedprocessingelements[/bins] */
    private static void printers(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring("/printers/".length()).split("/");
        Printer p = null;
        if (path[0].isEmpty() || path[0].equals("status")) {
            p = PRINTERS.get(query(ex).get("emailid"));
        } else {
            for (Printer each : PRINTERS.values()) {
                if (each.id.equals(path[0])) {
                    p = each;
                }
            }
        }
        if (p == null) {
            reply(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else if (!p.allowed) {
            reply(ex, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
        } else if (path[0].isEmpty()) {
            xml(ex, el("PrinterReferences", el("PrinterReference", el("PrinterModelNumber", p.model)
                    + "<Link rel=\"printer\" href=\"/printers/" + p.id + "\"/>")));
        } else if (path[0].equals("status")) {
            StringBuilder reasons = new StringBuilder();
            for (String r : p.reasons) {
                reasons.append(el("Reason", r));
            }
            xml(ex, el("PrinterStatus", el("State", p.state) + el("Reasons", reasons.toString())));
        } else if (path.length == 1) {
            xml(ex, el("Printer", el("EmailAddress", p.email) + el("PrinterId", p.id)));
        } else if (path.length == 2) {
            xml(ex, el("Printer", el("PrinterMakeAndModel", p.makeAndModel) + el("PrinterSupportedProcessingElements",
                    "<Link href=\"/printers/" + p.id + "/supportedprocessingelements/bins\"/>")));
        } else {
            StringBuilder names = new StringBuilder();
            for (String s : p.sizes) {
                names.append(el("Name", s));
            }
            xml(ex, el("ProcessingElements",
                    el("InputBins", el("InputBin", el("Plex", p.duplex ? "Duplex" : "Simplex")
                            + "<MediaSizeNamesSupported Default=\"" + p.sizes[0] + "\">" + names + "</MediaSizeNamesSupported>"
                            + "<MediaTypesSupported Default=\"Plain\">" + el("Type", "Plain")
                            + (p.color ? el("Type", "Photo") : "") + "</MediaTypesSupported>"))
                    + el("Margins", el("Margin", "Standard") + (p.borderless ? el("Margin", "Borderless") : ""))
                    + el("PrintQualities", el("PQ", "Draft") + el("PQ", "Normal") + el("PQ", "Best"))
                    + el("Colors", (p.color ? el("Color", "Color") : "") + el("Color", "Monochrome"))));
        }
    }

    /** POST /render?media-size-name=: the uploaded document (its Content-Type) comes back as a PDF. */
    private static void render(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        byte[] doc = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            reply(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod()) || doc.length == 0) {
            reply(ex, 400, "text/plain", "Bad Request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> lines = new ArrayList<>();
        if (type.startsWith("text/")) {
            for (String line : new String(doc, StandardCharsets.UTF_8).split("\r?\n")) {
                lines.add(line);
            }
        } else {
            lines.add(type + " document, " + doc.length + " bytes");
        }
        boolean a4 = "iso_a4_210x297mm".equals(query(ex).get("media-size-name"));
        reply(ex, 200, "application/pdf", pdf(lines, a4 ? 595 : 612, a4 ? 842 : 792));
    }

    /** A plain PDF: the lines in Courier, 60 a page. */
    static byte[] pdf(List<String> lines, int width, int height) {
        int pages = Math.max(1, (lines.size() + 59) / 60);
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder text = new StringBuilder("BT /F1 10 Tf 12 TL 36 " + (height - 48) + " Td\n");
            for (String line : lines.subList(i * 60, Math.min(lines.size(), i * 60 + 60))) {
                text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            }
            text.append("ET");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objs.add("<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
                    + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objs.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objs.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
