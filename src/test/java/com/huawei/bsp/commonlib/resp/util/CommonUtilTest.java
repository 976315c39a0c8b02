/*
 * Checks that integers map to four big-endian bytes both ways: 256 is 0x100, so only the third
 * byte is 1.
 */
package com.huawei.bsp.commonlib.resp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommonUtilTest {
    @Test
    void integersAreFourBigEndianBytes() {
        assertArrayEquals(new byte[] {0, 0, 1, 0}, CommonUtil.integerToBytes(256));
        assertEquals(256, CommonUtil.bytesToInteger(new byte[] {0, 0, 1, 0}));
    }
}
