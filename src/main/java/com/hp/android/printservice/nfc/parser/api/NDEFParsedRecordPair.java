package com.hp.android.printservice.nfc.parser.api;

import android.nfc.NdefRecord;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Represents an NdefRecord with {@link NDEFRecordAttributeMap} information about it.  It combines the
 * {@link NdefRecord} and the {@link NDEFRecordAttributeMap} into a single unit of reference, accessed by different
 * methods on this class.  Use of this class with unknown data may cause problems.
 * <p/>
 * Methods accessing the attribute map are synchronized.
 */

public class NDEFParsedRecordPair {

    /**
     * The underlying implementation is a Pair of (NdefRecord, NDEFRecordAttributeMap).
     */
    private final Pair<NdefRecord, NDEFRecordAttributeMap> mPair;

    public NDEFParsedRecordPair(NdefRecord record, NDEFRecordAttributeMap attributeMap) {
        // Pair.create keeps the given map itself, so updateAttributeMap mutates the caller's map
        // object.
        mPair = Pair.create(record, attributeMap);
    }

    /**
     * Retrieve the original {@link NdefRecord} that this object was created with.
     *
     * @return {@link NdefRecord} associated to this object
     */
    public NdefRecord getRecord() {
        // Not synchronized: the record reference never changes, and only the map is guarded.
        return mPair.first;
    }

    /**
     * Get the number of attributes in the map.
     *
     * @return number of key-value pairs in the map.
     */
    public synchronized int getAttributeCount() {
        return mPair.second.size();
    }

    /**
     * Retrieve an {@link NDEFRecordAttribute} from the map by key identifier.
     *
     * @param id key of associated {@link NDEFRecordAttribute} to retrieve
     * @return {@link NDEFRecordAttribute} if present, otherwise null.
     * @see NDEFRecordAttribute#parseAttributes(byte[], NDEFRecordFormat)
     */
    public synchronized NDEFRecordAttribute getAttribute(byte[] id) {
        return getAttribute(ByteBuffer.wrap(id));
    }

    /**
     * Retrieve an {@link NDEFRecordAttribute} from the map by key identifier.
     *
     * @param id key of associated {@link NDEFRecordAttribute} to retrieve
     * @return {@link NDEFRecordAttribute} if present, otherwise null.
     * @see NDEFRecordAttribute#parseAttributes(byte[], NDEFRecordFormat)
     */
    public synchronized NDEFRecordAttribute getAttribute(ByteBuffer id) {
        return mPair.second.get(id);
    }

    /**
     * Update the current map of this record with a new map.
     *
     * @param attributeMap new {@link NDEFRecordAttributeMap} to use with this record
     * @param clear        if true, the map will be cleared before adding the new map's contents
     */
    public synchronized void updateAttributeMap(NDEFRecordAttributeMap attributeMap, boolean clear) {
        // Clear and putAll run under one lock, so the synchronized readers never see a
        // half-replaced map.
        if (clear) {
            mPair.second.clear();
        }
        mPair.second.putAll(attributeMap);
    }

    @Override
    public synchronized String toString() {
        // Synchronized so the map is read consistently with concurrent updates.
        return String.format(Locale.US, "NDEFRecord: %s\nattribute map: %s", mPair.first.toString(), mPair.second.toString());
    }
}
