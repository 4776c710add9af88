/*
 * Maps entry type bytes to their NDEFRecordAttribute, using ByteBuffer keys, whose equality
 * compares contents, so any array with the same bytes finds the entry. Null entries are ignored,
 * and a repeated type replaces the earlier entry.
 */
package com.hp.android.printservice.nfc.parser.api;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class NDEFRecordAttributeMap extends HashMap<ByteBuffer, NDEFRecordAttribute> {

	public NDEFRecordAttribute getAttribute(byte[] attribute) {
		return getAttribute(ByteBuffer.wrap(attribute));
	}

	public NDEFRecordAttribute getAttribute(ByteBuffer attribute) {
		return get(attribute);
	}

	public void putAttribute(NDEFRecordAttribute data) {
		if (data != null) {
			put(ByteBuffer.wrap(data.mAttribute), data);
		}
	}
}
