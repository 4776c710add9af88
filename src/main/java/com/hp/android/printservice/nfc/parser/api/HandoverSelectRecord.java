/*
 * Walks the handover select payload after its version byte as a flat run of embedded records. Each
 * has a header byte, one-byte type and payload lengths, then the type and the payload. Records
 * typed 'ac' become AlternateCarrierRecords, and only valid ones are kept, in payload order. Any
 * version other than 0x12 leaves the list empty.
 */
package com.hp.android.printservice.nfc.parser.api;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handover Select Record: a version byte followed by embedded records, of which the alternate carrier records are kept.
 */
public class HandoverSelectRecord {
    public final byte[] mPayload;
    public final byte mVersion;
    /**
     * The order matters, because NFCParser examines only the first entry.
     */
    public final ArrayList<AlternateCarrierRecord> mAlternateCarrierList = new ArrayList<>();

    public HandoverSelectRecord(byte[] payload) {
        mPayload = payload;
        int index = 0;
        byte version = 0;
        if (mPayload != null && mPayload.length != 0) {
            int remain = mPayload.length;
            version = mPayload[index++];
            remain--;

            // Any other version byte is still stored in mVersion but yields no carriers.
            if (remain != 0 && version == 0x12) {
                // Three bytes are needed for the header byte and the two length bytes; fewer ends
                // the walk.
                while (remain > 0 && remain >= 3) {
                    // skip the embedded record header byte
                    index++;
                    int typeLen = mPayload[index++] & 0x00ff;
                    // A one-byte length limits each embedded payload to 255 bytes.
                    int recordLen = mPayload[index++] & 0x00ff;
                    remain -= 3;

                    if (remain < typeLen) {
                        break;
                    }

                    byte[] recordTypeBuffer = Arrays.copyOfRange(mPayload, index, index + typeLen);

                    index += typeLen;
                    remain -= typeLen;

                    // A truncated record ends the walk, while carriers already added are kept.
                    if (remain < recordLen) {
                        break;
                    }
                    // For example, {0x12, h, 0x02, 0x04, 'a', 'c', 0x01, 0x01, id, 0x00} gives one
                    // carrier built from the last four bytes: flags 1, a one-byte reference and no
                    // auxiliary references.
                    if (Arrays.equals(recordTypeBuffer, AlternateCarrierRecord.ALTERNATE_CARRIER_TYPE)) {
                        byte[] alternateCarrierRecord = Arrays.copyOfRange(mPayload, index, index + recordLen);
                        AlternateCarrierRecord alternateCarrier = new AlternateCarrierRecord(alternateCarrierRecord);
                        if (alternateCarrier.isValid()) {
                            mAlternateCarrierList.add(alternateCarrier);
                        }
                    }
                    // Records of any other type are skipped by their length without being decoded.
                    index += recordLen;
                    remain -= recordLen;
                }
            }
        }
        mVersion = version;
    }
}
