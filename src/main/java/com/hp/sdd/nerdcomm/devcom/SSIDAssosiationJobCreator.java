/*
 * Builds the association document as a plain string. Only the encryption text is escaped; the SSID
 * and passphrase are hex-encoded, so their characters never need escaping.
 */
package com.hp.sdd.nerdcomm.devcom;

import java.nio.charset.Charset;

/**
 * Builds the document that associates a printer's Wi-Fi adapter with a network: its active
 * profile with the SSID and passphrase hex-encoded (UTF-8 bytes), as the printer reports them.
 */
public class SSIDAssosiationJobCreator {

    private static final String XML_NS__IO = "http://www.hp.com/schemas/imaging/con/ledm/iomgmt/2008/11/30";
    private static final String XML_NS__WIFI = "http://www.hp.com/schemas/imaging/con/wifi/2009/06/26";

    public static String getAssociationXML(String ssid, String passPhrase, String encryption) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<io:ActiveProfile xmlns:io=\"").append(XML_NS__IO).append("\" xmlns:wifi=\"").append(XML_NS__WIFI).append("\">");
        xml.append("<wifi:SSID>").append(toHex(ssid)).append("</wifi:SSID>");
        // Escaping & and < is enough for element text; a null type gives an empty element.
        xml.append("<wifi:EncryptionType>").append(encryption != null ? encryption.replace("&", "&amp;").replace("<", "&lt;") : "")
                .append("</wifi:EncryptionType>");
        // A null or empty passphrase leaves the PassPhrase element out entirely.
        if (passPhrase != null && !passPhrase.isEmpty()) {
            xml.append("<wifi:PassPhrase>").append(toHex(passPhrase)).append("</wifi:PassPhrase>");
        }
        return xml.append("</io:ActiveProfile>").toString();
    }

    private static String toHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : (text != null ? text : "").getBytes(Charset.forName("UTF-8"))) {
            // Masking with 0xff keeps bytes above 127 positive, so each byte is exactly two
            // lowercase digits: "A" gives "41", "é" (UTF-8 bytes C3 A9) gives "c3a9", and null
            // text gives "".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
