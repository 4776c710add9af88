package com.hp.android.printservice.nfc.parser.api;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A simplified NDEF only parser of messages. Use this parser with caution. Records are indexed by type and by ID, and
 * a well-known handover select record is parsed into a {@link HandoverSelectRecord}.
 */
public class NDEFMessageParser {
    private final NdefMessage mMessage;
    /**
     * Keys are ByteBuffer wrappers because byte arrays compare by identity. ByteBuffer equality
     * compares the remaining bytes, so a ByteBuffer passed to a lookup must start at the first
     * byte of the key.
     */
    private HashMap<ByteBuffer, ArrayList<NDEFParsedRecordPair>> mParsedMessage = new HashMap<>();
    /**
     * A later record with the same ID replaces an earlier one. Records with a null or empty ID are
     * absent.
     */
    private HashMap<ByteBuffer, NDEFParsedRecordPair> mParsedMessageByID = new HashMap<>();
    /**
     * If several handover select records are present, the last one wins.
     */
    private HandoverSelectRecord mHandoverSelect = null;

    /**
     * Parses eagerly. A null message yields a parser with no records and no handover select.
     */
    public NDEFMessageParser(NdefMessage ndefMessage) {
        mMessage = ndefMessage;
        parseMessage();
    }

    /**
     * Get a handover select record from the message.
     *
     * @return Returns the handover select. Null if none present.
     */
    public HandoverSelectRecord getMessageHandoverSelect() {
        return mHandoverSelect;
    }

    /**
     * Retrieve a parsed record by a byte array of the ID
     *
     * @param id array of bytes describing the ID of the record
     * @return Null if retrieved record doesn't exist, {@link NDEFParsedRecordPair} if record exists.
     */
    public NDEFParsedRecordPair getParsedRecordByID(byte[] id) {
        return getParsedRecordByID(ByteBuffer.wrap(id));
    }

    /**
     * Retrieve a parsed record by ID.
     *
     * @param id {@link ByteBuffer} that represents the id to look up.
     * @return Null if retrieved record doesn't exist, {@link NDEFParsedRecordPair} if record exists.
     */
    public NDEFParsedRecordPair getParsedRecordByID(ByteBuffer id) {
        return mParsedMessageByID.get(id);
    }

    /**
     * Get the first record with a given type as a byte array.
     *
     * @param recordType byte array that represents the type of the record. Use this method with caution if more than
     *                   one record of the same type can be in an NDEF method.
     * @return {@link NDEFParsedRecordPair} if found, null if not.
     */
    public NDEFParsedRecordPair getParsedRecord(byte[] recordType) {
        // Index 0 is the first record of that type in message order.
        return getParsedRecord(ByteBuffer.wrap(recordType), 0);
    }

    /**
     * Get the first record with a given type
     *
     * @param recordType {@link ByteBuffer} that represents the type of the record
     * @return {@link NDEFParsedRecordPair} if found, null if not.
     */
    public NDEFParsedRecordPair getParsedRecord(ByteBuffer recordType) {
        return getParsedRecord(recordType, 0);
    }

    /**
     * Get the nth record with a given type.
     *
     * @param recordType {@link ByteBuffer} type of record to get
     * @param index      position of the record among the records of that type
     * @return {@link NDEFParsedRecordPair} if found, null if not.
     */
    public NDEFParsedRecordPair getParsedRecord(ByteBuffer recordType, int index) {
        NDEFParsedRecordPair found = null;
        ArrayList<NDEFParsedRecordPair> parsedRecordPairs = mParsedMessage.get(recordType);
        // An unknown type or an out-of-range index returns null rather than throwing.
        if (parsedRecordPairs != null && index >= 0 && index < parsedRecordPairs.size()) {
            found = parsedRecordPairs.get(index);
        }
        return found;
    }

    /**
     * Retrieve a List of {@link NDEFParsedRecordPair} records that have the same record type.  Normally this is used
     * when there are multiple records expected in a message with the same type.
     *
     * @param recordType byte array that represents the record type of the returned list.
     * @return List of {@link NDEFParsedRecordPair} if found, null if not.
     */
    public List<NDEFParsedRecordPair> getParsedRecordList(byte[] recordType) {
        return getParsedRecordList(ByteBuffer.wrap(recordType));
    }

    /**
     * Retrieve a List of {@link NDEFParsedRecordPair} records that have the same record type.  Normally this is used
     * when there are multiple records expected in a message with the same type.
     *
     * @param recordType {@link ByteBuffer} that represents the record type.
     * @return List of {@link NDEFParsedRecordPair} if found, null if not.
     */
    public List<NDEFParsedRecordPair> getParsedRecordList(ByteBuffer recordType) {
        ArrayList<NDEFParsedRecordPair> parsedRecordPairs = mParsedMessage.get(recordType);
        // Returns a new list, so callers cannot alter the index. The pair objects themselves are
        // shared.
        return parsedRecordPairs != null ? new ArrayList<>(parsedRecordPairs) : null;
    }

    /**
     * How many records of this type are in the NDEFMessage?
     * @param recordType {@link ByteBuffer} that represents the record type
     * @return Number of instances of record type
     */
    public int getRecordTypeCount(ByteBuffer recordType) {
        ArrayList<NDEFParsedRecordPair> parsedRecordPairs = mParsedMessage.get(recordType);
        return parsedRecordPairs != null ? parsedRecordPairs.size() : 0;
    }

    private void parseMessage() {
        NdefRecord[] records = mMessage != null ? mMessage.getRecords() : null;
        if (records != null) {
            for (NdefRecord record : records) {
                byte[] recordType = record.getType();
                short tnf = record.getTnf();
                byte[] payload = record.getPayload();
                // Attributes are first parsed with a format guessed from the payload. NFCParser
                // may later replace them with a fixed format.
                NDEFRecordFormat recordFormat = NDEFRecordFormat.determineRecordFormat(payload);
                NDEFRecordAttributeMap attributeMap = NDEFRecordAttribute.parseAttributes(payload, recordFormat);
                NDEFParsedRecordPair pair = new NDEFParsedRecordPair(record, attributeMap);
                ArrayList<NDEFParsedRecordPair> parsedRecordPairs = mParsedMessage.get(ByteBuffer.wrap(pair.getRecord().getType()));
                if (parsedRecordPairs == null) {
                    parsedRecordPairs = new ArrayList<>();
                }
                parsedRecordPairs.add(pair);
                // Lists grow in message order, which is what the index in getParsedRecord counts.
                mParsedMessage.put(ByteBuffer.wrap(pair.getRecord().getType()), parsedRecordPairs);

                byte[] id = pair.getRecord().getId();
                if (id != null && id.length > 0) {
                    mParsedMessageByID.put(ByteBuffer.wrap(pair.getRecord().getId()), pair);
                }

                // A handover select is recognised only with a well-known TNF and the exact
                // RTD_HANDOVER_SELECT type.
                if (tnf == NdefRecord.TNF_WELL_KNOWN) {
                    if (Arrays.equals(NdefRecord.RTD_HANDOVER_SELECT, recordType)) {
                        mHandoverSelect = new HandoverSelectRecord(payload);
                    }
                }
            }
        }
    }
}
