/*
 * Reads a BER byte buffer front to back with one cursor, fPosition, shared by all the methods.
 * Callers alternate decodeHeader with a contents read (decodeInteger, decodeOID or decodeData) of
 * exactly the header's length; reading a constructed item's header without its contents steps into
 * it. Header problems come back as null, while a contents read past fLimit throws EOFException.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Reads BER items from a received message. A header read stops at the item's contents, so the
 * items of a constructed one (a SEQUENCE or a PDU) follow it directly.
 */
final class SNMPDecoder {
	static final class HeaderInfo {
		/**
		 * The raw tag octet, class and constructed bits included, e.g. 0x30 for SEQUENCE.
		 */
		byte type;
		/**
		 * Count of contents octets, already checked to end at or before fLimit.
		 */
		int length;
	}

	private final byte[] fData;
	/**
	 * Bytes at or past fLimit are never read, so a larger reused buffer can be passed in.
	 */
	private final int fLimit;
	private int fPosition;

	SNMPDecoder(byte[] aData, int aLength) {
		fData = aData;
		fLimit = aLength;
	}

	int getPosition() {
		return fPosition;
	}

	/**
	 * Reads a tag and a length. Returns null when the data ends first, for an indefinite or an
	 * over-long length, and when the contents would run past the end (a truncated message).
	 */
	HeaderInfo decodeHeader() throws IOException {
		// Two octets are the least a header takes: the tag and one length octet.
		if (fLimit - fPosition < 2) {
			return null;
		}
		final HeaderInfo theHeaderInfo = new HeaderInfo();
		theHeaderInfo.type = fData[fPosition++];
		int theLength = fData[fPosition++] & 0xFF;
		// Long form: the low seven bits count the length octets that follow, e.g. 0x82 0x01 0x2C
		// is 300.
		if (theLength > 0x7F) {
			int theOctetsCount = theLength & 0x7F;
			// Zero octets is the indefinite form; more than four would not fit an int.
			if ((theOctetsCount == 0) || (theOctetsCount > 4) || (theOctetsCount > fLimit - fPosition)) {
				return null;
			}
			for (theLength = 0; theOctetsCount > 0; theOctetsCount--) {
				// Four octets can set the sign bit, e.g. 0x84 0xFF 0xFF 0xFF 0xFF gives -1, which
				// the check below rejects.
				theLength = (theLength << 8) | (fData[fPosition++] & 0xFF);
			}
		}
		if ((theLength < 0) || (theLength > fLimit - fPosition)) {
			return null;
		}
		theHeaderInfo.length = theLength;
		return theHeaderInfo;
	}

	/**
	 * Reads aLength octets as a two's complement integer, e.g. 0xFF 0x7F is -129. Returns null
	 * for no octets or a value outside the int range.
	 */
	Integer decodeInteger(int aLength) throws IOException {
		final byte[] theOctets = decodeData(aLength);
		// BigInteger reads the octets as big-endian two's complement.
		final BigInteger theValue = (aLength > 0) ? new BigInteger(theOctets) : null;
		// bitLength below 32 means the value fits an int: 0x00 0x80 0x00 0x00 0x00, which is 2^31,
		// has bitLength 32 and gives null, while -2^31 has bitLength 31 and passes.
		return ((theValue != null) && (theValue.bitLength() < 32)) ? Integer.valueOf(theValue.intValue()) : null;
	}

	/**
	 * Reads an OBJECT IDENTIFIER's contents as dotted text; null if its last sub-identifier is cut.
	 */
	String decodeOID(int aLength) throws IOException {
		final byte[] theOctets = decodeData(aLength);
		final StringBuilder theBuilder = new StringBuilder();
		long theSubId = 0;
		for (byte theOctet : theOctets) {
			// Seven payload bits per octet; a set high bit means more octets follow.
			theSubId = (theSubId << 7) | (theOctet & 0x7F);
			// A clear high bit, i.e. a non-negative byte, ends the sub-identifier.
			if (theOctet >= 0) {
				if (theBuilder.length() == 0) {
					// The first sub-identifier carries two arcs: below 80 it is 40*first+second
					// with first 0 or 1, and from 80 up the first arc is 2, e.g. 43 gives 1.3 and
					// 100 gives 2.20.
					final long theFirstArc = Math.min(theSubId / 40, 2);
					theBuilder.append(theFirstArc).append('.').append(theSubId - 40 * theFirstArc);
				} else {
					theBuilder.append('.').append(theSubId);
				}
				theSubId = 0;
			}
		}
		// An empty OID, or one whose last octet still has its high bit set, gives null even though
		// earlier arcs were built.
		return ((aLength > 0) && (theOctets[aLength - 1] >= 0)) ? theBuilder.toString() : null;
	}

	/**
	 * Reads aLength octets of contents; throws EOFException when the data ends first.
	 */
	byte[] decodeData(int aLength) throws IOException {
		// Negative lengths are rejected along with overruns.
		if ((aLength < 0) || (aLength > fLimit - fPosition)) {
			throw new EOFException();
		}
		// A copy, so the returned array is unaffected if the buffer is reused.
		final byte[] theData = Arrays.copyOfRange(fData, fPosition, fPosition + aLength);
		fPosition += aLength;
		return theData;
	}
}
