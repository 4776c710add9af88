// Replacement (stubs/, not the app) for the supply-data post server, which can't be had: takes a POSTed
// ShopForSuppliesRequest and answers, with a Content-Length, the URL of a page for that printer and its supplies.
package standin.supplies;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public final class SupplyPostServer {
    public static final int PORT = 8780;
    private static final String DD = "http://www.hp.com/schemas/imaging/con/dictionaries/1.0/";

    /** The URL to set as the app's post URL setting (settings_key__url_xml_post). */
    public static String url(String address) {
        return "http://" + address + ":" + PORT + "/suresupply";
    }

    /**
     * Listens on address:8780 unless this JVM already does. The requests it takes are kept in the
     * system properties, which every class loader of the JVM shares.
     */
    public static synchronized void start(String address) throws IOException {
        if (System.getProperties().putIfAbsent(key(address), Collections.synchronizedList(new ArrayList<String>())) != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
        server.createContext("/", exchange -> handle(address, exchange));
        server.start();
    }

    /** The bodies of the requests posted so far. */
    @SuppressWarnings("unchecked")
    public static List<String> received(String address) {
        List<String> received = (List<String>) System.getProperties().get(key(address));
        return received == null ? Collections.<String>emptyList() : new ArrayList<>(received);
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : System.getProperty("standin.printer", "127.0.0.2");
        start(address);
        System.out.println("Supply-data post server: set the app's post URL to " + url(address));
    }

    private static String key(String address) {
        return "standin.supplies." + address;
    }

    @SuppressWarnings("unchecked")
    private static void handle(String address, HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String page = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            ((List<String>) System.getProperties().get(key(address))).add(new String(body, StandardCharsets.UTF_8));
            page = page(address, body);
        }
        byte[] reply = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(page == null ? 400 : 200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The page for the request's printer (product and serial number) and supplies (product numbers); null if it names none. */
    private static String page(String address, byte[] request) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
            Element device = (Element) doc.getElementsByTagNameNS("*", "DeviceIdentification").item(0);
            NodeList supplies = doc.getElementsByTagNameNS("*", "Supply");
            if (device == null || supplies.getLength() == 0) {
                return null;
            }
            StringBuilder numbers = new StringBuilder();
            for (int i = 0; i < supplies.getLength(); i++) {
                numbers.append(i == 0 ? "" : ",").append(text((Element) supplies.item(i), "ProductNumber"));
            }
            return "http://" + address + ":" + PORT + "/shop?printer=" + encode(text(device, "ProductNumber"))
                    + "&serial=" + encode(text(device, "SerialNumber")) + "&supplies=" + encode(numbers.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(DD, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
