/*
 * Checks where a RespCliSync connects by asking the server for its unixsocket setting. It should
 * use the path from appVersion, or the fixed socket constant of each type when appVersion is
 * empty. An empty entry or a directory should be refused at construction. It also checks that the
 * pool's commandTimeout ends a blocking command early.
 */
package com.huawei.bsp.commonlib.resp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.util.Constants;
import com.huawei.bsp.commonlib.resp.util.ResourceType;

import io.lettuce.core.RedisCommandTimeoutException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The ways a client connects under the manager tenant, over Unix sockets.
 */
class RespClientTest {
    private static String unixSocketOf(RespCliSync cli) throws Exception {
        // CONFIG GET replies with a name and value pair, so index 1 holds the socket path.
        return cli.sendAndRetStrList(new RuntimeCommandType("CONFIG"), "GET", "unixsocket").get().get(1);
    }

    @Test
    void entryConnectsAtItsSocket() throws Exception {
        assertEquals(RedisAgents.ROOT + "/watch.sock", unixSocketOf(RedisAgents.watchClient("watch")));
    }

    @Test
    void commandTimeoutFromPoolConfigTakesEffect() throws Exception {
        // commandTimeout=1 in the test redispool.cfg, so a BLPOP that blocks 3 s times out
        RespCliSync cli = RedisAgents.watchClient("watch");
        // BLPOP on a key that stays empty would block for its 3 s timeout, past the 1 s
        // commandTimeout, so the future fails and the timeout is its cause.
        ExecutionException e = assertThrows(ExecutionException.class,
            () -> cli.sendAndRetStrList(new RuntimeCommandType("BLPOP"), "none", "3").get());
        assertInstanceOf(RedisCommandTimeoutException.class, e.getCause());
    }

    @ParameterizedTest
    @MethodSource
    void fixedSockets(ResourceType type, String socket) throws Exception {
        // Empties appVersion, so the client must fall back to the fixed socket of its type.
        RedisAgents.appVersion();
        // Starts nothing if an earlier call already started a server at this path.
        RedisAgents.startUds(socket);
        assertEquals(socket, unixSocketOf(new RespCliSync(type)));
    }

    static Stream<Arguments> fixedSockets() {
        return Stream.of(arguments(ResourceType.HOFS, Constants.HOFS_UDS_SOCK),
            arguments(ResourceType.WOODPECKER, Constants.WOODPECKER_MANAGER_UDS_SOCK),
            arguments(ResourceType.WATCH, Constants.WATCH_UDS_SOCK));
    }

    @Test
    void emptySocketOrDirectoryIsRejected() throws Exception {
        Files.createDirectories(Path.of(RedisAgents.ROOT));
        // The directory is created first, so the root path is refused for being a directory rather
        // than for being absent.
        for (String uds : new String[] {"", RedisAgents.ROOT}) {
            RedisAgents.appVersion("serviceawarewatchagent.uds=" + uds);
            RespException e = assertThrows(RespException.class, () -> new RespCliSync(ResourceType.WATCH));
            assertEquals("uds is null or not a file", e.getMessage());
        }
    }
}
