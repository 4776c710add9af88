/*
 * Builds BER output in an in-memory buffer; every write goes through appendData, which puts the
 * tag, the length and the contents in sequence. Constructed items are made by encoding their inner
 * items with a separate encoder and passing its getData() to appendData with a SEQUENCE or PDU
 * tag, since the length must be known first.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Writes BER (ASN.1 basic encoding rules) items, each a tag, a length and the contents, one
 * after another.
 */
final class SNMPEncoder {
	/**
	 * Grows as needed; aCapacity is only the starting size.
	 */
	private final ByteArrayOutputStream fData;

	SNMPEncoder(int aCapacity) {
		fData = new ByteArrayOutputStream(aCapacity);
	}

	byte[] getData() {
		// A copy of what has been written so far; later writes do not change it.
		return fData.toByteArray();
	}

	/**
	 * Writes aData as the contents of one item tagged aTag. A length below 128 takes one octet;
	 * a longer one takes 0x80 plus the count of the octets that follow, e.g. 300 is 0x82 0x01 0x2C.
	 */
	void appendData(byte[] aData, byte aTag) throws IOException {
		fData.write(aTag);
		final int theLength = aData.length;
		// Short form for lengths 0 to 127.
		if (theLength < 0x80) {
			fData.write(theLength);
		} else {
			int theOctetsCount = 1;
			// Counts the octets the length needs: 300 >>> 8 is 1 and 300 >>> 16 is 0, so two
			// octets.
			while ((theLength >>> (8 * theOctetsCount)) != 0) {
				theOctetsCount++;
			}
			fData.write(0x80 | theOctetsCount);
			for (int i = theOctetsCount - 1; i >= 0; i--) {
				// write keeps only the low eight bits of its int, so each shift yields one octet,
				// high octet first.
				fData.write(theLength >>> (8 * i));
			}
		}
		fData.write(aData);
	}

	/**
	 * Two's complement in the fewest octets, e.g. 128 is 0x00 0x80 and -129 is 0xFF 0x7F.
	 */
	void encodeIntValue(int aValue, byte aTag) throws IOException {
		// toByteArray already gives the minimal two's complement form, so 0 becomes the single
		// octet 0x00.
		appendData(BigInteger.valueOf(aValue).toByteArray(), aTag);
	}

	/**
	 * Writes dotted text such as "1.3.6.1.2.1.1.5.0" as an OBJECT IDENTIFIER. The first two arcs
	 * share one sub-identifier (40 * first + second); each sub-identifier is written in base 128,
	 * the high bit set on every octet but its last.
	 */
	void encodeOID(String anOID) throws IOException {
		// With a single arc the loop below never runs and the OID has empty contents.
		final String[] theArcs = anOID.split("\\.");
		final ByteArrayOutputStream theContents = new ByteArrayOutputStream();
		for (int i = 1; i < theArcs.length; i++) {
			final long theSubId = Long.parseLong(theArcs[i]) + ((i == 1) ? 40 * Long.parseLong(theArcs[0]) : 0);
			// Emits the 7-bit groups above the lowest, high group first, each with 0x80 set;
			// leading zero groups are skipped, but a zero group in the middle is still written.
			// E.g. 311 gives 0x82 here.
			for (int theShift = 63; theShift > 0; theShift -= 7) {
				if ((theSubId >> theShift) != 0) {
					theContents.write((int) (theSubId >> theShift) & 0x7F | 0x80);
				}
			}
			// The last group has its high bit clear, which ends the sub-identifier, e.g. 0x37 for
			// 311.
			theContents.write((int) theSubId & 0x7F);
		}
		appendData(theContents.toByteArray(), SNMPTypeUtils.kOBJECT_IDENTIFIER);
	}
}
