/*
 * Holds one SNMP PDU (command type, request id, error status, error index and variable bindings)
 * and converts it to and from its encoded form through SNMPDecoder and SNMPEncoder. decodePDU
 * reads the parts in stream order from a decoder already positioned at the PDU header, and gives
 * null for a malformed part. The two-argument constructor builds an outgoing PDU that encode then
 * writes.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.IOException;

final class SNMPPDU {
	private final int fCommand;
	private final int fRequestId;
	private final int fErrorStatus;
	private final int fErrorIndex;
	private final SNMPVariablesList fVariablesList;
	
	public int getCommand() {
		return fCommand;
	}
	
	public int getRequestId() {
		return fRequestId;
	}
	
	public int getErrorStatus() {
		return fErrorStatus;
	}
	
	public int getErrorIndex() {
		return fErrorIndex;
	}
	
	public SNMPVariablesList getVariablesList() {
		return fVariablesList;
	}
	
	/**
	 * Each decodeHeader call consumes bytes, so the order of reads (request id, error status,
	 * error index, variables) must match the stream. A null decoder, a zero-length PDU, a
	 * non-integer header or an undecodable variables list each give null rather than an exception.
	 * IOExceptions thrown by the decoder still propagate.
	 */
	static SNMPPDU decodePDU(SNMPDecoder aDecoder) throws IOException {
		SNMPPDU theResultPDU = null;
		Integer theRequestId = null;
		Integer theErrorStatus = null;
		Integer theErrorIndex = null;
        
        final SNMPDecoder.HeaderInfo theHeaderInfo = (aDecoder != null)? aDecoder.decodeHeader() : null;
        
        if ((theHeaderInfo != null) && (theHeaderInfo.length != 0)) {
        	int theCommand = theHeaderInfo.type;
        	
        	// Maps a negative signed type byte into 0–255, so -96 becomes 160. encode's byte cast
        	// turns 160 back into -96.
        	if (theCommand < 0) {
        		theCommand += 256;
        	}
        	
			final SNMPDecoder.HeaderInfo theRequestIdHeaderInfo = aDecoder.decodeHeader();
			final boolean isRequestIdHeaderInfoCorrect = SNMPTypeUtils.isPrimitiveInteger(theRequestIdHeaderInfo);
			
			theRequestId = isRequestIdHeaderInfoCorrect? aDecoder.decodeInteger(theRequestIdHeaderInfo.length) : null;
			
			if (theRequestId != null) {
				final SNMPDecoder.HeaderInfo theErrorStatusHeaderInfo = aDecoder.decodeHeader();
				final boolean isErrorStatusHeaderInfoCorrect = SNMPTypeUtils.isPrimitiveInteger(theErrorStatusHeaderInfo);
				
				theErrorStatus = isErrorStatusHeaderInfoCorrect? aDecoder.decodeInteger(theErrorStatusHeaderInfo.length) : null;
				
				if (theErrorStatus != null) {
					final SNMPDecoder.HeaderInfo theErrorIndexHeaderInfo = aDecoder.decodeHeader();
					final boolean isErrorIndexHeaderInfoCorrect = SNMPTypeUtils.isPrimitiveInteger(theErrorIndexHeaderInfo);
					
					theErrorIndex = isErrorIndexHeaderInfoCorrect? aDecoder.decodeInteger(theErrorIndexHeaderInfo.length) : null;
					
					if (theErrorIndex != null) {
						final SNMPVariablesList theVariablesList = SNMPVariablesList.decodeVariablesList(aDecoder);
						
						if (theVariablesList != null) {
							theResultPDU = new SNMPPDU(theCommand, theRequestId.intValue(), theErrorStatus.intValue(), theErrorIndex.intValue(), theVariablesList);
						}
					}
				}
			}
        }
        
		return theResultPDU;
	}
	
	/**
	 * Starts with zero error status, zero error index and an empty variables list, as for a new
	 * request.
	 */
	SNMPPDU(int aCommand, int aRequestId) {
		this(aCommand, aRequestId, 0, 0, new SNMPVariablesList());
	}
	
    /**
     * The body is built in its own encoder first, so appendData receives the complete body bytes
     * together with the command as the type byte.
     */
    void encode(SNMPEncoder anEncoder) throws IOException {
        SNMPEncoder theBodyEncoder = new SNMPEncoder(1024);

        theBodyEncoder.encodeIntValue(fRequestId, SNMPTypeUtils.kINTEGER);
        theBodyEncoder.encodeIntValue(fErrorStatus, SNMPTypeUtils.kINTEGER);
        theBodyEncoder.encodeIntValue(fErrorIndex, SNMPTypeUtils.kINTEGER);
        
        fVariablesList.encode(theBodyEncoder);
        
        final byte[] theBodyData = theBodyEncoder.getData();
        
        anEncoder.appendData(theBodyData, (byte)fCommand);
    }
	
	private SNMPPDU(int aCommand, int aRequestId, int anErrorStatus, int anErrorIndex, SNMPVariablesList aVariablesList) {
		fCommand = aCommand;
		fRequestId = aRequestId;
		fErrorStatus = anErrorStatus;
		fErrorIndex = anErrorIndex;
		fVariablesList = aVariablesList;
	}
}
