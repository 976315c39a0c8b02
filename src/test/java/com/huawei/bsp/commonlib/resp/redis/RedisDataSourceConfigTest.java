/*
 * Checks that pool settings from the test configuration reach the BoundedPoolConfig of WATCH,
 * while HOFS gets 16 and testOnAcquire true. It also checks that getProperty returns 0 for a value
 * that is absent or not an integer.
 */
package com.huawei.bsp.commonlib.resp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.commonlib.resp.util.ResourceType;

import io.lettuce.core.support.BoundedPoolConfig;

import org.junit.jupiter.api.Test;

/**
 * Pool settings from redispool.cfg and resppool.cfg under the test app root.
 */
class RedisDataSourceConfigTest {
    @Test
    void poolSettingsOfTheTypeTakeEffect() {
        BoundedPoolConfig watch = RedisDataSourceConfig.getPoolConfig(ResourceType.WATCH);
        assertEquals(4, watch.getMaxTotal());
        assertFalse(watch.isTestOnAcquire());
        // another type's group has no keys and keeps the defaults
        BoundedPoolConfig hofs = RedisDataSourceConfig.getPoolConfig(ResourceType.HOFS);
        assertEquals(16, hofs.getMaxTotal());
        assertTrue(hofs.isTestOnAcquire());
    }

    @Test
    void getPropertyGivesZeroForMissingOrNonIntegerValues() {
        RedisDataSourceConfig.initialPoolConfig();
        assertEquals(1, RedisDataSourceConfig.getProperty(ResourceType.WATCH, "commandTimeout"));
        // isTestOnAcquire is false for WATCH in the test above, so the file does set testOnAcquire
        // for that type, but as a non-integer that reads as 0; HOFS gives 0 because its key is
        // absent.
        assertEquals(0, RedisDataSourceConfig.getProperty(ResourceType.WATCH, "testOnAcquire"));
        assertEquals(0, RedisDataSourceConfig.getProperty(ResourceType.HOFS, "commandTimeout"));
    }
}
