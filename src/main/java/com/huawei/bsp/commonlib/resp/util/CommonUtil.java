/*
 * Converts between an Integer and its four-byte big-endian form, using ByteBuffer's default byte
 * order.
 */
package com.huawei.bsp.commonlib.resp.util;

import java.nio.ByteBuffer;

/**
 * Common Util
 */
public final class CommonUtil {

    private static final int ALLOCATE_INT = 4;

    /**
     * Reads only the first four bytes.
     */
    public static Integer bytesToInteger(byte[] input) {
        return ByteBuffer.wrap(input).getInt();
    }

    public static byte[] integerToBytes(Integer input) {

        return ByteBuffer.allocate(ALLOCATE_INT).putInt(input).array();

    }


}
