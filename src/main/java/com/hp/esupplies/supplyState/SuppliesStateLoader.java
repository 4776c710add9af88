/*
 * Starts a background thread that tries a printer's addresses in turn and, for each address, walks
 * two Printer MIB tables with SNMPClient. load joins the rows of the supplies table with the
 * colorant table and builds one SupplyLevelInfo per description found. The single result, a
 * SuppliesState or a failure, goes to the listener read at the end of the thread, so a listener
 * set during loading still receives it. Callbacks arrive on that worker thread, not on the
 * caller's thread.
 */
package com.hp.esupplies.supplyState;

import com.hp.esupplies.supplyState.SNMP.SNMPClient;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads a printer's supply levels from its Printer MIB (prtMarkerSuppliesTable, prtMarkerColorantValue)
 * over SNMP.
 */
public class SuppliesStateLoader {

    /**
     * At most one of these is called per start, and only if a listener is set when loading ends.
     */
    public interface ILoadingEventListener {
        void suppliesStateLoaderDidFinishLoadingState(SuppliesState aSuppliesState);

        void suppliesStateLoaderDidFailLoadingState();
    }

    /**
     * Column n of the table is kSUPPLIES_TABLE.n followed by the row index.
     */
    private static final String kSUPPLIES_TABLE = "1.3.6.1.2.1.43.11.1.1";
    /**
     * These prefixes end in a dot so a row index can be appended directly, e.g. kLEVEL + "1.1".
     */
    private static final String kCOLORANT_INDEX = kSUPPLIES_TABLE + ".3.";
    private static final String kSUPPLY_TYPE = kSUPPLIES_TABLE + ".5.";
    private static final String kSUPPLY_DESCRIPTION = kSUPPLIES_TABLE + ".6.";
    private static final String kMAX_CAPACITY = kSUPPLIES_TABLE + ".8.";
    private static final String kLEVEL = kSUPPLIES_TABLE + ".9.";
    /**
     * Colorant values are keyed kCOLORANT_VALUE.device.colorant; load builds that key.
     */
    private static final String kCOLORANT_VALUE = "1.3.6.1.2.1.43.12.1.1.4";

    /** PrtMarkerSuppliesTypeTC names by value, in the form of the IPP marker-types keywords. */
    private static final String[] kSUPPLY_TYPES = { null, "other", "unknown", "toner", "waste-toner", "ink",
            "ink-cartridge", "ink-ribbon", "waste-ink", "opc", "developer", "fuser-oil", "solid-wax", "ribbon-wax",
            "waste-wax", "fuser", "corona-wire", "fuser-oil-wick", "cleaner-unit", "fuser-cleaning-pad",
            "transfer-unit", "toner-cartridge", "fuser-oiler" };

    private static final String kDEFAULT_COMMUNITY = "public";
    private static final int kDEFAULT_PORT = 161;
    /**
     * Per-receive timeout in ms; a whole walk makes many round trips, each bounded by it.
     */
    private static final int kDEFAULT_TIMEOUT = 3000;

    /**
     * volatile so the worker thread sees a listener set from another thread.
     */
    private volatile ILoadingEventListener fListener;

    public void setEventListener(ILoadingEventListener aListener) {
        fListener = aListener;
    }

    /**
     * Reads the supplies of the first of anAddresses that answers, on a thread of its own, and
     * reports the result to the listener once: finished with the supplies, or failed when no address
     * answers or the printer lists no supplies.
     *
     * @param aCommunity SNMP community, null for "public"
     * @param aPort SNMP port, null for 161
     * @param anAddresses the printer's addresses
     * @param aTimeout time to wait for each answer in ms, null for 3000
     */
    public void startLoadSupplyInfo(final String aCommunity, final Integer aPort, final InetAddress[] anAddresses,
            final Integer aTimeout) {
        new Thread("SuppliesStateLoader") {
            @Override
            public void run() {
                SuppliesState theState = null;
                // Stops at the first address that yields supplies; an address that answers with no
                // supplies moves on to the next one, and a null or empty anAddresses goes straight
                // to the failure callback.
                for (int i = 0; (theState == null) && (anAddresses != null) && (i < anAddresses.length); i++) {
                    try {
                        // A new client per address. Timeouts, SNMP errors and runtime errors are
                        // swallowed here, so the next address is tried.
                        theState = load(new SNMPClient(anAddresses[i],
                                (aPort != null) ? aPort : kDEFAULT_PORT,
                                (aCommunity != null) ? aCommunity : kDEFAULT_COMMUNITY,
                                (aTimeout != null) ? aTimeout : kDEFAULT_TIMEOUT));
                    } catch (IOException | RuntimeException e) {
                    }
                }
                // Read once into a local, so the null check and the call use the same listener
                // even if it is replaced meanwhile.
                final ILoadingEventListener theListener = fListener;
                if (theListener != null) {
                    if (theState != null) {
                        theListener.suppliesStateLoaderDidFinishLoadingState(theState);
                    } else {
                        theListener.suppliesStateLoaderDidFailLoadingState();
                    }
                }
            }
        }.start();
    }

    /**
     * @return the supplies, one per row of the supplies table, or null when it has none
     */
    private static SuppliesState load(SNMPClient aClient) throws IOException {
        // Both walks must succeed; an exception from either one discards this address.
        final Map<String, Object> theTable = aClient.walk(kSUPPLIES_TABLE);
        final Map<String, Object> theColorants = aClient.walk(kCOLORANT_VALUE);
        final ArrayList<SupplyLevelInfo> theSupplies = new ArrayList<SupplyLevelInfo>();
        for (Map.Entry<String, Object> theEntry : theTable.entrySet()) {
            // Only description cells start a row, so a row with no description is left out.
            if (!theEntry.getKey().startsWith(kSUPPLY_DESCRIPTION)) {
                continue;
            }
            // a row is indexed by hrDeviceIndex.prtMarkerSuppliesIndex; its colorant by hrDeviceIndex.prtMarkerColorantIndex
            final String theRow = theEntry.getKey().substring(kSUPPLY_DESCRIPTION.length());
            // The device part keeps its trailing dot: row "1.2" gives "1.", and a row with no dot
            // gives an empty device part.
            final String theDevice = theRow.substring(0, theRow.indexOf('.') + 1);
            // E.g. row 1.2 with colorant index 3 looks up 1.3.6.1.2.1.43.12.1.1.4.1.3; a missing
            // colorant index gives ...4.1.-2, which matches nothing, so the colorant is null.
            final Object theColorant = theColorants.get(kCOLORANT_VALUE + "." + theDevice
                    + getInt(theTable, kCOLORANT_INDEX + theRow));
            // A missing type reads as -2 and, like any value outside the array, falls back to
            // "other" at index 1.
            final int theType = getInt(theTable, kSUPPLY_TYPE + theRow);
            // String.valueOf turns a NULL description into the text "null"; max capacity and level
            // are passed as read, so negative Printer MIB codes reach SupplyLevelInfo unchanged.
            theSupplies.add(new SupplyLevelInfo(String.valueOf(theEntry.getValue()),
                    (theColorant != null) ? theColorant.toString() : null,
                    (theType > 0 && theType < kSUPPLY_TYPES.length) ? kSUPPLY_TYPES[theType] : kSUPPLY_TYPES[1],
                    0, getInt(theTable, kMAX_CAPACITY + theRow), getInt(theTable, kLEVEL + theRow)));
        }
        // null rather than an empty state, so the caller tries the next address.
        return theSupplies.isEmpty() ? null : new SuppliesState(theSupplies);
    }

    /** @return the value, or -2 (unknown, as in the Printer MIB) when it is missing or no number */
    private static int getInt(Map<String, Object> aTable, String anOID) {
        final Object theValue = aTable.get(anOID);
        // An OCTET STRING or NULL value counts as missing too.
        return (theValue instanceof Integer) ? (Integer) theValue : -2;
    }
}
