/*
 * Tag constants shared by the SNMP encoder, decoder and variable list, plus a check for an INTEGER
 * header that tolerates null.
 */
package com.hp.esupplies.supplyState.SNMP;

/**
 * BER tags of the types that SNMP messages carry.
 */
final class SNMPTypeUtils {
	static final byte kINTEGER = 0x02;
	static final byte kOCTET_STRING = 0x04;
	static final byte kNULL = 0x05;
	static final byte kOBJECT_IDENTIFIER = 0x06;
	static final byte kSEQUENCE = 0x30;
	// SNMPv2-SMI application types that hold integers
	static final byte kCOUNTER32 = 0x41;
	static final byte kGAUGE32 = 0x42;
	static final byte kTIMETICKS = 0x43;

	/**
	 * A null header, as decodeHeader returns for cut data, gives false.
	 */
	static boolean isPrimitiveInteger(SNMPDecoder.HeaderInfo aHeaderInfo) {
		return (aHeaderInfo != null) && (aHeaderInfo.type == kINTEGER);
	}

	private SNMPTypeUtils() {
	}
}
