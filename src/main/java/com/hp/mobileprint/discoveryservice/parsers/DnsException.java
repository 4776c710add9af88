/*
 * Checked exception for discovery parse errors; it carries only a message.
 */
package com.hp.mobileprint.discoveryservice.parsers;

/**
 * A failure while parsing discovery data; it carries only its detail message.
 */
public class DnsException extends Exception {
    public DnsException(String detailString) {
        super(detailString);
    }
}
