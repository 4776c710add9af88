package com.hp.mobileprint.discoveryservice.parsers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

/**
 * The name and IEEE 1284 device id of a network printer, read with one SNMPv2c GET request
 * (community "public", UDP port 161).
 */
public class DeviceStatus {
    private static final int SNMP_PORT = 161;
    private static final int SNMP_VERSION_2C = 1;
    private static final byte[] COMMUNITY = "public".getBytes(StandardCharsets.US_ASCII);

    // SNMPv2-MIB sysName.0
    private static final byte[] OID_SYS_NAME = encodeOid("1.3.6.1.2.1.1.5.0");
    // Printer Port Monitor MIB ppmPrinterIEEE1284DeviceId.1
    private static final byte[] OID_DEVICE_ID = encodeOid("1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1");

    private static final int TAG_INTEGER = 0x02;
    private static final int TAG_OCTET_STRING = 0x04;
    private static final int TAG_NULL = 0x05;
    private static final int TAG_OID = 0x06;
    private static final int TAG_SEQUENCE = 0x30;
    private static final int TAG_GET_REQUEST = 0xA0;
    private static final int TAG_RESPONSE = 0xA2;

    public String deviceId;
    public String sysName;

    /**
     * Asks the printer at address for its sysName and device id. Returns null for a null address
     * or an answer to another request; an entry that the printer lacks stays null. Throws
     * SocketTimeoutException when nothing answers within timeoutMs, and IOException or a
     * RuntimeException for a malformed answer.
     */
    public static DeviceStatus get(InetAddress address, int timeoutMs) throws IOException {
        if (address == null) {
            return null;
        }
        int requestId = new Random().nextInt(Integer.MAX_VALUE);
        byte[] nullValue = tlv(TAG_NULL);
        byte[] request = tlv(TAG_SEQUENCE,
                tlv(TAG_INTEGER, BigInteger.valueOf(SNMP_VERSION_2C).toByteArray()),
                tlv(TAG_OCTET_STRING, COMMUNITY),
                tlv(TAG_GET_REQUEST,
                        tlv(TAG_INTEGER, BigInteger.valueOf(requestId).toByteArray()),
                        tlv(TAG_INTEGER, new byte[] { 0 }),
                        tlv(TAG_INTEGER, new byte[] { 0 }),
                        tlv(TAG_SEQUENCE,
                                tlv(TAG_SEQUENCE, tlv(TAG_OID, OID_SYS_NAME), nullValue),
                                tlv(TAG_SEQUENCE, tlv(TAG_OID, OID_DEVICE_ID), nullValue))));

        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(timeoutMs);
            socket.send(new DatagramPacket(request, request.length, address, SNMP_PORT));
            DatagramPacket answer = new DatagramPacket(new byte[65535], 65535);
            socket.receive(answer);

            ByteBuffer message = content(ByteBuffer.wrap(answer.getData(), 0, answer.getLength()), TAG_SEQUENCE);
            content(message, TAG_INTEGER);
            content(message, TAG_OCTET_STRING);
            ByteBuffer pdu = content(message, TAG_RESPONSE);
            if (new BigInteger(bytes(content(pdu, TAG_INTEGER))).intValue() != requestId) {
                return null;
            }
            // error-status and error-index: an entry in error comes back without a string value
            content(pdu, TAG_INTEGER);
            content(pdu, TAG_INTEGER);

            DeviceStatus status = new DeviceStatus();
            ByteBuffer variables = content(pdu, TAG_SEQUENCE);
            while (variables.hasRemaining()) {
                ByteBuffer variable = content(variables, TAG_SEQUENCE);
                byte[] oid = bytes(content(variable, TAG_OID));
                if (variable.get(variable.position()) == TAG_OCTET_STRING) {
                    String value = new String(bytes(content(variable, TAG_OCTET_STRING)), StandardCharsets.UTF_8);
                    if (Arrays.equals(oid, OID_SYS_NAME)) {
                        status.sysName = value;
                    } else if (Arrays.equals(oid, OID_DEVICE_ID)) {
                        status.deviceId = value;
                    }
                }
            }
            return status;
        } finally {
            socket.close();
        }
    }

    /**
     * Reads one BER item from buffer and returns its contents; throws IOException if its tag is
     * not the one expected.
     */
    private static ByteBuffer content(ByteBuffer buffer, int tag) throws IOException {
        int actualTag = buffer.get() & 0xFF;
        int length = buffer.get() & 0xFF;
        if (length > 0x7F) {
            int count = length & 0x7F;
            for (length = 0; count > 0; count--) {
                length = (length << 8) | (buffer.get() & 0xFF);
            }
        }
        ByteBuffer content = buffer.slice();
        content.limit(length);
        buffer.position(buffer.position() + length);
        if (actualTag != tag) {
            throw new IOException("Unexpected SNMP tag " + actualTag);
        }
        return content;
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /** One BER item: tag, length (one octet below 128, else 0x82 and two octets), contents. */
    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        ByteArrayOutputStream item = new ByteArrayOutputStream();
        item.write(tag);
        int length = content.size();
        if (length < 0x80) {
            item.write(length);
        } else {
            item.write(0x82);
            item.write(length >> 8);
            item.write(length);
        }
        byte[] contentBytes = content.toByteArray();
        item.write(contentBytes, 0, contentBytes.length);
        return item.toByteArray();
    }

    /** The contents of an OBJECT IDENTIFIER: 40 * first + second arc, then each arc in base 128. */
    private static byte[] encodeOid(String oid) {
        String[] arcs = oid.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long subId = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
            for (int shift = 63; shift > 0; shift -= 7) {
                if ((subId >> shift) != 0) {
                    out.write((int) (subId >> shift) & 0x7F | 0x80);
                }
            }
            out.write((int) subId & 0x7F);
        }
        return out.toByteArray();
    }
}
