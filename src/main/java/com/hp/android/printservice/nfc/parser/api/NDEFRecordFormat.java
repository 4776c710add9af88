/*
 * Describes a type-length-value layout: a header offset plus the byte widths of the type and
 * length fields. It also detects which layout a byte array follows. isSpecifiedFormat tests one
 * layout by walking every entry. determineRecordFormat tries four fixed layouts in order and
 * returns the first that fits, or else an instance whose isFormatValid is false.
 */
package com.hp.android.printservice.nfc.parser.api;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class NDEFRecordFormat {
	public final int mOffset;
	public final int mTypeNumBytes;
	public final int mLengthNumBytes;

	public NDEFRecordFormat(int offset, int typeNumBytes, int lengthNumBytes)
			throws IllegalArgumentException {
		super();
		if (offset < 0 || typeNumBytes <= 0 || lengthNumBytes <= 0) {
			throw new IllegalArgumentException("invalid parameters");
		}
		mOffset = offset;
		mTypeNumBytes = typeNumBytes;
		mLengthNumBytes = lengthNumBytes;
	}

	/**
	 * The -1 fields mark the no-layout-found result, which the public constructor cannot produce.
	 */
	private NDEFRecordFormat() {
		super();
		mOffset = -1;
		mTypeNumBytes = -1;
		mLengthNumBytes = -1;
	}

	public boolean isFormatValid() {
		return mOffset >= 0 && mTypeNumBytes > 0 && mLengthNumBytes > 0;
	}

	/**
	 * Returns a format only when the entries use up the data exactly after the offset. A declared
	 * length past the end, a partial type or length field, or an offset beyond the data gives
	 * null. Data exactly as long as the offset matches, with no entries.
	 */
	public static NDEFRecordFormat isSpecifiedFormat(final byte[] data,
			final int offset, final int typeLength, final int lengthLength) {
		NDEFRecordFormat attributeTLFormat = null;
		int availableDataLength;
		int processedLength = 0;
        int totalBytes = data.length;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        if (totalBytes >= offset) {
            int dataLength;
            processedLength += offset;
            availableDataLength = totalBytes - processedLength;
            while (availableDataLength > 0) {
                if (availableDataLength >= (typeLength + lengthLength)) {
                    try {
                        processedLength += typeLength;
                        availableDataLength -= typeLength;
                        switch (lengthLength) {
                            case 2:
                                // Lengths are treated as unsigned, so a short of -1 becomes 65535
                                // and a byte 0xC8 becomes 200; a four-byte length is used as read.
                                dataLength = byteBuffer.getShort(processedLength);
                                if (dataLength < 0) {
                                    dataLength += 64 * 1024;
                                }
                                break;
                            case 4:
                                dataLength = byteBuffer.getInt(processedLength);
                                break;
                            default:
                                dataLength = data[processedLength];
                                if (dataLength < 0) {
                                    dataLength += 256;
                                }
                        }
                        processedLength += lengthLength;
                        availableDataLength -= lengthLength;
                        if (availableDataLength >= dataLength) {
                            processedLength += dataLength;
                            availableDataLength -= dataLength;
                        } else {
                            // not enough data available
                            return attributeTLFormat;
                        }
                    } catch (IndexOutOfBoundsException | BufferUnderflowException eObj) {
                        return attributeTLFormat;
                    }
                } else {
                    return attributeTLFormat;
                }
            }
			if (availableDataLength == 0) {
				attributeTLFormat = new NDEFRecordFormat(offset, typeLength, lengthLength);
			}
		}
		return attributeTLFormat;
	}

	/**
	 * Order matters because several layouts can fit the same bytes; empty data, for instance,
	 * already matches offset 0 with two-byte fields. At most one candidate is ever added, so the
	 * size check picks it whenever a layout matched.
	 */
	public static NDEFRecordFormat determineRecordFormat(final byte[] data) {
		ArrayList<NDEFRecordFormat> candidates = new ArrayList<>();
		if (data != null) {
			NDEFRecordFormat format;
			format = isSpecifiedFormat(data, 0, 2, 2);
			if (format != null) {
				candidates.add(format);
			} else {
				format = isSpecifiedFormat(data, 0, 1, 1);
				if (format != null) {
					candidates.add(format);
				} else {
					format = isSpecifiedFormat(data, 2, 1, 1);
					if (format != null) {
						candidates.add(format);
					} else {
						format = isSpecifiedFormat(data, 4, 4, 2);
						if (format != null) {
							candidates.add(format);
						}
					}
				}
			}
		}
		return (candidates.size() == 1) ? candidates.get(0) : new NDEFRecordFormat();
	}
}
