package com.huawei.bsp.util;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Stand-in for the platform's host checks: the address checks are handed on to commons-validator.
 */
public final class HostUtil {
    private static final int MAX_PORT = 65535;

    private HostUtil() {
    }

    public static boolean isIPV4(String ip) {
        return InetAddressValidator.getInstance().isValidInet4Address(ip);
    }

    public static boolean isIPV6(String ip) {
        return ip != null && InetAddressValidator.getInstance().isValidInet6Address(ip);
    }

    public static boolean isValidPort(String port) {
        try {
            int value = Integer.parseInt(port);
            return value > 0 && value <= MAX_PORT;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
