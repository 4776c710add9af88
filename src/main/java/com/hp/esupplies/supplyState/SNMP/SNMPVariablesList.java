/*
 * Keeps OIDs and values in two parallel lists of equal length, since addVariable is the only way
 * to add. encode writes the list for a request, wrapping each pair in a SEQUENCE and the whole in
 * another. decodeVariablesList reads a response with SNMPDecoder, stepping into each SEQUENCE and
 * reading the OID and then the value. Index i of getOID and of getValue refers to the same
 * binding.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The variable bindings of a PDU: a SEQUENCE of (OBJECT IDENTIFIER, value) SEQUENCEs. Values are
 * Integer (INTEGER, Counter32, Gauge32, TimeTicks), String (OCTET STRING as UTF-8, or an OBJECT
 * IDENTIFIER in dotted form) or null (NULL, as in requests, and the SNMPv2 exceptions such as
 * noSuchObject).
 */
final class SNMPVariablesList {
	private final ArrayList<String> fOIDs = new ArrayList<String>();
	private final ArrayList<Object> fValues = new ArrayList<Object>();

	void addVariable(String anOID, Object aValue) {
		fOIDs.add(anOID);
		fValues.add(aValue);
	}

	int size() {
		return fOIDs.size();
	}

	String getOID(int anIndex) {
		return fOIDs.get(anIndex);
	}

	Object getValue(int anIndex) {
		return fValues.get(anIndex);
	}

	/**
	 * Writes each variable with a NULL value, as requests carry them.
	 */
	void encode(SNMPEncoder anEncoder) throws IOException {
		// Inner items are encoded first because each SEQUENCE's length must be known before it is
		// written.
		final SNMPEncoder theListEncoder = new SNMPEncoder(1024);
		for (int i = 0; i < fOIDs.size(); i++) {
			final SNMPEncoder theVariableEncoder = new SNMPEncoder(256);
			theVariableEncoder.encodeOID(fOIDs.get(i));
			// Every value is an empty NULL (tag 0x05, length 0), whatever value was added.
			theVariableEncoder.appendData(new byte[0], SNMPTypeUtils.kNULL);
			theListEncoder.appendData(theVariableEncoder.getData(), SNMPTypeUtils.kSEQUENCE);
		}
		anEncoder.appendData(theListEncoder.getData(), SNMPTypeUtils.kSEQUENCE);
	}

	/**
	 * Returns null when the list or one of its variables is malformed or cut.
	 */
	static SNMPVariablesList decodeVariablesList(SNMPDecoder aDecoder) throws IOException {
		final SNMPDecoder.HeaderInfo theListHeaderInfo = aDecoder.decodeHeader();
		if ((theListHeaderInfo == null) || (theListHeaderInfo.type != SNMPTypeUtils.kSEQUENCE)) {
			return null;
		}
		// End of the list's contents; the loop runs until the cursor reaches this position.
		final int theListEnd = aDecoder.getPosition() + theListHeaderInfo.length;
		final SNMPVariablesList theList = new SNMPVariablesList();
		while (aDecoder.getPosition() < theListEnd) {
			final SNMPDecoder.HeaderInfo theVariableHeaderInfo = aDecoder.decodeHeader();
			final boolean isVariable = (theVariableHeaderInfo != null) && (theVariableHeaderInfo.type == SNMPTypeUtils.kSEQUENCE);
			final SNMPDecoder.HeaderInfo theOIDHeaderInfo = isVariable ? aDecoder.decodeHeader() : null;
			final boolean isOID = (theOIDHeaderInfo != null) && (theOIDHeaderInfo.type == SNMPTypeUtils.kOBJECT_IDENTIFIER);
			final String theOID = isOID ? aDecoder.decodeOID(theOIDHeaderInfo.length) : null;
			final SNMPDecoder.HeaderInfo theValueHeaderInfo = (theOID != null) ? aDecoder.decodeHeader() : null;
			// Each step above runs only if the one before succeeded, so this single check covers a
			// missing SEQUENCE, a missing or wrongly tagged OID, a cut OID and a missing value
			// header.
			if (theValueHeaderInfo == null) {
				return null;
			}
			// A value that cannot be read, such as an INTEGER too large for an int, is stored as
			// null instead of ending the list.
			theList.addVariable(theOID, decodeValue(aDecoder, theValueHeaderInfo));
		}
		return theList;
	}

	private static Object decodeValue(SNMPDecoder aDecoder, SNMPDecoder.HeaderInfo aHeaderInfo) throws IOException {
		// Any tag not listed has its contents skipped in the default branch, so the cursor lands
		// on the next item.
		switch (aHeaderInfo.type) {
		case SNMPTypeUtils.kINTEGER:
		case SNMPTypeUtils.kCOUNTER32:
		case SNMPTypeUtils.kGAUGE32:
		case SNMPTypeUtils.kTIMETICKS:
			return aDecoder.decodeInteger(aHeaderInfo.length);
		case SNMPTypeUtils.kOCTET_STRING:
			// Octets that are not valid UTF-8 are replaced by the String constructor, not
			// rejected.
			return new String(aDecoder.decodeData(aHeaderInfo.length), "UTF-8");
		case SNMPTypeUtils.kOBJECT_IDENTIFIER:
			return aDecoder.decodeOID(aHeaderInfo.length);
		default:
			aDecoder.decodeData(aHeaderInfo.length);
			return null;
		}
	}
}
