/*
 * Package-private exception that only passes its detail message to DnsException's constructor.
 */
package com.hp.mobileprint.discoveryservice.parsers;

class DnsSdException extends DnsException {
    public DnsSdException(String detailString) {
        super(detailString);
    }

}
