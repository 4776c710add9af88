/*
 * Holds one type-length-value entry, a type byte array and its payload, and decodes the payload on
 * request as text, a version, a hex identifier, a big-endian number, a bit set, a MAC, IPv4 or
 * IPv6 address, or a map of nested entries. The static parseAttributes walks a byte array using an
 * NDEFRecordFormat that gives the header offset and the widths of the type and length fields. It
 * builds one instance per entry and collects them in an NDEFRecordAttributeMap keyed by type
 * bytes. getAsAttributeMap runs the same parser on the payload, so entries can nest.
 */
package com.hp.android.printservice.nfc.parser.api;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;

public class NDEFRecordAttribute {
	public final byte[] mAttribute;
	public final byte[] mPayload;

	public NDEFRecordAttribute(byte[] attribute, byte[] payload) {
		super();
		mAttribute = attribute;
		mPayload = payload;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s = %s",
				Arrays.toString(mAttribute), Arrays.toString(mPayload));
	}

	public NDEFRecordAttributeMap getAsAttributeMap(
			NDEFRecordFormat attributeTLVFormat) {
		return parseAttributes(mPayload, attributeTLVFormat);
	}

	/**
	 * Two or more bytes give major.minor from bytes 0 and 1, so {2, 1} gives "2.1"; a single byte
	 * is split into nibbles, so 0x12 gives "1.2"; an empty payload gives "0".
	 */
	public String getAsVersion() {
		String versionString;
		if (mPayload.length > 1) {
			versionString = String.format(Locale.US, "%d.%d", mPayload[0],
					mPayload[1]);
		} else if (mPayload.length > 0) {
			versionString = String.format(Locale.US, "%d.%d",
					mPayload[0] >> 4, mPayload[0] & 0x0F);
		} else {
			versionString = "0";
		}
		return versionString;
	}

	public String getAsString() {
		// Decodes with the platform default charset; a null payload gives an empty string.
		return (mPayload == null) ? "" : new String(mPayload);
	}

	/**
	 * Each byte becomes two uppercase hex digits with no separators, so {0x0A, 0xFF} gives "0AFF".
	 */
	public String getAsUUID() {
		StringBuilder uuidHexString = new StringBuilder();
		for (byte data : mPayload) {
			uuidHexString.append(String.format("%X%X", (data >> 4) & 0x0F,
					data & 0x0F));
		}
		return uuidHexString.toString();
	}

	public Byte getAsByte() {
		return (mPayload == null || mPayload.length == 0) ? (byte)0 : mPayload[0];
	}

	/**
	 * ByteBuffer reads big-endian and sign-extends, so {0x01, 0x00} gives 256 and {0xFF, 0xFF}
	 * gives -1; a one-byte payload is returned as a signed byte and an empty one as 0.
	 */
	public Integer getAsShort() {
		return (mPayload.length > 1) ? (int) ByteBuffer.wrap(mPayload).getShort() :
			(mPayload.length > 0) ? mPayload[0] : 0;
	}

	/**
	 * Four or more bytes read an int from the first four; two or three read a short from the first
	 * two; one byte is returned signed; empty gives 0.
	 */
	public Integer getAsInteger() {
        ByteBuffer byteBuffer = ByteBuffer.wrap(mPayload);
		return (mPayload.length > 3) ? byteBuffer.getInt() :
				(mPayload.length > 1) ? byteBuffer.getShort() :
					(mPayload.length > 0) ? mPayload[0] : 0;
	}

	// Bit 0 is the least significant bit of the last payload byte.
	public BitSet getAsBitSet() {
        BitSet bits = new BitSet(mPayload.length * 8);
        // j walks the bytes from the end while i counts bit positions upward, so {0x01, 0x80} sets
        // bit 7 from 0x80 and bit 8 from 0x01.
        for (int i = 0, j = 1; j <= mPayload.length; j++) {
	        byte byteValue = mPayload[mPayload.length - j];
            for (int shift = 0; shift < 8; shift++, i++) {
            	byte maskByte = (byte) (1 << shift);
            	boolean doSet = ((maskByte & byteValue) != 0) ? true : false;
                if (doSet) {
                    bits.set(i);
                }
            }
        }
		return bits;
	}

	public String getAsMacAddress() {
		byte[] printerMac_raw = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		// Payloads shorter than six bytes are padded with 00 groups and longer ones are cut; the &
		// 0xFF keeps bytes above 0x7F from printing as negative.
		System.arraycopy(mPayload, 0, printerMac_raw, 0, Math.min(mPayload.length, printerMac_raw.length));
		return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
				printerMac_raw[0] & 0xFF, printerMac_raw[1] & 0xFF,
				printerMac_raw[2] & 0xFF, printerMac_raw[3] & 0xFF,
				printerMac_raw[4] & 0xFF, printerMac_raw[5] & 0xFF);
	}

	public String getAsIPv4Address() {
		byte[] printerIP_raw = new byte[] { 0x00, 0x00, 0x00, 0x00 };
		System.arraycopy(mPayload, 0, printerIP_raw, 0, Math.min(mPayload.length, printerIP_raw.length));
		return String.format(Locale.US, "%d.%d.%d.%d", printerIP_raw[0] & 0xFF,
				printerIP_raw[1] & 0xFF, printerIP_raw[2] & 0xFF,
				printerIP_raw[3] & 0xFF);
	}

	/**
	 * Prints sixteen colon-separated two-digit groups, one per byte; missing bytes print as 00 and
	 * bytes past the sixteenth are ignored.
	 */
	public String getAsIPv6Address() {
		StringBuilder stringBuilder = new StringBuilder();
		byte data;
		for (int i = 0; i < 16; i++) {
			data = (i < mPayload.length) ? mPayload[i] : 0x00;
			if (i != 0) {
				stringBuilder.append(':');
			}
			stringBuilder.append(String.format("%02X", data & 0xFF));
		}
		return stringBuilder.toString();
	}

	// Parses type-length-value entries; the map is emptied if the data does not end on an entry boundary.
	public static NDEFRecordAttributeMap parseAttributes(final byte[] data,
			final NDEFRecordFormat format) {
		NDEFRecordAttributeMap attributes = new NDEFRecordAttributeMap();
		// Without a given format the layout is guessed from the data; an invalid guess leaves the
		// map empty.
		NDEFRecordFormat attributeTLVFormat = (format == null) ? NDEFRecordFormat
				.determineRecordFormat(data) : format;
		if (attributeTLVFormat.isFormatValid()) {
			int availableDataLength;
			int processedLength = 0;
            int totalBytes = data.length;
            if (totalBytes >= attributeTLVFormat.mOffset) {
                processedLength += attributeTLVFormat.mOffset;
                byte[] attributeType;
                byte[] attributePayload;
                NDEFRecordAttribute attribute;
                int attributeLength;
                int byteIn;
                ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                availableDataLength = totalBytes - processedLength;
                // With offset 0 and one-byte fields, {0x05, 0x02, 'h', 'i'} gives one entry of
                // type {0x05} and payload "hi", leaving nothing over.
                while (availableDataLength > 0) {
                    // Both the type and the length field must fit before either is read; otherwise
                    // the loop stops and the leftover bytes clear the map below.
                    if (availableDataLength >= (attributeTLVFormat.mTypeNumBytes + attributeTLVFormat.mLengthNumBytes)) {
                    	attributeType = Arrays.copyOfRange(data, processedLength,
                    			processedLength + attributeTLVFormat.mTypeNumBytes);
                    	processedLength += attributeTLVFormat.mTypeNumBytes;
                    	availableDataLength -= attributeTLVFormat.mTypeNumBytes;

                        switch (attributeTLVFormat.mLengthNumBytes) {
                            case 2:
                                // Two-byte lengths are masked to 0..65535 and one-byte lengths
                                // made unsigned, so 0xC8 gives 200; a four-byte length can come
                                // out negative and is rejected below.
                                attributeLength = byteBuffer.getShort(processedLength) & 0xFFFF;
                                break;
                            case 4:
                                attributeLength = byteBuffer.getInt(processedLength);
                                break;
                            default:
                                byteIn = data[processedLength];
                                attributeLength = (byteIn >= 0) ? byteIn : byteIn + 256;
                        }
                        processedLength += attributeTLVFormat.mLengthNumBytes;
                        availableDataLength -= attributeTLVFormat.mLengthNumBytes;

                        // A length running past the remaining data discards every entry already
                        // parsed.
                        if (attributeLength < 0 || attributeLength > availableDataLength) {
                            attributes.clear();
                            return attributes;
                        }

                        attributePayload = (attributeLength > 0) ? Arrays.copyOfRange(data,
                        			processedLength, processedLength + attributeLength) : new byte[0];
                        processedLength += attributeLength;
                        availableDataLength -= attributeLength;

                        attribute = new NDEFRecordAttribute(attributeType, attributePayload);
                        attributes.putAttribute(attribute);
                    } else {
                        break;
                    }
                }
                if (availableDataLength != 0) {
                    attributes.clear();
                }
            }
		}
		return attributes;
	}

	/**
	 * One constant per getAs decoding, plus UNKNOWN.
	 */
	public enum AttributeKind {
		UNKNOWN,
		STRING,
		UUID,
		IPv4_ADDRESS,
		IPv6_ADDRESS,
		VERSION,
		ATTRIBUTE_MAP,
		MAC_ADDRESS,
		INTEGER,
		SHORT,
		BYTE,
		BITSET
	};

}
