/*
 * Decodes an alternate carrier payload laid out as a flags byte, a length-prefixed carrier
 * reference, a count byte and that many length-prefixed auxiliary references. A truncated field
 * stops decoding and leaves later fields at their defaults instead of throwing.
 * HandoverSelectRecord then uses isValid to drop entries with no flags or no reference.
 */
package com.hp.android.printservice.nfc.parser.api;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Alternate carrier pseudo record that is a sub part of a Handover Select Record
 */
public class AlternateCarrierRecord {
    public final byte[] mPayload;
    public final byte mCarrierFlags;
    public final byte[] mCarrierRef;
    /**
     * Auxiliary record IDs kept in payload order; NFCParser resolves them through the message
     * parser's ID index.
     */
    public final ArrayList<byte[]> mAuxRecords = new ArrayList<>();

    /**
     * Record type of an alternate carrier entry, the characters 'ac'.
     */
    static byte[] ALTERNATE_CARRIER_TYPE = {(byte) 'a', (byte) 'c',};

    public AlternateCarrierRecord(byte[] payload) {
        mPayload = payload;
        byte carrierFlags = 0x00;
        byte[] carrierRef = null;

        int index = 0;
        int remain = mPayload.length;
        if (remain >= 1) {
            carrierFlags = mPayload[index++];
            remain--;

            if (remain >= 1) {
                // Lengths are masked to read as unsigned, so 0x80 gives 128 rather than -128.
                int carrierRefLen = mPayload[index++] & 0x00ff;
                remain--;

                if (remain >= carrierRefLen) {
                    carrierRef = Arrays.copyOfRange(mPayload, index, index + carrierRefLen);
                    index += carrierRefLen;
                    remain -= carrierRefLen;

                    if (remain >= 1) {
                        int auxRecordCount = mPayload[index++] & 0x00ff;
                        remain--;

                        // A count larger than the entries actually present just yields fewer
                        // references; for example, {0x01, 0x01, 0x30, 0x02, 0x01, 0x31} gives
                        // flags 1, one reference and one auxiliary reference, then ends with no
                        // bytes left.
                        while (auxRecordCount > 0 && remain >= 1) {
                            int auxRecordRefLen = mPayload[index++] & 0x00ff;
                            remain--;

                            if (remain < auxRecordRefLen) {
                                break;
                            }

                            byte[] auxRecordRef = Arrays.copyOfRange(mPayload, index, index + auxRecordRefLen);
                            mAuxRecords.add(auxRecordRef);
                            index += auxRecordRefLen;
                            remain -= auxRecordRefLen;
                            auxRecordCount--;
                        }
                    }
                }
            }
        }
        mCarrierFlags = carrierFlags;
        mCarrierRef = carrierRef;
    }

    boolean isValid() {
        // A carrier with zero flags, or a missing or empty reference, is rejected here and never
        // reaches the carrier list.
        return mCarrierFlags != 0x00 && mCarrierRef != null && mCarrierRef.length > 0;
    }
}
