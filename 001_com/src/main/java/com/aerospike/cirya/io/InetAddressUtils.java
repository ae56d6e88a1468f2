package com.aerospike.cirya.io;

import com.google.common.net.InetAddresses;

/**
 * Address checks for Java code and, as a static model, for the fault templates.
 */
public final class InetAddressUtils {

    private InetAddressUtils() {
    }

    /**
     * True for a dotted-quad IPv4 literal such as 10.0.0.1; false for host names and IPv6.
     */
    public static boolean isIPv4Address(String address) {
        return address != null && address.indexOf(':') < 0 && InetAddresses.isInetAddress(address);
    }
}
