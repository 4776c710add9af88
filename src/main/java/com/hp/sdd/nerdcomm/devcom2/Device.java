/*
 * Runs the HTTP side of talking to a printer on behalf of a set of LEDMBase handlers. The
 * constructor creates the enabled handlers and one pooled HTTP client. Every request goes through
 * queue onto a single-thread executor: there discover first maps each resource type the printer
 * lists to a handler that accepts it, and the request is then routed to that handler's
 * processRequest. Handlers call back into the doHttp methods, parseXMLResponse and
 * httpConsumeContent from that same thread, and the last response is tracked per thread so it can
 * be released before the next exchange. setHost resets discovery, and closeDevice stops the queue.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * A printer reached over LEDM (XML over HTTP/HTTPS). Requests are queued and run one after the
 * other on the device's request thread; each is answered through its RequestCallback. Before the
 * first request the printer's discovery tree is read and each handler is given the resources it
 * supports.
 */
public class Device {

    private static final String TAG = "Device";

    /** Where the printer lists its resources (type and URI of each). */
    private static final String DISCOVERY_TREE_URI = "/DevMgmt/DiscoveryTree.xml";

    /**
     * Handler classes a caller can pass to the constructor; each needs a no-argument constructor
     * reachable from this package.
     */
    public static Class[] defaultEnabledLEDMHandlers = {
            ProductConfig.class, ProductStatus.class, ConsumablesConfig.class, ShopForSupplies.class,
            NetApps.class, IoMgmt.class, ProductUsage.class
    };
    public static Class[] defaultDisabledLEDMHandlers = {
            EPrint.class, FirmwareUpdate.class, ConsumableSubscription.class, DiskDrive.class
    };

    public interface RequestCallback {
        void requestResult(Device device, Message msg);
    }

    public interface LongRunningTaskHandler {
        void runTask(Object cookie);
    }

    public interface LongRunningTaskCleanup {
        void cleanupTask(Object cookie);
    }

    /** A task that runs on its own thread, off the request thread, then cleans up. */
    public class LongRunningTask {
        private final String mResourceType;

        LongRunningTask(String resourceType) {
            mResourceType = resourceType;
        }

        public void run(final LongRunningTaskHandler handler, final Object cookie, final LongRunningTaskCleanup cleanup) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.runTask(cookie);
                    } finally {
                        if (cleanup != null) {
                            cleanup.cleanupTask(cookie);
                        }
                    }
                }
            }, "LongRunningTask " + mResourceType).start();
        }
    }

    /** One HTTP exchange: the response, or the exception when there is none; payload is the body. */
    public static class HttpRequestResponsePair {
        public HttpUriRequest request = null;
        public HttpResponse response = null;
        public Exception exception = null;
        public String payload = null;
    }

    /**
     * Shared by every parse of this device, so namespaces learned from one document stay known for
     * later ones.
     */
    public RestXMLNSHandler deviceXMLNSHandler = new RestXMLNSHandler(null);

    private final Context mContext;
    private final ArrayList<LEDMBase> mHandlers = new ArrayList<LEDMBase>();
    private final HashMap<String, LEDMBase> mSupportedResources = new HashMap<String, LEDMBase>();
    /**
     * One worker thread keeps requests strictly in order, and it is the only thread that runs
     * discover and processRequest.
     */
    private final ExecutorService mRequestThread = Executors.newSingleThreadExecutor();
    /**
     * Per thread, so httpConsumeContent releases the response of the thread that made the
     * exchange.
     */
    private final ThreadLocal<HttpRequestResponsePair> mCurrentResponse = new ThreadLocal<HttpRequestResponsePair>();
    private final DefaultHttpClient mHttpClient;
    private volatile String mHost = null;
    /** null until the discovery tree was asked for, then whether it was read. */
    private volatile Boolean mDiscovered = null;
    private int mLogLevel = Log.INFO;
    private boolean mLogToFile = false;
    private DeviceTestHarness mTestHarness = null;

    /**
     * Each enabled class is created through its no-argument constructor and kept only if init
     * returns 0; a class that cannot be created or cast is logged and skipped.
     */
    public Device(Context context, List<Class> enabledHandlers, List<Class> disabledHandlers) {
        mContext = context;
        for (Class handlerClass : enabledHandlers) {
            try {
                LEDMBase handler = (LEDMBase) handlerClass.getDeclaredConstructor().newInstance();
                if (handler.init(this) == 0) {
                    mHandlers.add(handler);
                }
            } catch (Exception e) {
                log(Log.ERROR, TAG, "handler " + handlerClass.getName() + " not created: " + e);
            }
        }
        PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
        // At most four open connections to the same printer at a time.
        connections.setDefaultMaxPerRoute(4);
        try {
            // printers present self-signed certificates for their own address
            connections.getSchemeRegistry().register(new Scheme("https", 443, selfSignedSocketFactory()));
        } catch (Exception e) {
            // Only logged; the client is still built without this registration.
            log(Log.ERROR, TAG, "no SSL context for self-signed certificates: " + e);
        }
        mHttpClient = new DefaultHttpClient(connections);
        // Connecting gives up after 10 s, and waiting for data after 30 s.
        HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), 30000);
    }

    /** TLS sockets that accept a self-signed certificate (a chain of one), as printers present. */
    private static SchemeLayeredSocketFactory selfSignedSocketFactory() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates");
            }
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length != 1) {
                    throw new CertificateException("not self-signed");
                }
            }
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        final SSLSocketFactory factory = context.getSocketFactory();
        return new SchemeLayeredSocketFactory() {
            @Override
            public Socket createSocket(HttpParams params) throws IOException {
                return factory.createSocket();
            }
            @Override
            public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
                Socket connected = (socket != null) ? socket : factory.createSocket();
                if (local != null) {
                    connected.bind(local);
                }
                connected.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
                connected.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
                return connected;
            }
            @Override
            public boolean isSecure(Socket socket) {
                return true;
            }
            @Override
            public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
                return factory.createSocket(socket, target, port, true);
            }
        };
    }

    public void setHost(String host) {
        mHost = host;
        // Resetting to null makes the next request read the new host's discovery tree before it
        // runs.
        mDiscovered = null;
    }

    /** Runs what is queued, then releases the connections; later requests are refused. */
    public void closeDevice() {
        try {
            // Queued rather than run directly, so requests already waiting still get their
            // connections before shutdown.
            mRequestThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mHttpClient.getConnectionManager().shutdown();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
        // After this, queue is refused and its callbacks get code 3 at once.
        mRequestThread.shutdown();
    }

    boolean isOpen() {
        return !mRequestThread.isShutdown();
    }

    public void setDebugOptions(int logLevel, boolean logToFile, boolean debuggable) {
        mLogLevel = logLevel;
        mLogToFile = logToFile;
        // The debuggable flag is set both on the static field and on every handler kept by the
        // constructor.
        LEDMBase.mIsDebuggableS = debuggable;
        for (LEDMBase handler : mHandlers) {
            handler.mIsDebuggable = debuggable;
        }
    }

    public void setTestHarness(DeviceTestHarness testHarness) {
        mTestHarness = testHarness;
        log(Log.DEBUG, TAG, "test harness: " + testHarness);
    }

    public void log(int priority, String tag, String msg) {
        // The level threshold applies only to the system log; when file logging is on, every
        // message is appended, whatever its priority.
        if (priority >= mLogLevel) {
            Log.println(priority, tag, msg);
        }
        if (mLogToFile && mContext != null) {
            try {
                // The file is opened, appended and closed on every call, and any failure is
                // swallowed.
                FileWriter writer = new FileWriter(new File(mContext.getExternalFilesDir(null), "devcom.log"), true);
                writer.write(new Date() + " " + tag + ": " + msg + "\n");
                writer.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Replies with a Boolean: whether the printer's discovery tree could be read. */
    public static void isDeviceSupported(final Device device, final int requestID, final RequestCallback callback) {
        if (LEDMBase.initialRequestCheck(device, requestID, callback)) {
            // A null resource type asks queue only to run discovery and report on it.
            device.queue(null, 0, null, requestID, callback);
        }
    }

    public void queueRequest(String resourceType, int command, Object params, int requestID, RequestCallback callback) {
        queue(resourceType, command, params, requestID, callback);
    }

    /**
     * The reply is the handler's message; a type no handler serves gets code 1 (not supported)
     * with Boolean false, a handler that fails gets code 12 with the exception.
     */
    private void queue(final String resourceType, final int command, final Object params, final int requestID,
                       final RequestCallback callback) {
        // Every request starts with discover, so the first request after construction or setHost
        // pays for reading the discovery tree.
        Runnable request = new Runnable() {
            @Override
            public void run() {
                Message msg;
                try {
                    discover();
                    LEDMBase handler = getHandler(resourceType);
                    if (resourceType == null) {
                        // mDiscovered is never null after discover, so unboxing is fine: a tree
                        // that lists no resources gives code 1 with Boolean.FALSE, otherwise code
                        // 0 with Boolean.TRUE.
                        msg = Message.obtain(null, requestID, mDiscovered ? 0 : 1, 0, mDiscovered);
                    } else if (handler == null) {
                        msg = Message.obtain(null, requestID, 1, 0, Boolean.FALSE);
                    } else {
                        msg = handler.processRequest(command, params, requestID);
                    }
                } catch (RuntimeException | Error e) {
                    log(Log.ERROR, TAG, "request " + resourceType + " " + command + " failed: " + e);
                    msg = Message.obtain(null, requestID, 12, 0, e);
                }
                // A handler may return null, and then no callback is made.
                if (msg != null && callback != null) {
                    callback.requestResult(Device.this, msg);
                }
            }
        };
        try {
            mRequestThread.execute(request);
        } catch (RejectedExecutionException e) {
            if (callback != null) {
                // When the executor is shut down, code 3 is delivered right away on the caller's
                // thread.
                callback.requestResult(this, Message.obtain(null, requestID, 3, 0, null));
            }
        }
    }

    /**
     * Synchronized with addSupportedResource, because the map is rebuilt on the request thread
     * while other threads may look it up or add to it.
     */
    private synchronized LEDMBase getHandler(String resourceType) {
        return mSupportedResources.get(resourceType);
    }

    public synchronized void addSupportedResource(String resourceType, LEDMBase handler) {
        mSupportedResources.put(resourceType, handler);
    }

    /** Reads the discovery tree and gives each handler the resources it supports. */
    private void discover() {
        // Discovery runs only once per host: after a failed read mDiscovered is false rather than
        // null, so it is not tried again until setHost.
        if (mDiscovered != null) {
            return;
        }
        mDiscovered = false;
        synchronized (this) {
            // Resources found for a previous host are dropped before the new tree is read.
            mSupportedResources.clear();
        }
        HttpRequestResponsePair pair = doHttpGet(DISCOVERY_TREE_URI, null, 0);
        // No response, or any status other than 200, leaves the device undiscovered with no
        // handlers registered.
        if (pair.response == null || pair.response.getStatusLine().getStatusCode() != 200) {
            log(Log.WARN, TAG, "no discovery tree at " + mHost);
            httpConsumeContent();
            return;
        }
        final ArrayList<String[]> resources = new ArrayList<String[]>();
        RestXMLTagHandler tree = new RestXMLTagHandler();
        // ResourceType and ResourceURI texts are kept in tag data. When an enclosing SupportedTree
        // or SupportedIfc closes with a type set, the pair is recorded and the data cleared.
        // Example: a SupportedTree holding type ledm:hpLedmConsumableConfigDyn and URI u records
        // {that type, u}.
        RestXMLTagHandler.XMLEndTagHandler end = new RestXMLTagHandler.XMLEndTagHandler() {
            @Override
            public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String uri, String localName, String data) {
                if ("ResourceType".equals(localName) || "ResourceURI".equals(localName)) {
                    handler.setTagData(localName, data);
                } else if (handler.getTagData("ResourceType") != null) {
                    resources.add(new String[] { (String) handler.getTagData("ResourceType"), (String) handler.getTagData("ResourceURI") });
                    handler.cleanupData();
                }
            }
        };
        // Only these four tags are handled; every other element of the tree is ignored.
        for (String tag : new String[] { "ResourceType", "ResourceURI", "SupportedTree", "SupportedIfc" }) {
            tree.setXMLHandler(tag, null, end);
        }
        parseXMLResponse(pair, tree, 0);
        httpConsumeContent();
        ManifestParser parser = new ManifestParser(this);
        // Each resource is offered to every handler that lists its type. If more than one handler
        // accepts the same type, the last one in mHandlers wins, because put replaces the earlier
        // entry.
        for (String[] resource : resources) {
            for (LEDMBase handler : mHandlers) {
                if (Arrays.asList(handler.getSupportedResources()).contains(resource[0])
                        && handler.processResource(resource[0], resource[1], parser, null) == 0) {
                    addSupportedResource(resource[0], handler);
                }
            }
        }
        // True only if the tree listed at least one resource, even when no handler accepted any of
        // them.
        mDiscovered = !resources.isEmpty();
        for (LEDMBase handler : mHandlers) {
            handler.debug();
        }
    }

    public HttpRequestResponsePair doHttpGet(String uri, Object requestParams, int flags, Header... headers) {
        // Always plain HTTP for a relative URI; any extra headers are added to the request.
        return execute(false, "GET", uri, null, null, headers);
    }

    public HttpRequestResponsePair doHttpsGet(String uri, Object requestParams, int flags) {
        // Like doHttpGet, but with https for a relative URI and no extra headers.
        return execute(true, "GET", uri, null, null);
    }

    public HttpRequestResponsePair doHttpPut(String uri, Object requestParams, String contentType, String payload, int flags) {
        return execute(false, "PUT", uri, contentType, payload);
    }

    public HttpRequestResponsePair doHttpsPut(String uri, Object requestParams, String contentType, String payload, int flags) {
        return execute(true, "PUT", uri, contentType, payload);
    }

    public HttpRequestResponsePair doHttpPost(String uri, Object requestParams, String contentType, String payload, int flags) {
        return execute(false, "POST", uri, contentType, payload);
    }

    /**
     * The body is read at once into payload (and kept in the response's entity), so a response
     * stays readable after httpConsumeContent. A URI relative to the host goes to the host set.
     */
    private HttpRequestResponsePair execute(boolean secure, String method, String uri, String contentType,
                                            String payload, Header... headers) {
        // Releases this thread's previous response first, so a handler that forgot to release one
        // does not keep a pooled connection.
        httpConsumeContent();
        HttpRequestResponsePair pair = new HttpRequestResponsePair();
        try {
            String url = uri;
            if (uri == null || mHost == null) {
                // Thrown inside the try, so a missing URI or host comes back as a pair with the
                // exception set and no response.
                throw new IllegalStateException(uri == null ? "no resource URI" : "no host set");
            } else if (!uri.matches("(?i)https?://.*")) {
                url = (secure ? "https://" : "http://") + mHost + (uri.startsWith("/") ? "" : "/") + uri;
            }
            if ("GET".equals(method)) {
                pair.request = new HttpGet(url);
            } else {
                HttpEntityEnclosingRequestBase request = "PUT".equals(method) ? new HttpPut(url) : new HttpPost(url);
                // A null payload is sent as an empty body, always with a UTF-8 charset.
                request.setEntity(new StringEntity(payload != null ? payload : "", ContentType.create(contentType, "UTF-8")));
                pair.request = request;
            }
            for (Header header : headers) {
                pair.request.addHeader(header);
            }
            HttpResponse response = mHttpClient.execute(pair.request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                byte[] body = EntityUtils.toByteArray(entity);
                Charset charset = ContentType.getOrDefault(entity).getCharset();
                // The charset named in Content-Type decodes the body; when there is none, UTF-8 is
                // used.
                pair.payload = new String(body, charset != null ? charset : Charset.forName("UTF-8"));
                ByteArrayEntity copy = new ByteArrayEntity(body);
                copy.setContentType(entity.getContentType());
                // The stream has been read to its end, so a byte-array copy with the same content
                // type replaces it and the response entity can still be read.
                response.setEntity(copy);
            }
            pair.response = response;
        } catch (Exception e) {
            // Nothing is thrown to callers: every failure, I/O included, ends up in exception and
            // is logged only at debug level.
            pair.exception = e;
            log(Log.DEBUG, TAG, method + " " + uri + " failed: " + e);
        }
        // Recorded even when the exchange failed, so the next httpConsumeContent on this thread
        // always has a current pair to clear.
        mCurrentResponse.set(pair);
        return pair;
    }

    /** Releases the last response of the calling thread. */
    public void httpConsumeContent() {
        HttpRequestResponsePair pair = mCurrentResponse.get();
        if (pair != null && pair.response != null) {
            EntityUtils.consumeQuietly(pair.response.getEntity());
        }
        // Removed in all cases, so calling this twice, or with no exchange made, does nothing.
        mCurrentResponse.remove();
    }

    public static Object getException(HttpRequestResponsePair pair) {
        return (pair != null) ? pair.exception : null;
    }

    /** Parses the body kept in payload; the namespaces it declares are learned. */
    public void parseXMLResponse(HttpRequestResponsePair pair, RestXMLTagHandler handler, int flags) {
        // A pair without a body, such as one from a failed request, is skipped without calling the
        // handler.
        if (pair == null || pair.payload == null) {
            return;
        }
        try {
            new RestXMLParser(handler, deviceXMLNSHandler).parse(pair.payload);
        } catch (Exception e) {
            // Parse errors are only logged; the handler keeps whatever it had collected before the
            // error.
            log(Log.ERROR, TAG, "XML response not parsed: " + e);
        }
    }

    public LongRunningTask createLongRunningTask(String resourceType) {
        return new LongRunningTask(resourceType);
    }

    /** Acknowledges alerts through the handler of their resource type, else of the status table. */
    public int acknowledgeEvents(String resourceType, ArrayList<ProductStatus.StatusAlertInfo> alerts) {
        // A null type, or a type no handler serves, falls back to the product-status handler.
        LEDMBase handler = (resourceType != null) ? getHandler(resourceType) : null;
        if (handler == null) {
            handler = getHandler(ProductStatus.PRODUCT_STATUS_RESOURCE_TYPE_DYN);
        }
        // Returns 1 when neither handler is registered.
        return (handler != null) ? handler.acknowledgeAlerts(alerts) : 1;
    }
}
