/*
 * Checks the SNMP BER codec in three ways. An encoded PDU must match an exact byte sequence and
 * decode back to the same command, request id and variable. Single integers, an OID and a long
 * octet header must survive encoding and decoding. Every strict prefix of an encoded message must
 * decode to null.
 */
package com.hp.esupplies.supplyState.SNMP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SNMPPDUTest {
    /**
     * Parses space-separated hex pairs. The cast to byte turns values above 7F into negative
     * bytes, as Java bytes are signed.
     */
    private static byte[] hex(String text) {
        String[] parts = text.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static byte[] encode(SNMPPDU pdu) throws Exception {
        SNMPEncoder encoder = new SNMPEncoder(64);
        pdu.encode(encoder);
        return encoder.getData();
    }

    @Test
    public void getRequestIsBerAndRoundTrips() throws Exception {
        // Command 0xA0 (a get request in SNMP) with request id 1.
        SNMPPDU request = new SNMPPDU(0xA0, 1);
        // A null value for the OID. After the round trip the decoded value must also be null.
        request.getVariablesList().addVariable("1.3.6.1.2.1.1.5.0", null);
        byte[] data = encode(request);
        assertArrayEquals(hex("A0 19 02 01 01 02 01 00 02 01 00 30 0E 30 0C 06 08 2B 06 01 02 01 01 05 00 05 00"), data);

        SNMPPDU decoded = SNMPPDU.decodePDU(new SNMPDecoder(data, data.length));
        assertEquals(0xA0, decoded.getCommand());
        assertEquals(1, decoded.getRequestId());
        assertEquals(1, decoded.getVariablesList().size());
        assertEquals("1.3.6.1.2.1.1.5.0", decoded.getVariablesList().getOID(0));
        assertNull(decoded.getVariablesList().getValue(0));
    }

    @Test
    public void berRules() throws Exception {
        SNMPEncoder encoder = new SNMPEncoder(16);
        encoder.encodeIntValue(-129, (byte) 2);
        encoder.encodeIntValue(128, (byte) 2);
        encoder.encodeIntValue(-1, (byte) 2);
        encoder.encodeOID("1.3.6.1.4.1.4294967295");
        // 300 zero bytes as an octet string. Only the 27-byte prefix is compared, so the content
        // itself is never checked; the decoder only confirms the header's length of 300.
        encoder.appendData(new byte[300], (byte) 4);
        byte[] data = encoder.getData();
        assertArrayEquals(hex("02 02 FF 7F 02 02 00 80 02 01 FF 06 0A 2B 06 01 04 01 8F FF FF FF 7F 04 82 01 2C"),
                Arrays.copyOf(data, 27));

        SNMPDecoder decoder = new SNMPDecoder(data, data.length);
        // Each decodeHeader call consumes a tag and length. The value decoder then reads exactly
        // that many bytes, so the calls must follow the order in which the values were encoded.
        assertEquals(Integer.valueOf(-129), decoder.decodeInteger(decoder.decodeHeader().length));
        assertEquals(Integer.valueOf(128), decoder.decodeInteger(decoder.decodeHeader().length));
        assertEquals(Integer.valueOf(-1), decoder.decodeInteger(decoder.decodeHeader().length));
        assertEquals("1.3.6.1.4.1.4294967295", decoder.decodeOID(decoder.decodeHeader().length));
        assertEquals(300, decoder.decodeHeader().length);

        // 2^31 does not fit an int
        byte[] tooLarge = hex("00 80 00 00 00");
        // Five content bytes passed with length 5. decodeInteger gives null instead of a wrapped
        // value.
        assertNull(new SNMPDecoder(tooLarge, tooLarge.length).decodeInteger(5));
    }

    @Test
    public void truncatedMessageDecodesToNull() throws Exception {
        SNMPPDU response = new SNMPPDU(0xA2, 7);
        response.getVariablesList().addVariable("1.3.6.1.2.1.1.5.0", null);
        byte[] data = encode(response);
        // Tries every strict prefix, from empty to one byte short. Each must give null rather than
        // throw or return a partial PDU.
        for (int length = 0; length < data.length; length++) {
            assertNull(SNMPPDU.decodePDU(new SNMPDecoder(data, length)));
        }
    }
}
