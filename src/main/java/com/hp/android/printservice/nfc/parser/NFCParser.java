/*
 * Wraps an NFCDataParser, rebuilt from a Bundle or a Parcel, and answers questions about the first
 * NDEF message it holds. isValid checks that the message has a handover select whose first
 * alternate carrier points to a TYPE_CC record and lists both a TYPE_NI and a TYPE_V record among
 * its auxiliary references. Each query method calls isValid first and returns an empty list, null
 * or false when it fails, so the indexing into the handover select structure can skip its own
 * checks. The name and device getters reparse one record's raw payload with fixed format arguments
 * and replace that record's attribute map in place, so querying changes state held by the shared
 * message parser.
 */
package com.hp.android.printservice.nfc.parser;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.hp.android.printservice.nfc.parser.api.AlternateCarrierRecord;
import com.hp.android.printservice.nfc.parser.api.HandoverSelectRecord;
import com.hp.android.printservice.nfc.parser.api.NDEFMessageParser;
import com.hp.android.printservice.nfc.parser.api.NDEFParsedRecordPair;
import com.hp.android.printservice.nfc.parser.api.NDEFRecordAttribute;
import com.hp.android.printservice.nfc.parser.api.NDEFRecordAttributeMap;
import com.hp.android.printservice.nfc.parser.api.NDEFRecordFormat;
import com.hp.android.printservice.nfc.parser.api.NFCDataParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses NFC payload within NDEF messages.
 * see {@link NDEFMessageParser} documentation for more information.
 */
public class NFCParser implements Parcelable {

    /**
     * Carrier Configuration record type.
     */
    private static final byte TYPE_CC[] = {
            (byte) 0x43, (byte) 0x63
    };
    /**
     * Network Interface record type.
     */
    private static final byte TYPE_NI[] = {
            (byte) 0x4E, (byte) 0x69
    };
    /**
     * Verb record type; its payload describes the requested actions.
     */
    private static final byte TYPE_V[] = {
            (byte) 0x56
    };
    /**
     * Network Interface attribute holding the IPv4 address.
     */
    private static final byte NI_ATTRIBUTE_IPv4[] = {
            (byte) 0x03
    };
    /**
     * Peer to peer record type.
     */
    private static final byte TYPE_P2P[] = {
            (byte) 'a', (byte) 'p', (byte) 'p', (byte) 'l', (byte) 'i', (byte) 'c', (byte) 'a',
            (byte) 't', (byte) 'i', (byte) 'o', (byte) 'n', (byte) '/', (byte) 'v', (byte) 'n',
            (byte) 'd', (byte) '.', (byte) 'w', (byte) 'f', (byte) 'a', (byte) '.', (byte) 'p',
            (byte) '2', (byte) 'p',
    };
    /**
     * P2P device info attribute. The first six bytes are the P2P Device Address, the remaining bytes are the SSID.
     */
    private static final byte P2P_DEVICE_ADDRESS_ATTRIBUTE[] = {
            (byte) 0x0F,
    };

    /**
     * HP specific record containing information about device
     */
    private static final byte TYPE_HP_DEVICE[] = {
            (byte) 'a', (byte) 'p', (byte) 'p', (byte) 'l', (byte) 'i', (byte) 'c', (byte) 'a',
            (byte) 't', (byte) 'i', (byte) 'o', (byte) 'n', (byte) '/', (byte) 'v', (byte) 'n',
            (byte) 'd', (byte) '.', (byte) 'h', (byte) 'p', (byte) '.', (byte) 'i', (byte) 'o',
            (byte) '.', (byte) 'd', (byte) 'e', (byte) 'v', (byte) 'i', (byte) 'c', (byte) 'e',
    };
    /**
     * Key read by getBonjourName from the TYPE_HP_DEVICE record after its payload is reparsed; it
     * has to equal, byte for byte and in length, the key that parse produces.
     */
    private static final byte DEVICE_NAME_ATTRIBUTE[] = {
            0x10, 0x11
    };

    /**
     * HP specific record supplying the hostname of the device
     */
    private static final byte TYPE_HP_NET_SVC[] = {
            (byte) 'a', (byte) 'p', (byte) 'p', (byte) 'l', (byte) 'i', (byte) 'c', (byte) 'a',
            (byte) 't', (byte) 'i', (byte) 'o', (byte) 'n', (byte) '/', (byte) 'v', (byte) 'n',
            (byte) 'd', (byte) '.', (byte) 'h', (byte) 'p', (byte) '.', (byte) 'n', (byte) 'e',
            (byte) 't', (byte) 's', (byte) 'v', (byte) 'c',
    };
    /**
     * Key read by getHostname from the TYPE_HP_NET_SVC record after its payload is reparsed with
     * the same format arguments as in getBonjourName.
     */
    private static final byte HOSTNAME_ATTRIBUTE[] = {0x25, 0x09};

    /**
     * Device Information record type.
      */
    private static final byte TYPE_DI[] = {
            'D', 'i',
    };
    /**
     * Single-byte key read by getDeviceInfo from the TYPE_DI record, which is parsed with format
     * arguments that differ from the two-byte-key records above.
     */
    private static final byte VENDOR_ATTRIBUTE[] = {
            0x01
    };
    private static final byte MODEL_ATTRIBUTE[] = {
            0x02
    };


    /**
     * The only state of this class; only message index 0 is ever consulted, and this object alone
     * is what writeToParcel stores.
     */
    private final NFCDataParser mNFCDataParser;

    public NFCParser(Bundle bundle) {
        mNFCDataParser = new NFCDataParser(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the data parser is written, and the private Parcel constructor reads back exactly
        // this one parcelable, so the two must change together.
        parcel.writeParcelable(mNFCDataParser, flags);
    }

    public static final Creator<NFCParser> CREATOR = new Creator<NFCParser>() {
        @Override
        public NFCParser createFromParcel(Parcel parcel) {
            return new NFCParser(parcel);
        }

        @Override
        public NFCParser[] newArray(int size) {
            return new NFCParser[size];
        }
    };

    private NFCParser(Parcel in) {
        // Mirrors writeToParcel, using the NFCDataParser class loader so the nested parcelable can
        // be recreated.
        mNFCDataParser = in.readParcelable(NFCDataParser.class.getClassLoader());
    }

    /**
     * Collects one entry per qualifying verb record referenced by the first alternate carrier, so
     * two matching verb records yield "PRINT" twice.
     */
    public ArrayList<String> getActions() {
        ArrayList<String> actions = new ArrayList<>();
        if (isValid()) {
            // Indexing without null checks relies on isValid having returned true, which requires
            // a non-null message parser, a handover select and a non-empty carrier list.
            AlternateCarrierRecord record = mNFCDataParser.getMessageParser(0).getMessageHandoverSelect().mAlternateCarrierList.get(0);
            for (byte[] recordID : record.mAuxRecords) {
                NDEFParsedRecordPair recordPair = mNFCDataParser.getMessageParser(0).getParsedRecordByID(recordID);
                if (recordPair != null && Arrays.equals(recordPair.getRecord().getType(), TYPE_V)) {
                    byte[] actionsData = recordPair.getRecord().getPayload();
                    // A verb payload must begin with 0x01 before the next bytes are tested; for
                    // example {0x01, 0x01, 0x03} adds "PRINT", while {0x01, 0x01} is too short
                    // (length 2) and adds nothing.
                    if (actionsData != null && actionsData.length > 0 && actionsData[0] == 0x01) {
                        // the byte sequence 0x01 0x01 0x03 requests printing
                        if ((actionsData.length > 2 &&  actionsData[2] == 0x03) && actionsData[1] == 0x01) {
                            actions.add("PRINT");
                        }
                    }
                }
            }
        }
        return actions;
    }

    /**
     * Manually parses the P2P record payload: a length-prefixed block of device attributes, optionally followed by a
     * second length-prefixed block of attributes.
     */
    private void updateWifiDirectRecord() {
        NDEFMessageParser messageParser = mNFCDataParser.getMessageParser(0);
        if (messageParser != null) {
            NDEFParsedRecordPair p2pRecordPair = messageParser.getParsedRecord(TYPE_P2P);
            if (p2pRecordPair != null) {
                int cursor = 0;
                byte[] p2pPayload = p2pRecordPair.getRecord().getPayload();
                // Fewer than two bytes cannot hold the leading length field, so the attribute map
                // from the generic parse is left as it was.
                if (p2pPayload == null || p2pPayload.length < 2) {
                    return;
                }
                ByteBuffer buf = ByteBuffer.wrap(p2pPayload);
                // ByteBuffer reads big-endian, and the mask turns the short into an unsigned
                // 0–65535 length; bytes 0x00 0x0A give 10, so the first block spans bytes 2 to 11.
                int lenFromPayload = buf.getShort(cursor) & 0xffff;
                cursor += 2;
                // The clamp keeps copyOfRange from zero-padding when the declared length
                // overstates the payload; with an 8-byte payload declaring 10, only bytes 2 to 7
                // are copied.
                byte[] newPayload = Arrays.copyOfRange(p2pPayload, cursor, Math.min(cursor + lenFromPayload, p2pPayload.length));
                NDEFRecordAttributeMap deviceAddressAttributeMap = NDEFRecordAttribute.parseAttributes(newPayload, new NDEFRecordFormat(0x00, 0x02, 0x02));
                // Clearing discards whatever the generic parse in the message parser produced, so
                // only the first block's attributes remain before the second block is added.
                p2pRecordPair.updateAttributeMap(deviceAddressAttributeMap, true);
                // An overstated length pushes the cursor past the end, which makes the check below
                // fail and skips the second block.
                cursor += lenFromPayload;
                // A second block is read only if two bytes remain for its length; its attributes
                // are added without clearing, using different format arguments from the first
                // block.
                if (cursor + 2 <= p2pPayload.length) {
                    lenFromPayload = buf.getShort(cursor) & 0xffff;
                    cursor += 2;
                    newPayload = Arrays.copyOfRange(p2pPayload, cursor, Math.min(cursor + lenFromPayload, p2pPayload.length));
                    NDEFRecordAttributeMap groupBssidAttributeMap = NDEFRecordAttribute.parseAttributes(newPayload, new NDEFRecordFormat(0x00, 0x01, 0x02));
                    p2pRecordPair.updateAttributeMap(groupBssidAttributeMap, false);
                }
            }
        }
    }

    /**
     * Does the NFC tag contain a handover select record whose first alternate carrier points to a carrier
     * configuration record and references both a network interface record and a verb record?
     *
     * @return boolean true if the tag is valid, false otherwise
     */
    public boolean isValid() {
        // The result is recomputed from the message parser on every call; each query below pays
        // for this walk again.
        NDEFMessageParser messageParser = mNFCDataParser.getMessageParser(0);
        boolean networkInterfaceRecord = false;
        boolean verbRecord = false;
        if (messageParser != null) {
            HandoverSelectRecord handoverSelectRecord = messageParser.getMessageHandoverSelect();
            if (handoverSelectRecord != null && !handoverSelectRecord.mAlternateCarrierList.isEmpty()) {
                AlternateCarrierRecord altCarrierRecord = handoverSelectRecord.mAlternateCarrierList.get(0);
                // Only bit 0 of the flags is tested here, so a carrier with flags 0x02 passes
                // HandoverSelectRecord's non-zero filter but still fails this check.
                if (altCarrierRecord != null && (altCarrierRecord.mCarrierFlags & 0x01) != 0) {
                    // The carrier reference is matched against record IDs; records without an ID
                    // are not indexed and so can never satisfy this lookup.
                    NDEFParsedRecordPair carrierConfigRecordPair = messageParser.getParsedRecordByID(altCarrierRecord.mCarrierRef);
                    if (carrierConfigRecordPair != null && Arrays.equals(carrierConfigRecordPair.getRecord().getType(), TYPE_CC)) {
                        for (byte[] carrierRecordID : altCarrierRecord.mAuxRecords) {
                            NDEFParsedRecordPair auxRecordPair = messageParser.getParsedRecordByID(carrierRecordID);
                            if (auxRecordPair != null) {
                                // The flags are OR-ed across all auxiliary references, so the
                                // network interface and verb records may come in any order and
                                // from different entries; unresolved IDs are simply skipped.
                                networkInterfaceRecord |= Arrays.equals(auxRecordPair.getRecord().getType(), TYPE_NI);
                                verbRecord |= Arrays.equals(auxRecordPair.getRecord().getType(), TYPE_V);
                            }
                        }
                    }

                }
            }
        }
        // Both kinds of record are required; an empty auxiliary list or a failed earlier check
        // leaves both false.
        return networkInterfaceRecord && verbRecord;
    }

    // Returns (SSID, P2P device address) from the Wi-Fi Direct record, or null if not available
    public Pair<String, String> getWiFiDirectInfo() {
        // The P2P record is not part of isValid, so a valid tag without it still returns null.
        Pair<String, String> connectionInfo = null;
        if (isValid()) {
            NDEFMessageParser messageParser = mNFCDataParser.getMessageParser(0);
            NDEFParsedRecordPair p2pRecordPair = messageParser.getParsedRecord(TYPE_P2P);
            if (p2pRecordPair != null) {
                NDEFRecordAttribute deviceInfoAttribute = p2pRecordPair.getAttribute(P2P_DEVICE_ADDRESS_ATTRIBUTE);
                if (deviceInfoAttribute == null) {
                    // When the generic parse did not yield the device attribute, the payload is
                    // reparsed by hand into the same record object and the lookup is retried once.
                    updateWifiDirectRecord();
                    deviceInfoAttribute = p2pRecordPair.getAttribute(P2P_DEVICE_ADDRESS_ATTRIBUTE);
                }
                // The first six bytes feed the device address; a payload of exactly six bytes
                // gives an empty SSID, and the emptiness check below then returns null.
                if (deviceInfoAttribute != null && deviceInfoAttribute.mPayload != null && deviceInfoAttribute.mPayload.length >= 6) {
                    String macAddressNFCTag = deviceInfoAttribute.getAsMacAddress();
                    // The SSID bytes are decoded with the platform default charset.
                    String ssidNFCTag = new String(Arrays.copyOfRange(deviceInfoAttribute.mPayload, 6, deviceInfoAttribute.mPayload.length));
                    if (!TextUtils.isEmpty(macAddressNFCTag) && !TextUtils.isEmpty(ssidNFCTag)) {
                        // The pair is ordered (SSID, address), the reverse of the attribute's byte
                        // layout.
                        connectionInfo = Pair.create(ssidNFCTag, macAddressNFCTag);
                    }
                }
            }
        }

        return connectionInfo;
    }

    /**
     * Looks through the auxiliary records of the first alternate carrier for the first network interface record and
     * returns its IPv4 address.
     *
     * @return IP Address as a String or null if NDEF message is invalid, does not contain address, or does not exist.
     */
    public String getDeviceIPAddress() {
        String ipAddr = null;
        if (isValid()) {
            List<AlternateCarrierRecord> altCarrierRecordList = mNFCDataParser.getMessageParser(0).getMessageHandoverSelect().mAlternateCarrierList;
            AlternateCarrierRecord altCarrier = altCarrierRecordList.get(0);
            for (byte[] niRecordID : altCarrier.mAuxRecords) {
                NDEFParsedRecordPair recordPair = mNFCDataParser.getMessageParser(0).getParsedRecordByID(niRecordID);
                // The loop stops at the first network interface record even if it lacks the IPv4
                // attribute, returning null without trying later ones.
                if ((recordPair != null) && Arrays.equals(recordPair.getRecord().getType(), TYPE_NI)) {
                    NDEFRecordAttribute attribute = recordPair.getAttribute(NI_ATTRIBUTE_IPv4);
                    ipAddr = attribute == null ? null : attribute.getAsIPv4Address();
                    break;
                }
            }
        }
        return ipAddr;
    }

    public String getHostname() {
        String hostname = null;
        if (isValid()) {
            NDEFParsedRecordPair hpNetRecord = mNFCDataParser.getMessageParser(0).getParsedRecord(TYPE_HP_NET_SVC);
            if (hpNetRecord != null) {
                // Each call reparses the payload and clears the map before the lookup, so repeated
                // calls redo the work and reach the same map state.
                hpNetRecord.updateAttributeMap(NDEFRecordAttribute.parseAttributes(hpNetRecord.getRecord().getPayload(), new NDEFRecordFormat(0x00, 0x02, 0x02)), true);
                NDEFRecordAttribute hostnameAttribute = hpNetRecord.getAttribute(HOSTNAME_ATTRIBUTE);
                if (hostnameAttribute != null) {
                    hostname = hostnameAttribute.getAsString();
                }
            }
        }
        return hostname;
    }

    public String getBonjourName() {
        String bonjourName = null;
        if (isValid()) {
            NDEFParsedRecordPair hpDeviceRecord = mNFCDataParser.getMessageParser(0).getParsedRecord(TYPE_HP_DEVICE);
            if (hpDeviceRecord != null) {
                hpDeviceRecord.updateAttributeMap(NDEFRecordAttribute.parseAttributes(hpDeviceRecord.getRecord().getPayload(), new NDEFRecordFormat(0x00, 0x02, 0x02)), true);
                // Despite the variable name, this reads DEVICE_NAME_ATTRIBUTE, not
                // HOSTNAME_ATTRIBUTE.
                NDEFRecordAttribute hostnameAttribute = hpDeviceRecord.getAttribute(DEVICE_NAME_ATTRIBUTE);
                if (hostnameAttribute != null) {
                    bonjourName = hostnameAttribute.getAsString();
                }
            }
        }
        return bonjourName;
    }

    public Pair<String, String> getDeviceInfo() {
        Pair<String, String> deviceInfo = null;
        String deviceVendor = null;
        String deviceModel = null;
        if (isValid()) {
            NDEFParsedRecordPair hpDeviceRecord = mNFCDataParser.getMessageParser(0).getParsedRecord(TYPE_DI);
            if (hpDeviceRecord != null) {
                // The record is reparsed with format arguments different from those used for the
                // TYPE_HP_DEVICE and TYPE_HP_NET_SVC records, matching the single-byte keys below.
                hpDeviceRecord.updateAttributeMap(NDEFRecordAttribute.parseAttributes(hpDeviceRecord.getRecord().getPayload(), new NDEFRecordFormat(0x02, 0x01, 0x01)), true);
                NDEFRecordAttribute vendorAttribute = hpDeviceRecord.getAttribute(VENDOR_ATTRIBUTE);
                if (vendorAttribute != null) {
                    deviceVendor = vendorAttribute.getAsString();
                }
                NDEFRecordAttribute modelAttribute = hpDeviceRecord.getAttribute(MODEL_ATTRIBUTE);
                if (modelAttribute != null) {
                    deviceModel = modelAttribute.getAsString();
                }
                // A vendor without a model, or the other way round, still yields null.
                if (!TextUtils.isEmpty(deviceVendor) && !TextUtils.isEmpty(deviceModel)) {
                    deviceInfo = Pair.create(deviceVendor, deviceModel);
                }
            }
        }
        return deviceInfo;
    }

    public boolean isOlderHPNFCTag() {
        boolean olderHP = false;
        if (isValid()) {
            NDEFParsedRecordPair hpNetRecord = mNFCDataParser.getMessageParser(0).getParsedRecord(TYPE_HP_NET_SVC);
            // Only the presence of the record counts; its payload is not examined.
            olderHP = hpNetRecord != null;
        }
        return olderHP;
    }

}
