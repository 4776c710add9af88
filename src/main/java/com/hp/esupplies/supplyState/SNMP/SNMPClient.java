/*
 * Walks an SNMP MIB subtree on one agent using SNMPv1 GETNEXT requests over UDP. walk opens a
 * fresh socket per call and loops, each time asking for the OID after the last one returned.
 * getNext builds the message body with SNMPEncoder, wraps it in an outer SEQUENCE, sends it, and
 * reads datagrams until one decodes to a PDU whose request id matches the counter. decodeMessage
 * checks the outer SEQUENCE, version and community headers before handing the rest to SNMPPDU. The
 * request id counter is the only state shared between calls, so one client is meant for one thread
 * at a time.
 */
package com.hp.esupplies.supplyState.SNMP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;

/**
 * Asks one SNMP agent for values, in SNMPv1 messages over UDP: SEQUENCE { version, community, PDU }.
 */
public final class SNMPClient {
	/**
	 * PDU tag of GetNextRequest: context-specific class, constructed, number 1.
	 */
	private static final int kGET_NEXT_REQUEST = 0xA1;
	/**
	 * error-status value noSuchName in an SNMPv1 response.
	 */
	private static final int kNO_SUCH_NAME = 2;

	private final InetSocketAddress fAgent;
	private final String fCommunity;
	private final int fTimeout;
	/**
	 * Incremented before each request, so the first id sent is 1; replies are matched against its
	 * current value.
	 */
	private int fRequestId = 0;

	public SNMPClient(InetAddress anAddress, int aPort, String aCommunity, int aTimeout) {
		fAgent = new InetSocketAddress(anAddress, aPort);
		fCommunity = aCommunity;
		fTimeout = aTimeout;
	}

	/**
	 * Walks the subtree under aRootOID with GETNEXT requests.
	 *
	 * @return the values (Integer, String or null) by OID, in the agent's order
	 * @throws IOException when the agent does not answer in time or answers with an error
	 */
	public LinkedHashMap<String, Object> walk(String aRootOID) throws IOException {
		final LinkedHashMap<String, Object> theValues = new LinkedHashMap<String, Object>();
		// Binds to an ephemeral port; the finally block closes it even when a timeout or an error
		// ends the walk.
		final DatagramSocket theSocket = new DatagramSocket();
		try {
			// Each receive waits at most fTimeout ms; as DatagramSocket defines it, 0 would wait
			// forever.
			theSocket.setSoTimeout(fTimeout);
			String theOID = aRootOID;
			while (true) {
				final SNMPPDU theResponse = getNext(theSocket, theOID);
				// an SNMPv1 agent answers noSuchName past the end of its MIB
				if (theResponse.getErrorStatus() == kNO_SUCH_NAME) {
					break;
				}
				// Any other error, or a reply that does not hold exactly one binding, ends the
				// walk with an IOException, and the values gathered so far are discarded.
				if ((theResponse.getErrorStatus() != 0) || (theResponse.getVariablesList().size() != 1)) {
					throw new IOException("SNMP error " + theResponse.getErrorStatus());
				}
				// The next request starts from the OID just returned; e.g. walking
				// 1.3.6.1.2.1.43.11.1.1 first asks for the root itself and gets its first leaf,
				// such as 1.3.6.1.2.1.43.11.1.1.5.1.1.
				theOID = theResponse.getVariablesList().getOID(0);
				// The added dot keeps a sibling such as 1.3.6.1.2.1.43.11.1.10 from passing as
				// part of 1.3.6.1.2.1.43.11.1.1; the first OID outside the subtree ends the walk
				// and is not stored.
				if (!theOID.startsWith(aRootOID + ".")) {
					break;
				}
				// LinkedHashMap keeps the order in which the agent returned the OIDs.
				theValues.put(theOID, theResponse.getVariablesList().getValue(0));
			}
		} finally {
			theSocket.close();
		}
		return theValues;
	}

	private SNMPPDU getNext(DatagramSocket aSocket, String anOID) throws IOException {
		// Pre-increment gives each request a new id within this client.
		final SNMPPDU theRequest = new SNMPPDU(kGET_NEXT_REQUEST, ++fRequestId);
		theRequest.getVariablesList().addVariable(anOID, null);

		// Version, community and PDU are written one after another here, and this body becomes the
		// contents of the outer SEQUENCE below.
		final SNMPEncoder theBodyEncoder = new SNMPEncoder(256);
		theBodyEncoder.encodeIntValue(0, SNMPTypeUtils.kINTEGER); // version-1
		// The community goes as an OCTET STRING holding its UTF-8 bytes.
		theBodyEncoder.appendData(fCommunity.getBytes("UTF-8"), SNMPTypeUtils.kOCTET_STRING);
		theRequest.encode(theBodyEncoder);
		final SNMPEncoder theEncoder = new SNMPEncoder(256);
		// Wrapping comes last because a BER length must be known before the contents are written.
		theEncoder.appendData(theBodyEncoder.getData(), SNMPTypeUtils.kSEQUENCE);
		final byte[] theData = theEncoder.getData();
		aSocket.send(new DatagramPacket(theData, theData.length, fAgent));

		// answers to earlier requests are skipped; a silent agent ends in SocketTimeoutException
		final byte[] theBuffer = new byte[65535];
		// null also stands for a datagram that did not decode as an SNMP message, and such a
		// datagram is skipped as well.
		SNMPPDU theResponse = null;
		while ((theResponse == null) || (theResponse.getRequestId() != fRequestId)) {
			// A new packet each time, because receive shrinks a packet's length to the datagram it
			// got, and a reused one would cut later replies.
			final DatagramPacket thePacket = new DatagramPacket(theBuffer, theBuffer.length);
			aSocket.receive(thePacket);
			// Only the first getLength bytes are read, so leftovers from a longer earlier datagram
			// are ignored.
			theResponse = decodeMessage(new SNMPDecoder(theBuffer, thePacket.getLength()));
		}
		return theResponse;
	}

	private static SNMPPDU decodeMessage(SNMPDecoder aDecoder) throws IOException {
		// Each check returns null rather than throwing, so getNext keeps waiting for a well-formed
		// reply.
		final SNMPDecoder.HeaderInfo theMessageHeaderInfo = aDecoder.decodeHeader();
		if ((theMessageHeaderInfo == null) || (theMessageHeaderInfo.type != SNMPTypeUtils.kSEQUENCE)) {
			return null;
		}
		final SNMPDecoder.HeaderInfo theVersionHeaderInfo = aDecoder.decodeHeader();
		// The version is read and dropped; any value that fits an int is accepted.
		if (!SNMPTypeUtils.isPrimitiveInteger(theVersionHeaderInfo) || (aDecoder.decodeInteger(theVersionHeaderInfo.length) == null)) {
			return null;
		}
		final SNMPDecoder.HeaderInfo theCommunityHeaderInfo = aDecoder.decodeHeader();
		if ((theCommunityHeaderInfo == null) || (theCommunityHeaderInfo.type != SNMPTypeUtils.kOCTET_STRING)) {
			return null;
		}
		// The community is skipped, never compared with fCommunity.
		aDecoder.decodeData(theCommunityHeaderInfo.length);
		return SNMPPDU.decodePDU(aDecoder);
	}
}
