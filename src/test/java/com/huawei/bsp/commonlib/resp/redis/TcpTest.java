/*
 * Checks the TCP path of RespCliSync. With an ip and port in appVersion, it talks TLS to a server
 * that demands a client certificate. An empty appVersion gives one error, and a bad IPv4 address
 * or a port outside 1 to 65535 gives another.
 */
package com.huawei.bsp.commonlib.resp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.util.ResourceType;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * PROTOCOL_MODE=tcp and no tenant: TLS to the entry's ip and port, and the entry's errors.
 */
class TcpTest {
    @Test
    void connectsOverTlsToTheEntry() throws Exception {
        int port = RedisAgents.startTls();
        RedisAgents.appVersion("serviceawarewatchagent.ip=127.0.0.1", "serviceawarewatchagent.port=" + port);
        RespCliSync cli = new RespCliSync(ResourceType.WATCH);
        // An OK reply shows the TLS handshake, client certificate included, succeeded.
        assertEquals("OK", new String(cli.send(new RuntimeCommandType("SET"), "k", "v").get(), StandardCharsets.UTF_8));
    }

    @Test
    void missingEntryIsRejected() throws Exception {
        RedisAgents.appVersion();
        RespException e = assertThrows(RespException.class, () -> new RespCliSync(ResourceType.WATCH));
        assertEquals("serviceawarewatchagent config is invalid in appVersion file", e.getMessage());
    }

    @Test
    void invalidIpOrPortIsRejected() throws Exception {
        // Each string is ip and port split by a space: 256 exceeds an IPv4 octet, while 0 and
        // 65536 lie outside the port range.
        for (String address : new String[] {"256.0.0.1 6379", "127.0.0.1 0", "127.0.0.1 65536"}) {
            String[] ipAndPort = address.split(" ");
            RedisAgents.appVersion("serviceawarewatchagent.ip=" + ipAndPort[0], "serviceawarewatchagent.port=" + ipAndPort[1]);
            RespException e = assertThrows(RespException.class, () -> new RespCliSync(ResourceType.WATCH));
            assertEquals("ip or port is invalid", e.getMessage());
        }
    }
}
