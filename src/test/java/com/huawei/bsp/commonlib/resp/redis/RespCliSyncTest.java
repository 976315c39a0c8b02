/*
 * Runs SET, GET, MSET and MGET through RespCliSync against the shared sync socket server and
 * checks the decoded replies. It also checks that sendByJson stores its argument as compact JSON
 * under the key JSON.
 */
package com.huawei.bsp.commonlib.resp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each synchronous job returns what redis-server answered, with non-ASCII text too.
 */
class RespCliSyncTest {
    private static final RuntimeCommandType SET = new RuntimeCommandType("SET");

    private static final RuntimeCommandType GET = new RuntimeCommandType("GET");

    private static String text(byte[] reply) {
        return new String(reply, StandardCharsets.UTF_8);
    }

    @Test
    void sendReturnsTheReplyBytes() throws Exception {
        RespCliSync cli = RedisAgents.watchClient("sync");
        // héllo is six bytes in UTF-8, so an exact match shows the reply bytes came back whole and
        // were decoded as UTF-8.
        assertEquals("OK", text(cli.send(SET, "k1", "héllo").get()));
        assertEquals("héllo", text(cli.send(GET, "k1").get()));
    }

    @Test
    void sendByJsonSendsTheObjectAsJson() throws Exception {
        RespCliSync cli = RedisAgents.watchClient("sync");
        assertEquals("OK", text(cli.sendByJson(SET, Map.of("name", "agent-é")).get()));
        // A one-entry Map.of has a single order; with a second key the JSON could list them either
        // way and this exact string might not match.
        assertEquals("{\"name\":\"agent-é\"}", text(cli.send(GET, "JSON").get()));
    }

    @Test
    void sendAndRetStrListReturnsTheList() throws Exception {
        RespCliSync cli = RedisAgents.watchClient("sync");
        // Mixes a String value with a byte[] value; MGET returns both as the same text.
        cli.send(new RuntimeCommandType("MSET"), "k2", "日本", "k3", "ü".getBytes(StandardCharsets.UTF_8)).get();
        assertEquals(List.of("日本", "ü"), cli.sendAndRetStrList(new RuntimeCommandType("MGET"), "k2", "k3").get());
    }
}
