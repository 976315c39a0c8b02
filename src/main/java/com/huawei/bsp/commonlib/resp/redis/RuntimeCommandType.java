/*
 * Command keyword built from any name at run time, so commands can be sent by name; Lettuce writes
 * the US-ASCII bytes that the constructor computes once and getBytes returns.
 */
package com.huawei.bsp.commonlib.resp.redis;

import io.lettuce.core.protocol.ProtocolKeyword;

import java.nio.charset.StandardCharsets;

/**
 * RuntimeCommandType
 *
 */
public class RuntimeCommandType implements ProtocolKeyword {
    /**
     * 命令名的ASCII字节
     * */
    public final byte[] bytes;

    /**
     * 命令名
     * */
    private final String name;

    public RuntimeCommandType(String name) {
        this.name = name;
        this.bytes = name().getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String name() {
        return name;
    }
}
