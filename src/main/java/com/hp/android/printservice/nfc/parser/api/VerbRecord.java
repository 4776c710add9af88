/*
 * Recognises a verb record. Byte 0 is the version, byte 1 the verb, and byte 2 must be 0x03. For
 * version 1, a four-byte header is followed by entries with four-byte types and two-byte lengths
 * that must fill the rest exactly. parseVerbRecord checks all of this and returns null unless the
 * verb is 0x01, named PRINT.
 */
package com.hp.android.printservice.nfc.parser.api;

import android.text.TextUtils;

public class VerbRecord {
	public final NDEFRecordAttributeMap mAttributes;
	public final byte mVersion;
	public final byte mVerb;
	public final String mVerbName;

	private VerbRecord(byte[] data) {
		super();
		mVersion = getVersion(data);
		mVerb = getVerb(data);
		mVerbName = getVerbName(mVerb);
		// Parses the entries with the same layout that validation found.
		mAttributes = NDEFRecordAttribute.parseAttributes(data, getRecordFormat(data));
	}

	public static VerbRecord parseVerbRecord(byte[] data) {
		VerbRecord record = null;
		// isValid runs first because it confirms non-null data at least the header size long,
		// which isAvailable and getVerb need before reading bytes 1 and 2.
		if (isValid(data) && isAvailable(data) && !TextUtils.isEmpty(getVerbName(getVerb(data)))) {
			record = new VerbRecord(data);
		}
		return record;
	}

	/**
	 * A size of zero marks an unknown version, which isValid rejects.
	 */
	private static int getHeaderSize(byte version) {
		int headerSize = 0;
		switch (version) {
		case 1:
			headerSize = 4;
			break;
		}
		return headerSize;
	}

	private static byte getVerb(byte[] data) {
		byte v = 0;
		switch (getVersion(data)) {
		case 1:
			v = data[1];
			break;
		}
		return v;
	}

	private static String getVerbName(byte verb) {
		String name = null;
		switch (verb) {
		case 0x01:
			name = "PRINT";
			break;
		}
		return name;
	}

	private static boolean isAvailable(byte[] data) {
		boolean available = false;
		switch (getVersion(data)) {
		case 1:
			available = (data[2] == 0x03) ? true : false;
			break;
		}
		return available;
	}

	private static byte getVersion(byte[] data) {
		byte v = 0;
		if (data != null && data.length >= 1) {
			v = data[0];
		}
		return v;
	}

	private static boolean isSupportedVersion(byte version) {
		boolean supported = false;
		switch (version) {
		case 1:
			supported = true;
			break;
		}
		return supported;
	}

	private static NDEFRecordFormat getRecordFormat(byte[] data) {
		NDEFRecordFormat format = null;
		byte version = getVersion(data);
		switch (version) {
		case 1:
			format = NDEFRecordFormat.isSpecifiedFormat(data,
					getHeaderSize(version), 4, 2);
			break;
		}
		return format;
	}

	private static boolean isValid(byte[] data) {
		boolean isValid = false;
		if (data != null) {
			byte version = getVersion(data);
			if (isSupportedVersion(version)) {
				int headerSize = getHeaderSize(version);
				if (headerSize != 0 && data.length >= headerSize) {
					NDEFRecordFormat attributeTLVFormat = getRecordFormat(data);
					if (attributeTLVFormat != null) {
						isValid = true;
					}
				}
			}
		}
		return isValid;
	}
}
