/*
 * Queries a networked device for its product, status, usage and consumables data, waits for all
 * the answers, and turns them into an XML shop-for-supplies request that is posted as a system
 * notification. getHandlingNotification resolves the host named in the incoming bundle and starts
 * a SuppliesStateLoader plus eight NERDComm requests on the shared Device. It then blocks on a
 * semaphore until the loader has finished and every request has called back. The callback fills
 * one NERDCommData holder, from which a display title is chosen and the XML is written, pairing
 * each ink or toner consumable with a matching shop-for-supplies supply. buildNotification and
 * createNotification wrap the payload in an intent for ActivitySureSupplyRedirect behind a
 * one-shot PendingIntent, and destroy closes the Device once the object is no longer needed.
 */
package com.hp.sure.supply.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.supplyState.SuppliesStateLoader;
import com.hp.sdd.nerdcomm.devcom2.ConsumablesConfig;
import com.hp.sdd.nerdcomm.devcom2.Device;
import com.hp.sdd.nerdcomm.devcom2.DeviceTestHarness;
import com.hp.sdd.nerdcomm.devcom2.IoMgmt;
import com.hp.sdd.nerdcomm.devcom2.NetApps;
import com.hp.sdd.nerdcomm.devcom2.ProductConfig;
import com.hp.sdd.nerdcomm.devcom2.ProductStatus;
import com.hp.sdd.nerdcomm.devcom2.ProductUsage;
import com.hp.sdd.nerdcomm.devcom2.RestXMLElementAttribute;
import com.hp.sdd.nerdcomm.devcom2.RestXMLElementAttributeDataPair;
import com.hp.sdd.nerdcomm.devcom2.RestXMLNSHandler;
import com.hp.sdd.nerdcomm.devcom2.RestXMLWriter;
import com.hp.sdd.nerdcomm.devcom2.ShopForSupplies;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * This is a wrapper class that talks to the NERDComm device class to get supplies data. This class is somewhat
 * specific to this application. The device communication is asynchronous so even though this code is called on
 * a background thread the loading still takes place async. So we use a Semaphore to know when the loading has
 * been completed back on the calling thread then we assemble into an xml payload and hand it off in a
 * notification
 */
public class GetSuppliesData {
    /**
     * Log tag, used here only for the debug dump of the finished payload.
     */
    private static final String TAG = "SureSupply";

    /**
     * Prefixes registered with RestXMLNSHandler together with the matching namespace URIs below;
     * each prefix must equal the first comma-separated field of its XML_SCHEMA__ string, or the
     * writer's schema identifier and the declared namespace would not line up.
     */
    private static final String XML_PREFIX__SS = "ss";
    private static final String XML_PREFIX__DD = "dd";

    /**
     * Namespace URIs bound to the ss and dd prefixes through nsHandler before any element is
     * written, so that the root element can carry both declarations.
     */
    private static final String XML_SCHEMA_URI__SS =
            "http://www.hp.com/schemas/imaging/ljs/shopforsuppliesrequest/2007/11/07";
    private static final String XML_SCHEMA_URI__DD =
            "http://www.hp.com/schemas/imaging/con/dictionaries/1.0/";

    /**
     * Schema identifiers made of a prefix, a namespace pattern and a version separated by commas;
     * every writeStartTag, writeTag and writeEndTag call passes one of these two values to choose
     * the namespace of its element.
     */
    private static final String XML_SCHEMA__SS =
            "ss,http://www.hp.com/schemas/imaging/ljs/shopforsuppliesrequest/*,2007/11/07";
    private static final String XML_SCHEMA__DD =
            "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";

    /**
     * Fixed text of the Referrer element; it is written together with the x-referrer-path value in
     * the type attribute.
     */
    private static final String XML_TAG_VALUE__SS__REFERRER =
            "hpplugin/loi";
    /**
     * Text of the Revision element written inside Version at the start of every request.
     */
    private static final String XML_TAG_VALUE__DD__REVISION =
            "2.0";

    /**
     * Name of the type attribute shared by Referrer, DesiredUserExperience,
     * LocaleInformationSource, DeviceInfoSet and DeviceInfoDeviceID; the constants that follow
     * supply its values for each of those elements.
     */
    private static final String XML_ATTRIBUTE__TYPE = "type";
    private static final String XML_ATTRIBUTE_VALUE__TYPE__SS__LOCALE_INFORMATION_SOURCE =
            "suresupply";
    private static final String XML_ATTRIBUTE_VALUE__TYPE__SS__DESIRED_USER_EXPERIENCE =
            "low-supply";
    private static final String XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID =
            "x-laserjet-serial-number";
    private static final String XML_ATTRIBUTE_VALUE__TYPE__SS__REFERRER =
            "x-referrer-path";

    /**
     * Element names; their indentation sketches the nesting, but the write calls in
     * getHandlingNotification set the real order and depth, for example Level,
     * MeasuredQuantityState and ConsumableState are all written as direct children of Supply.
     */
    private static final String XML_TAG__SS__SHOP_FOR_SUPPLIES_REQUEST = "ShopForSuppliesRequest";
        private static final String XML_TAG__DD__VERSION = "Version";
            private static final String XML_TAG__DD__REVISION = "Revision";
        private static final String XML_TAG__SS__REFERRER = "Referrer";
        private static final String XML_TAG__SS__DESIRED_USER_EXPERIENCE = "DesiredUserExperience";
        private static final String XML_TAG__SS__LOCALE_INFORMATION_SOURCES = "LocaleInformationSources";
            private static final String XML_TAG__SS__LOCALE_INFORMATION_SOURCE = "LocaleInformationSource";
                private static final String XML_TAG__DD__LANGUAGE = "Language";
                private static final String XML_TAG__SS__COUNTRY_CODE_ALPHA2_TYPE = "countryCodeAlpha2Type";
        private static final String XML_TAG__SS__DEVICES = "Devices";
            private static final String XML_TAG__SS__DEVICE = "Device";
                private static final String XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_MODEL_ID = "GloballyUniqueDeviceModelID";
                private static final String XML_TAG__SS__DEVICE_IDENTIFICATION = "DeviceIdentification";
                    private static final String XML_TAG__DD__MAKE_AND_MODEL = "MakeAndModel";
                    private static final String XML_TAG__DD__PRODUCT_NUMBER = "ProductNumber";
                    private static final String XML_TAG__DD__SERIAL_NUMBER = "SerialNumber";
                    private static final String XML_TAG__DD__UUID = "UUID";
                private static final String XML_TAG__SS__DEVICE_INFO_SETS = "DeviceInfoSets";
                    private static final String XML_TAG__SS__DEVICE_INFO_SET = "DeviceInfoSet";
                        private static final String XML_TAG__SS__DEVICE_INFO_DEVICE_ID = "DeviceInfoDeviceID";
                        private static final String XML_TAG__SS__DEVICE_INFO_DATA = "DeviceInfoData";
                private static final String XML_TAG__SS__SUPPLIES = "Supplies";
                    private static final String XML_TAG__SS__SUPPLY = "Supply";
                        private static final String XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID =
                                "GloballyUniqueSupplyModelID";
                        private static final String XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_ID =
                                "GloballyUniqueSupplyID";
                        private static final String XML_TAG__DD__LEVEL = "Level";
                            private static final String XML_TAG__DD__MEASURED_QUANTITY_STATE = "MeasuredQuantityState";
                            private static final String XML_TAG__DD__CONSUMABLE_STATE = "ConsumableState";
                            private static final String XML_TAG__DD__CONSUMABLE_LABEL_CODE = "ConsumableLabelCode";
                            private static final String XML_TAG__DD__CONSUMABLE_SELECTIBILITY_NUMBER =
                        "ConsumableSelectibilityNumber";

    /**
     * Bundle key that evaluates to GetSuppliesData__BUNDLE_KEY__FAIL_POST; buildNotification
     * copies its boolean from the incoming bundle into the redirect intent, defaulting to false
     * when the key is absent.
     */
    public static final String BUNDLE_KEY__FAIL_POST =
            GetSuppliesData.class.getSimpleName() + "__" + "BUNDLE_KEY__FAIL_POST";

    /**
     * Context used for resources, preferences, application info and the notification service.
     */
    private final Context mContext;
    /**
     * Single Device shared by every call to getHandlingNotification; its host is replaced on each
     * call and it stays open until destroy closes it.
     */
    private final Device mDevice;
    /**
     * Resources taken from mContext once in the constructor and reused for preference keys,
     * defaults, file name formats and notification text.
     */
    private final Resources mResources;

    /**
     * Helper enum that's used to issue multiple requests to a networked device via NERDComm and
     * track which command is being serviced in the callback used to notify the caller of the
     * result of the request.
     */
    private enum NERDCommRequests {
        /**
         * Each constant's ordinal is both the request id handed to its NERDComm call and the bit
         * in pendingCommands that is cleared when msg.what comes back with that value, so a new
         * constant needs its own request call and callback branch or the wait for all commands
         * never completes.
         */
        COMMAND_IS_SUPPORTED,
        COMMAND_PRODUCT_CONFIG,
        COMMAND_PRODUCT_STATUS,
        COMMAND_CONSUMABLES_STATUS,
        COMMAND_SHOP_FOR_SUPPLIES,
        COMMAND_NETAPPS,
        COMMAND_IOCONFIGDYN,
        COMMAND_PRODUCT_USAGE
    }

    /**
     * Helper class that stores the data collected during the multiple commands used to gather data
     * from a networked device (via NERDComm).
     */
    private static class NERDCommData {
        /**
         * Raw consumables list from ConsumablesConfig; the XML request is only built when this is
         * non-null and the device is supported.
         */
        public List<Object> consumableList;
        public ProductConfig.ProductInfo productInfo;
        /**
         * Starts as FALSE rather than null, so when the support query fails or never answers with
         * arg1 of zero the title and payload steps are both skipped.
         */
        public Boolean isSupported;
        /**
         * Opaque shop-for-supplies result, read only through the static ShopForSupplies accessors
         * when matching supplies and reading the device model id.
         */
        public Object shopForSuppliesData;
        public NetApps.Info netAppsInfo;
        public IoMgmt.IOConfigDynInfo ioConfigDynInfo;
        public ProductStatus.StatusInfo statusInfo;
        /**
         * Opaque usage result, read only through ProductUsage.getRawXML when writing the usage
         * info set.
         */
        public Object productUsage;

        /**
         * Every field starts out as null or FALSE so that a request that fails, or returns an
         * object of the wrong type, simply leaves its slot empty.
         */
        public NERDCommData() {
            consumableList = null;
            productInfo = null;
            isSupported = Boolean.FALSE;
            shopForSuppliesData = null;
            netAppsInfo = null;
            ioConfigDynInfo = null;
            statusInfo = null;
            productUsage = null;
        }
    }

    /**
     * This is a small internal class used to track mapping of the device consumables related
     * information while scanning.
     */
    private static class ConsumablePair extends Pair<Object, Object> {
        /**
         * Both fields alias the Pair slots: supplyInfo is first and may be null when no
         * shop-for-supplies entry matched, consumableInfo is second and is always a device
         * consumable.
         */
        public Object consumableInfo;
        public Object supplyInfo;

        /**
         * The supply comes first and the consumable second, matching the call that creates each
         * pair after the matching scan.
         */
        public ConsumablePair(final Object supplyObject, final Object consumableObject) {
            super(supplyObject, consumableObject);
            consumableInfo = this.second;
            supplyInfo = this.first;
        }
    }

    /**
     * Builds the handler lists handed to Device: the disabled list names the seven NERDComm
     * classes this code queries, and the enabled list is every default handler, enabled or
     * disabled, with those seven taken out.
     */
    public GetSuppliesData(Context context) {
        mContext = context;

        mResources = mContext.getResources();

        // Starts from the union of both default arrays, so a handler that is disabled by default
        // is placed in the enabled list unless it is one of the seven named below.
        ArrayList<Class> enabledHandlers = new ArrayList<Class>();
        enabledHandlers.addAll(Arrays.asList(Device.defaultEnabledLEDMHandlers));
        enabledHandlers.addAll(Arrays.asList(Device.defaultDisabledLEDMHandlers));

        ArrayList<Class> disabledHandlers = new ArrayList<Class>();
        disabledHandlers.add(ProductConfig.class);
        disabledHandlers.add(ProductStatus.class);
        disabledHandlers.add(ConsumablesConfig.class);
        disabledHandlers.add(ShopForSupplies.class);
        disabledHandlers.add(NetApps.class);
        disabledHandlers.add(IoMgmt.class);
        disabledHandlers.add(ProductUsage.class);
        // List.remove(Object) drops only the first equal entry, so a class that appears in both
        // default arrays would keep one copy in the enabled list.
        for (Class c : disabledHandlers) {
            enabledHandlers.remove(c);
        }

        // The Device is created once per GetSuppliesData and reused by every later call until
        // destroy.
        mDevice = new Device(mContext, disabledHandlers, enabledHandlers);
    }

    /**
     * Closes the shared Device; getHandlingNotification should not be called again afterwards,
     * since it reuses mDevice for every query.
     */
    public void destroy() {
        mDevice.closeDevice();
    }

    /**
     * Returns TRUE only when buildNotification posted a notification; the call blocks the calling
     * thread until every device request and the supplies loader have reported, so it must not run
     * on the main thread.
     */
    public Boolean getHandlingNotification(Bundle bundle) {
        Boolean wasNotificationCreated;
        // Starts with zero permits; one permit comes from the loader listener and one from the
        // device callback once all eight commands have answered, and the later acquire(2) waits
        // for both.
        final Semaphore loadSem = new Semaphore(0);
        // EXTRA_SUBJECT holds the host name or address of the device; a missing key falls back to
        // the empty string and takes the no-host branch.
        final String deviceHostName = bundle.getString(Intent.EXTRA_SUBJECT, "");
        String payLoad = null;

        // With no host there is nothing to query; payLoad is still null here, so buildNotification
        // returns FALSE and no notification is shown.
        if (TextUtils.isEmpty(deviceHostName)) {
            wasNotificationCreated = buildNotification(bundle, payLoad);
        } else {
            List<InetAddress> ipAddrs = new ArrayList<>();

            try {
                // Resolving the name may involve a DNS lookup; any failure returns at once through
                // buildNotification with a null payload, which yields FALSE without touching
                // mDevice.
                InetAddress address = InetAddress.getByName(deviceHostName);
                if (address != null) {
                    ipAddrs.add(address);
                }
            } catch (Exception e) {
                return buildNotification(bundle, payLoad);
            }

            // Only when an address was obtained are the loader and the device requests started;
            // otherwise control falls through to the final buildNotification call with payLoad
            // still null.
            if (!ipAddrs.isEmpty()) {
                final SuppliesStateLoader loader = new SuppliesStateLoader();
                // One bit per NERDCommRequests constant; with eight constants bits 0 to 7 are set,
                // and each arriving message clears the bit numbered by its msg.what.
                final BitSet pendingCommands = new BitSet();
                final NERDCommData deviceData = new NERDCommData();

                for (NERDCommRequests cmd : NERDCommRequests.values()) {
                    pendingCommands.set(cmd.ordinal());
                }

                // The loaded SuppliesState is not read here; the listener only signals completion,
                // so success and failure each release exactly one permit.
                loader.setEventListener(new SuppliesStateLoader.ILoadingEventListener() {
                    @Override
                    public void suppliesStateLoaderDidFinishLoadingState(
                            SuppliesState suppliesState) {
                        loadSem.release();
                    }

                    @Override
                    public void suppliesStateLoaderDidFailLoadingState() {
                        loadSem.release();
                    }
                });

                Device.RequestCallback callback = new Device.RequestCallback() {
                    @Override
                    public void requestResult(Device device, Message msg) {
                        // Only a message whose arg1 is zero has its obj stored in deviceData; a
                        // message with any other arg1 still clears its command bit, so a failed
                        // request counts as answered and its field keeps the default.
                        if (msg != null && msg.arg1 == 0) {
                            try {
                                // msg.what carries the ordinal passed as the request id, which is
                                // why the branches compare against ordinal() instead of switching
                                // on the enum.
                                if (msg.what == NERDCommRequests.COMMAND_IS_SUPPORTED.ordinal()) {
                                    deviceData.isSupported =
                                            (Boolean) msg.obj;
                                } else if (msg.what == NERDCommRequests
                                        .COMMAND_CONSUMABLES_STATUS.ordinal()) {
                                    deviceData.consumableList =
                                            (List<Object>) msg.obj;
                                } else if (msg.what == NERDCommRequests
                                        .COMMAND_PRODUCT_CONFIG.ordinal()) {
                                    deviceData.productInfo =
                                            (ProductConfig.ProductInfo) msg.obj;
                                } else if (msg.what == NERDCommRequests
                                        .COMMAND_SHOP_FOR_SUPPLIES.ordinal()) {
                                    deviceData.shopForSuppliesData = msg.obj;
                                } else if (msg.what == NERDCommRequests
                                        .COMMAND_NETAPPS.ordinal()) {
                                    deviceData.netAppsInfo =
                                            (NetApps.Info) msg.obj;
                                } else if (msg.what == NERDCommRequests
                                        .COMMAND_IOCONFIGDYN.ordinal()) {
                                    deviceData.ioConfigDynInfo =
                                            (IoMgmt.IOConfigDynInfo) msg.obj;
                                } else if (msg.what == NERDCommRequests
                                        .COMMAND_PRODUCT_STATUS.ordinal()) {
                                    deviceData.statusInfo =
                                            (ProductStatus.StatusInfo) msg.obj;
                                } else if (msg.what == NERDCommRequests
                                        .COMMAND_PRODUCT_USAGE.ordinal()) {
                                    deviceData.productUsage = msg.obj;
                                }
                            } catch (ClassCastException e) {
                                // don't care but good to catch it
                            }
                        }

                        // A null message clears nothing, so each command must deliver a non-null
                        // message for its bit to go away.
                        if (msg != null) {
                            pendingCommands.clear(msg.what);

                            // Releases the second permit exactly when the last outstanding bit
                            // clears; for example, after seven answers one bit remains set and
                            // nothing is released until the eighth arrives.
                            if (pendingCommands.isEmpty()) {
                                loadSem.release();
                            }
                        }
                    }
                };

                // NERDComm debugging and the test harness are only configured in debuggable
                // builds; release builds skip both preference lookups.
                ApplicationInfo appInfo = mContext.getApplicationInfo();

                if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    // The preference keys and their defaults both come from resources, so an unset
                    // preference falls back to the resource boolean rather than to false.
                    boolean logIt =
                            sp.getBoolean(
                                    mResources.getString(
                                            R.string.settings_key__nerdcomm_log_to_file),
                                    mResources.getBoolean(
                                            R.bool.default__nerdcomm_log_to_file));
                    boolean testHarness =
                            sp.getBoolean(
                                    mResources.getString(
                                            R.string.settings_key__nerdcomm_test_harness),
                                    mResources.getBoolean(
                                            R.bool.default__nerdcomm_test_harness));

                    // Sets verbose logging on the Device, with logIt deciding whether the log is
                    // written to a file.
                    mDevice.setDebugOptions(Log.VERBOSE, logIt, true);

                    // When enabled, the harness is built from a script file whose path is
                    // formatted from the external storage directory and the package name.
                    if (testHarness) {
                        mDevice.setTestHarness(
                                new DeviceTestHarness(
                                        new File(
                                                mResources.getString(
                                                        R.string.filename_format__nerdcomm_script,
                                                        Environment.getExternalStorageDirectory(),
                                                        mContext.getApplicationInfo().packageName))
                                )
                        );
                    }
                }

                // The host must be set before any request is issued, because every request below
                // is made on mDevice without its own address.
                mDevice.setHost(deviceHostName);

                // The loader gets only the resolved address; it runs alongside the eight device
                // requests, and only its completion is awaited.
                loader.startLoadSupplyInfo(
                        null, null,
                        ipAddrs.toArray(new InetAddress[ipAddrs.size()]),
                        null
                );

                // All eight requests are issued back to back without waiting; each passes its
                // ordinal so the shared callback can tell which result it is receiving.
                Device.isDeviceSupported(
                        mDevice,
                        NERDCommRequests.COMMAND_IS_SUPPORTED.ordinal(),
                        callback
                );
                ConsumablesConfig.getConsumablesInfo(
                        mDevice,
                        NERDCommRequests.COMMAND_CONSUMABLES_STATUS.ordinal(),
                        callback
                );
                ProductConfig.getProductInfo(
                        mDevice,
                        NERDCommRequests.COMMAND_PRODUCT_CONFIG.ordinal(),
                        callback
                );
                ShopForSupplies.getSuppliesData(
                        mDevice,
                        NERDCommRequests.COMMAND_SHOP_FOR_SUPPLIES.ordinal(),
                        callback
                );
                NetApps.getInfo(
                        mDevice,
                        NERDCommRequests.COMMAND_NETAPPS.ordinal(),
                        callback
                );
                IoMgmt.getIoConfigDynInfo(
                        mDevice,
                        NERDCommRequests.COMMAND_IOCONFIGDYN.ordinal(),
                        callback
                );
                ProductStatus.getProductStatus(
                        mDevice,
                        NERDCommRequests.COMMAND_PRODUCT_STATUS.ordinal(),
                        callback
                );
                ProductUsage.getInfo(
                        mDevice,
                        NERDCommRequests.COMMAND_PRODUCT_USAGE.ordinal(),
                        callback
                );

                // An interrupt is swallowed and processing continues with whatever results had
                // arrived by then, so any field may still hold its default.
                try {
                    // wait for the loader and for all device requests to finish
                    loadSem.acquire(2);
                } catch (InterruptedException e) {
                }

                // pick the best available name for the device
                if (deviceData.isSupported) {
                    // Title priority is netAppsInfo.bonjourServiceName, then
                    // ioConfigDynInfo.bonjourName, then productInfo.makeAndModel; the first
                    // non-empty one is stored as EXTRA_TITLE in the caller's bundle, which
                    // buildNotification later copies into the intent and createNotification shows
                    // as content text.
                    if (deviceData.netAppsInfo != null
                            && !TextUtils.isEmpty(deviceData.netAppsInfo.bonjourServiceName)) {
                        bundle.putString(
                                Intent.EXTRA_TITLE,
                                deviceData.netAppsInfo.bonjourServiceName
                        );
                    } else if (deviceData.ioConfigDynInfo != null
                            && !TextUtils.isEmpty(deviceData.ioConfigDynInfo.bonjourName)) {
                        bundle.putString(
                                Intent.EXTRA_TITLE,
                                deviceData.ioConfigDynInfo.bonjourName
                        );
                    } else if (deviceData.productInfo != null
                            && !TextUtils.isEmpty(deviceData.productInfo.makeAndModel)) {
                        bundle.putString(
                                Intent.EXTRA_TITLE,
                                deviceData.productInfo.makeAndModel
                        );
                    }
                }

                // The XML is built only when the device reported support and a consumables list
                // arrived; in any other case payLoad stays null and buildNotification returns
                // FALSE.
                if (deviceData.isSupported && deviceData.consumableList != null) {
                    // Registers both prefixes on the handler before the writer is created, so the
                    // namespace declarations are known when the root element is written.
                    RestXMLNSHandler nsHandler = new RestXMLNSHandler(null);
                    nsHandler.addXMLNS(XML_PREFIX__DD, XML_SCHEMA_URI__DD);
                    nsHandler.addXMLNS(XML_PREFIX__SS, XML_SCHEMA_URI__SS);
                    // One attribute holder is reused for every element; each use starts with
                    // clear(), so attributes never carry over from one element to the next.
                    RestXMLWriter.XMLAttributes attr = new RestXMLWriter.XMLAttributes();
                    RestXMLWriter xmlWriter = new RestXMLWriter(
                            nsHandler,
                            XML_SCHEMA__SS,
                            XML_SCHEMA__DD
                    );
                    // Opens the root ShopForSuppliesRequest element; every start tag opened after
                    // it is closed in reverse order before getXMLPayload is called.
                    xmlWriter.writeStartTag(
                            XML_SCHEMA__SS,
                            XML_TAG__SS__SHOP_FOR_SUPPLIES_REQUEST,
                            null
                    );
                    // <Version>
                    xmlWriter.writeStartTag(XML_SCHEMA__DD, XML_TAG__DD__VERSION, null);
                    // Version holds a single Revision child whose text is the fixed revision
                    // constant.
                    xmlWriter.writeTag(
                            XML_SCHEMA__DD,
                            XML_TAG__DD__REVISION,
                            null,
                            "%s",
                            XML_TAG_VALUE__DD__REVISION
                    );
                    xmlWriter.writeEndTag(XML_SCHEMA__DD, XML_TAG__DD__VERSION);
                    // </Version>
                    xmlWriter.writeTag(
                            XML_SCHEMA__SS,
                            XML_TAG__SS__REFERRER,
                            attr.clear().add(
                                    null,
                                    XML_ATTRIBUTE__TYPE,
                                    XML_ATTRIBUTE_VALUE__TYPE__SS__REFERRER),
                            "%s",
                            XML_TAG_VALUE__SS__REFERRER
                    );
                    // DesiredUserExperience carries only its type attribute; the null format
                    // argument writes no text content.
                    xmlWriter.writeTag(
                            XML_SCHEMA__SS,
                            XML_TAG__SS__DESIRED_USER_EXPERIENCE,
                            attr.clear().add(
                                    null,
                                    XML_ATTRIBUTE__TYPE,
                                    XML_ATTRIBUTE_VALUE__TYPE__SS__DESIRED_USER_EXPERIENCE
                            ),
                            null
                    );
                    // The locale block is written only when the configuration has a locale;
                    // without one the request has no LocaleInformationSources element at all.
                    Configuration config = mResources.getConfiguration();
                    if (config.locale != null) {
                        xmlWriter.writeStartTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__LOCALE_INFORMATION_SOURCES,
                                null
                        );
                        xmlWriter.writeStartTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__LOCALE_INFORMATION_SOURCE,
                                attr.clear().add(
                                        null,
                                        XML_ATTRIBUTE__TYPE,
                                        XML_ATTRIBUTE_VALUE__TYPE__SS__LOCALE_INFORMATION_SOURCE
                                )
                        );
                        // Language is written as language and country joined by a hyphen, so a
                        // locale with language en and country US gives en-US, and one with an
                        // empty country gives en- with nothing after the hyphen.
                        xmlWriter.writeTag(
                                XML_SCHEMA__DD,
                                XML_TAG__DD__LANGUAGE,
                                null,
                                "%s-%s",
                                config.locale.getLanguage(),
                                config.locale.getCountry()
                        );
                        xmlWriter.writeTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__COUNTRY_CODE_ALPHA2_TYPE,
                                null,
                                "%s",
                                config.locale.getCountry()
                        );
                        xmlWriter.writeEndTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__LOCALE_INFORMATION_SOURCE
                        );
                        xmlWriter.writeEndTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__LOCALE_INFORMATION_SOURCES
                        );
                    }
                    // Builds one pair per ink or toner consumable; consumables of any other kind
                    // are skipped and never appear in the Supplies element.
                    ArrayList<ConsumablePair> supplyList = new ArrayList<>();
                    for (Object consumableObject: deviceData.consumableList) {
                        Object matchingSupplyObject = null;
                        // only do this for ink or toner consumables
                        if (ConsumablesConfig.isInkOrToner(consumableObject)) {
                            // This ID is the key used to look for a matching supply among the
                            // shop-for-supplies devices below.
                            String consumableID = ConsumablesConfig.getConsumableID(
                                    consumableObject
                            );

                            // Without shop-for-supplies data or without a consumable ID no search
                            // is made, and the consumable is paired with a null supply.
                            if (deviceData.shopForSuppliesData != null &&
                                    !TextUtils.isEmpty(consumableID)) {
                                // Scans the shop-for-supplies devices in index order and stops at
                                // the first device that yields a match, because the loop condition
                                // also tests matchingSupplyObject.
                                for (int device = 0, numDevices =
                                     ShopForSupplies.getNumDevices(
                                             deviceData.shopForSuppliesData
                                     );
                                     matchingSupplyObject == null && device < numDevices; device++) {
                                    // A device with no supplies array is skipped and the scan
                                    // moves on to the next device index.
                                    ArrayList<Object> suppliesArray =
                                            ShopForSupplies.getSupplies(
                                                    ShopForSupplies.getDevice(
                                                            deviceData.shopForSuppliesData,
                                                            device
                                                    )
                                            );

                                    if (suppliesArray != null) {
                                        for (Object supplyObject : suppliesArray) {
                                            String supplyID = ShopForSupplies.getUniqueSupplyID(
                                                    supplyObject
                                            );

                                            // if no supply ID, try using model ID
                                            if (TextUtils.isEmpty(supplyID)) {
                                                // With no unique supply ID, the model ID's value is
                                                // compared instead. Its second element must be a
                                                // String or the cast throws, and nothing in
                                                // this method catches that.
                                                RestXMLElementAttributeDataPair modelID =
                                                        ShopForSupplies
                                                        .getGloballyUniqueSupplyModelID(
                                                                supplyObject
                                                        );
                                                // The comparison below is case-insensitive, so a
                                                // consumable ID ABC1 matches a supply whose unique
                                                // ID is empty but whose model ID value is abc1.
                                                supplyID =
                                                        (String) (modelID != null ? modelID.second : null);
                                            }

                                            // we got something we can use
                                            if (!TextUtils.isEmpty(supplyID)) {
                                                // do a comparison
                                                if (supplyID.equalsIgnoreCase(consumableID)) {
                                                    // we have a match!!
                                                    matchingSupplyObject = supplyObject;
                                                    // break leaves only the supplies loop; the device
                                                    // loop then ends through its matchingSupplyObject ==
                                                    // null condition.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Every ink or toner consumable is added whether or not it matched;
                            // the Supply fields below fall back to consumable data whenever the
                            // supply side is null or empty.
                            supplyList.add(
                                    new ConsumablePair(matchingSupplyObject, consumableObject)
                            );
                        }
                    }

                    // Exactly one Device element is written, describing the single queried device.
                    xmlWriter.writeStartTag(
                            XML_SCHEMA__SS,
                            XML_TAG__SS__DEVICES,
                            null
                    );
                    xmlWriter.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE, null);
                    // GloballyUniqueDeviceModelID
                    String emitString = null;
                    // Cleared here so that when no model ID is found the tag is written with no
                    // attributes.
                    attr.clear();
                    if (deviceData.shopForSuppliesData != null) {
                        // Only the first shop-for-supplies device, at index 0, provides the device
                        // model ID, even though the matching scan above may look at several
                        // devices.
                        RestXMLElementAttributeDataPair pair =
                                ShopForSupplies.getGloballyUniqueDeviceModelID(
                                        ShopForSupplies.getDevice(
                                                deviceData.shopForSuppliesData,
                                                0
                                        )
                                );
                        if (pair != null) {
                            // The model ID value is used only when it is non-empty; its attribute
                            // list is then copied entry by entry into attr as name and value.
                            String temp = (String) pair.second;
                            if (!TextUtils.isEmpty(temp)) {
                                attr.clear();
                                if (pair.first != null) {
                                    // pair.first holds the attribute list.
                                    for (RestXMLElementAttribute entry : pair.first) {
                                        // Each RestXMLElementAttribute contributes its first
                                        // element as the attribute name and its second as the
                                        // value, with no namespace.
                                        attr.add(null, entry.first, entry.second);
                                    }
                                }
                                emitString = temp;
                            }
                        }
                    }
                    // getXMLString turns a missing value into empty text, so the element is always
                    // present and may simply be empty.
                    xmlWriter.writeTag(
                            XML_SCHEMA__SS,
                            XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_MODEL_ID,
                            attr,
                            "%s",
                            getXMLString(emitString)
                    );
                    // The four identification fields come from productInfo; when product config
                    // never arrived, all four are written as empty elements.
                    xmlWriter.writeStartTag(
                            XML_SCHEMA__SS,
                            XML_TAG__SS__DEVICE_IDENTIFICATION,
                            null);
                    // MakeAndModel
                    xmlWriter.writeTag(
                            XML_SCHEMA__DD,
                            XML_TAG__DD__MAKE_AND_MODEL,
                            null,
                            "%s",
                            getXMLString(
                                    deviceData.productInfo != null ?
                                            deviceData.productInfo.makeAndModel :
                                            null
                            )
                    );
                    // ProductNumber
                    xmlWriter.writeTag(
                            XML_SCHEMA__DD,
                            XML_TAG__DD__PRODUCT_NUMBER,
                            null,
                            "%s",
                            getXMLString(
                                    deviceData.productInfo != null ?
                                            deviceData.productInfo.productNumber :
                                            null
                            )
                    );
                    // SerialNumber
                    xmlWriter.writeTag(
                            XML_SCHEMA__DD,
                            XML_TAG__DD__SERIAL_NUMBER,
                            null,
                            "%s",
                            getXMLString(
                                    deviceData.productInfo != null ?
                                            deviceData.productInfo.serialNumber :
                                            null
                            )
                    );
                    // UUID
                    xmlWriter.writeTag(
                            XML_SCHEMA__DD,
                            XML_TAG__DD__UUID,
                            null,
                            "%s",
                            getXMLString(
                                    deviceData.productInfo != null ?
                                            deviceData.productInfo.uuid :
                                            null
                            )
                    );
                    // Closes DeviceIdentification; up to four DeviceInfoSet entries follow, each
                    // written only when its raw XML is non-empty and each labelled with the device
                    // serial number as its DeviceInfoDeviceID.
                    xmlWriter.writeEndTag(
                            XML_SCHEMA__SS,
                            XML_TAG__SS__DEVICE_IDENTIFICATION
                    );
                    // DeviceInfoSets
                    xmlWriter.writeStartTag(
                            XML_SCHEMA__SS,
                            XML_TAG__SS__DEVICE_INFO_SETS,
                            null
                    );
                    // add a status info log if we have one
                    if (deviceData.statusInfo != null &&
                            !TextUtils.isEmpty(deviceData.statusInfo.rawXML)) {
                        // DeviceInfoSet
                        xmlWriter.writeStartTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_SET,
                                attr.clear().add(
                                        null,
                                        XML_ATTRIBUTE__TYPE,
                                        "ledm:hpLedmProductStatusDyn"
                                )
                        );
                        // DeviceInfoDeviceID
                        xmlWriter.writeTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_DEVICE_ID,
                                attr.clear().add(
                                        null,
                                        XML_ATTRIBUTE__TYPE,
                                        XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID
                                ),
                                "%s",
                                getXMLString(
                                        deviceData.productInfo != null ?
                                                deviceData.productInfo.serialNumber :
                                                null
                                )
                        );
                        // DeviceInfoData
                        xmlWriter.writeTagRawData(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_DATA,
                                null,
                                deviceData.statusInfo.rawXML
                        );
                        // Closes the product status set; the raw status XML was written as the
                        // DeviceInfoData content.
                        xmlWriter.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET);
                    }
                    // add a product config log if we have one
                    if (deviceData.productInfo != null &&
                            !TextUtils.isEmpty(deviceData.productInfo.rawXML)) {
                        // DeviceInfoSet
                        xmlWriter.writeStartTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_SET,
                                attr.clear().add(
                                        null,
                                        XML_ATTRIBUTE__TYPE,
                                        "ledm:hpLedmProductConfigDyn"
                                )
                        );
                        // DeviceInfoDeviceID
                        xmlWriter.writeTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_DEVICE_ID,
                                attr.clear().add(
                                        null,
                                        XML_ATTRIBUTE__TYPE,
                                        XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID
                                ),
                                "%s",
                                getXMLString(
                                        deviceData.productInfo != null ?
                                                deviceData.productInfo.serialNumber :
                                                null
                                )
                        );
                        // DeviceInfoData
                        xmlWriter.writeTagRawData(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_DATA,
                                null,
                                deviceData.productInfo.rawXML
                        );
                        // Closes the product config set; it is written only when productInfo is
                        // present and carries non-empty raw XML.
                        xmlWriter.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET);
                    }
                    // add a USAGE log if we have one
                    if (deviceData.productUsage != null &&
                            !TextUtils.isEmpty(ProductUsage.getRawXML(deviceData.productUsage))) {
                        // DeviceInfoSet
                        xmlWriter.writeStartTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_SET,
                                attr.clear().add(
                                        null,
                                        XML_ATTRIBUTE__TYPE,
                                        "ledm:hpLedmProductUsageDyn"
                                )
                        );
                        // DeviceInfoDeviceID
                        xmlWriter.writeTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_DEVICE_ID,
                                attr.clear().add(
                                        null,
                                        XML_ATTRIBUTE__TYPE,
                                        XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID
                                ),
                                "%s",
                                getXMLString(
                                        deviceData.productInfo != null ?
                                                deviceData.productInfo.serialNumber :
                                                null
                                )
                        );
                        // DeviceInfoData
                        xmlWriter.writeTagRawData(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_DATA,
                                null,
                                ProductUsage.getRawXML(deviceData.productUsage)
                        );
                        // Closes the usage set; its raw XML is fetched through
                        // ProductUsage.getRawXML both for the emptiness check and for the content.
                        xmlWriter.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET);
                    }
                    // add a consumables config log if we have one
                    if (deviceData.consumableList != null &&
                            !TextUtils.isEmpty(
                                    ConsumablesConfig.getRawXML(deviceData.consumableList)
                            )
                    ) {
                        // DeviceInfoSet
                        xmlWriter.writeStartTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_SET,
                                attr.clear().add(
                                        null,
                                        XML_ATTRIBUTE__TYPE,
                                        "ledm:hpLedmConsumableConfigDyn"
                                )
                        );
                        // DeviceInfoDeviceID
                        xmlWriter.writeTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_DEVICE_ID,
                                attr.clear().add(
                                        null,
                                        XML_ATTRIBUTE__TYPE,
                                        XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID
                                ),
                                "%s",
                                getXMLString(
                                        deviceData.productInfo != null ?
                                                deviceData.productInfo.serialNumber :
                                                null
                                )
                        );
                        // DeviceInfoData
                        xmlWriter.writeTagRawData(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__DEVICE_INFO_DATA,
                                null,
                                ConsumablesConfig.getRawXML(deviceData.consumableList)
                        );
                        // Closes the consumables config set, whose raw XML comes from
                        // ConsumablesConfig.getRawXML over the whole consumables list rather than
                        // from a single consumable.
                        xmlWriter.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET);
                    }

                    // close DeviceInfoSets
                    xmlWriter.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SETS);
                    // Supplies
                    xmlWriter.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__SUPPLIES, null);

                    // The payload counts as valid only when at least one ink or toner consumable
                    // was found; the full document is still written either way, but it is returned
                    // only when valid.
                    boolean validPayload = !supplyList.isEmpty();
                    for (final ConsumablePair dataPair : supplyList) {
                        // emitString and attr are reset for each supply so that values from the
                        // previous supply cannot leak into this one.
                        emitString = null;
                        attr.clear();
                        // Supply
                        xmlWriter.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__SUPPLY, null);
                        // GloballyUniqueSupplyModelID
                        RestXMLElementAttributeDataPair pair =
                                ShopForSupplies.getGloballyUniqueSupplyModelID(
                                        dataPair.supplyInfo
                                );
                        // Reads the supply model ID the same way as the device model ID; a null
                        // supplyInfo from an unmatched consumable leaves the tag empty and without
                        // attributes.
                        if (pair != null) {
                            String temp = (String) pair.second;
                            if (!TextUtils.isEmpty(temp)) {
                                attr.clear();
                                if (pair.first != null) {
                                    for (RestXMLElementAttribute entry : pair.first) {
                                        attr.add(null, entry.first, entry.second);
                                    }
                                }
                                emitString = temp;
                            }
                        }
                        xmlWriter.writeTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID,
                                attr,
                                "%s",
                                getXMLString(emitString)
                        );
                        // GloballyUniqueSupplyID
                        emitString = ShopForSupplies.getUniqueSupplyID(dataPair.supplyInfo);
                        // Falls back to the consumable's own ID when the matched supply has no
                        // unique ID or no supply matched at all.
                        if (TextUtils.isEmpty(emitString)) {
                            emitString =
                                    ConsumablesConfig.getConsumableID(dataPair.consumableInfo);
                        }
                        xmlWriter.writeTag(
                                XML_SCHEMA__SS,
                                XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_ID,
                                null,
                                "%s",
                                getXMLString(emitString)
                        );
                        // Level
                        int level = ShopForSupplies.getSupplyLevel(dataPair.supplyInfo);
                        // A negative level counts as unknown: the supply level is tried first,
                        // then the consumable's percent remaining, so a supply level of -1 with 35
                        // percent remaining writes 35, and two negative values write an empty
                        // Level element.
                        if (level < 0) {
                            level = ConsumablesConfig.getPercentRemaining(dataPair.consumableInfo);
                        }
                        xmlWriter.writeTag(
                                XML_SCHEMA__DD,
                                XML_TAG__DD__LEVEL,
                                null,
                                "%s",
                                getXMLString(level < 0 ? null : String.valueOf(level))
                        );
                        // ConsumableLabelCode
                        emitString =
                                ConsumablesConfig.getConsumableLabelCode(dataPair.consumableInfo);
                        // The label code, product number and selectibility number come only from
                        // the consumable, never from the supply.
                        xmlWriter.writeTag(
                                XML_SCHEMA__DD,
                                XML_TAG__DD__CONSUMABLE_LABEL_CODE,
                                null,
                                "%s",
                                getXMLString(emitString)
                        );
                        // ProductNumber
                        emitString = ConsumablesConfig.getProductNumber(dataPair.consumableInfo);
                        xmlWriter.writeTag(
                                XML_SCHEMA__DD,
                                XML_TAG__DD__PRODUCT_NUMBER,
                                null,
                                "%s",
                                getXMLString(emitString)
                        );
                        // ConsumableSelectibilityNumber
                        emitString =
                                ConsumablesConfig.getSelectibilityNumber(dataPair.consumableInfo);
                        xmlWriter.writeTag(
                                XML_SCHEMA__DD,
                                XML_TAG__DD__CONSUMABLE_SELECTIBILITY_NUMBER,
                                null,
                                "%s",
                                getXMLString(emitString)
                        );
                        // MeasuredQuantityState
                        emitString =
                                ShopForSupplies.getSupplyMeasuredQuantityState(dataPair.supplyInfo);
                        // The measured quantity state prefers the supply's value and falls back to
                        // the consumable's life-state value when the former is empty.
                        if (TextUtils.isEmpty(emitString)) {
                            emitString =
                                    ConsumablesConfig.getLifeStateMeasuredQuantityState(
                                            dataPair.consumableInfo
                                    );
                        }
                        xmlWriter.writeTag(
                                XML_SCHEMA__DD,
                                XML_TAG__DD__MEASURED_QUANTITY_STATE,
                                null,
                                "%s",
                                getXMLString(emitString)
                        );
                        // ConsumableState
                        emitString = ShopForSupplies.getSupplyConsumableState(dataPair.supplyInfo);
                        // The consumable state follows the same order: the supply first, then the
                        // consumable's life-state status.
                        if (TextUtils.isEmpty(emitString)) {
                            emitString =
                                    ConsumablesConfig.getLifeStateStatus(dataPair.consumableInfo);
                        }
                        xmlWriter.writeTag(
                                XML_SCHEMA__DD,
                                XML_TAG__DD__CONSUMABLE_STATE,
                                null,
                                "%s",
                                getXMLString(emitString)
                        );
                        // End Supply element
                        xmlWriter.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__SUPPLY);
                    }
                    // End Supplies element
                    xmlWriter.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__SUPPLIES);
                    // End Device element
                    xmlWriter.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE);
                    // End Devices element
                    xmlWriter.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICES);
                    // End ShopForSuppliesRequest element
                    xmlWriter.writeEndTag(
                            XML_SCHEMA__SS,
                            XML_TAG__SS__SHOP_FOR_SUPPLIES_REQUEST
                    );
                    // Only a valid payload replaces the null payLoad; otherwise buildNotification
                    // receives null and returns FALSE.
                    if (validPayload) {
                        payLoad = xmlWriter.getXMLPayload();
                    }
                    // Debuggable builds log the payload and also write it to a timestamped file
                    // under external storage.
                    if ((mContext.getApplicationInfo().flags &
                            ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        Log.d(TAG, "xmlPayload: \n" + payLoad);
                        try {
                            // The file name is formatted from the external storage directory and
                            // the current time in milliseconds, so each dump goes to its own file;
                            // a FileNotFoundException skips the dump quietly.
                            PrintWriter writer = new PrintWriter(
                                        mResources.getString(
                                                R.string.filename_format__suresupply_payload,
                                                Environment.getExternalStorageDirectory(),
                                                Long.toString(System.currentTimeMillis())
                                        )
                            );
                            // getXMLString makes a null payload come out as an empty file instead
                            // of the text null.
                            writer.write(getXMLString(payLoad));
                            writer.close();
                        } catch (FileNotFoundException e) {
                        }
                    }
                }
            }
            // Reached after a successful lookup whether or not a payload was built; the host-less
            // branch reaches the same return with its own result.
            wasNotificationCreated = buildNotification(bundle, payLoad);
        }

        return wasNotificationCreated;
    }

    /**
     * Maps null to the empty string so that writeTag and the debug file never receive null text;
     * any non-null value is returned unchanged.
     */
    private String getXMLString(String input) {
        return input == null ? "" : input;
    }

    /**
     * Returns FALSE without side effects when the payload is empty, the bundle is null or it has
     * no EXTRA_SUBJECT; otherwise it posts the notification and returns TRUE.
     */
    public Boolean buildNotification(Bundle bundle, String payload) {
        Boolean wasNotificationCreated;
        if (TextUtils.isEmpty(payload) ||
                bundle == null ||
                !bundle.containsKey(Intent.EXTRA_SUBJECT)) {
            wasNotificationCreated = Boolean.FALSE;
        } else {
            // The intent targets ActivitySureSupplyRedirect and needs FLAG_ACTIVITY_NEW_TASK
            // because it will be started from a notification rather than from an activity.
            Intent theIntent = new Intent(mContext, ActivitySureSupplyRedirect.class);
            theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The XML payload travels as the EXTRA_STREAM string, and EXTRA_SUBJECT keeps the
            // device host, which createNotification later uses as the notification tag.
            theIntent.putExtra(Intent.EXTRA_STREAM, payload);
            theIntent.putExtra(Intent.EXTRA_SUBJECT, bundle.getString(Intent.EXTRA_SUBJECT));
            if (bundle.containsKey(Intent.EXTRA_TITLE)) {
                theIntent.putExtra(
                        Intent.EXTRA_TITLE,
                        bundle.getString(Intent.EXTRA_TITLE)
                );
            }
            // Always sets the fail-post flag on the intent, using false when the incoming bundle
            // does not have it.
            theIntent.putExtra(
                    BUNDLE_KEY__FAIL_POST,
                    bundle.getBoolean(BUNDLE_KEY__FAIL_POST, false)
            );
            // Runs only after every extra has been set, because createNotification reads
            // EXTRA_TITLE and EXTRA_SUBJECT back from the intent.
            createNotification(mContext, theIntent);
            wasNotificationCreated = Boolean.TRUE;
        }

        return wasNotificationCreated;
    }

    /**
     * Posts one notification per device host; nothing is posted when the application context is
     * null.
     */
    public static void createNotification(final Context context, final Intent intent) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            // The request code is a fixed resource id and FLAG_UPDATE_CURRENT replaces the extras
            // of an existing matching PendingIntent, so the newest payload wins; FLAG_ONE_SHOT
            // lets it be sent only once.
            PendingIntent theIntent = PendingIntent.getActivity(
                    applicationContext,
                    R.id.notification_id__les_notification,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
            );
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // use this for notification styling
            Resources res = context.getResources();
            // No default sound, light or vibration, alert only once, and the notification is
            // removed when tapped.
            Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(theIntent)
                .setDefaults(0)
                .setVibrate(null)
                .setLargeIcon(
                        BitmapFactory.decodeResource(res, R.drawable.ic_vendor_icon)
                )
                .setSmallIcon(R.drawable.ic_stat_printing)
                .setTicker(res.getString(R.string.notification_ticker__les))
                .setContentTitle(res.getString(R.string.notification_title__les))
                .setSubText(res.getString(R.string.notification_subtext__les))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);

            // The device title chosen earlier, when there is one, becomes the content text;
            // otherwise the notification shows only the fixed title and subtext.
            String text = intent.getStringExtra(Intent.EXTRA_TITLE);
            if (!TextUtils.isEmpty(text)) {
                builder.setContentText(text);
            }

            // The tag is the device host and the id is fixed, so a later notification for the same
            // host replaces the earlier one while different hosts each keep their own.
            notificationManager.notify(
                    intent.getStringExtra(Intent.EXTRA_SUBJECT),
                    R.id.notification_id__les_notification,
                    builder.build());
        }
    }
}
