/*
 * Queries a printer over SNMP for two values and returns them in a plain holder. get opens one
 * client with the given timeout and walks each OID subtree in turn. It then picks a single
 * instance out of each walk result. The two queries run one after the other, so a slow printer can
 * take up to two timeouts.
 */
package com.hp.mobileprint.discoveryservice.parsers;

import com.hp.esupplies.supplyState.SNMP.SNMPClient;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The name and IEEE 1284 device id of a network printer, read over SNMP (community "public",
 * UDP port 161).
 */
public class DeviceStatus {
    private static final int SNMP_PORT = 161;

    // SNMPv2-MIB sysName, whose one instance is .0
    private static final String OID_SYS_NAME = "1.3.6.1.2.1.1.5";
    // Printer Port Monitor MIB ppmPrinterIEEE1284DeviceId, read for port .1
    private static final String OID_DEVICE_ID = "1.3.6.1.4.1.2699.1.2.1.2.1.1.3";

    /**
     * Public and mutable; each is null when the printer's walk result has no entry for the
     * expected instance.
     */
    public String deviceId;
    public String sysName;

    /**
     * Asks the printer at address for its sysName and device id. Returns null for a null address;
     * an entry that the printer lacks stays null. Throws SocketTimeoutException when nothing
     * answers within timeoutMs, and IOException or a RuntimeException for an error or a malformed
     * answer.
     */
    public static DeviceStatus get(InetAddress address, int timeoutMs) throws IOException {
        if (address == null) {
            return null;
        }
        SNMPClient client = new SNMPClient(address, SNMP_PORT, "public", timeoutMs);
        DeviceStatus status = new DeviceStatus();
        // The walk result is keyed by full OID, so the instance suffix must be appended to find
        // the value. A non-String value there fails the cast with a ClassCastException.
        status.sysName = (String) client.walk(OID_SYS_NAME).get(OID_SYS_NAME + ".0");
        status.deviceId = (String) client.walk(OID_DEVICE_ID).get(OID_DEVICE_ID + ".1");
        return status;
    }
}
