package com.huawei.bsp.commonlib.resp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.commonlib.resp.chain.ExecuteChain;
import com.huawei.bsp.commonlib.resp.model.JsonMessage;
import com.huawei.bsp.commonlib.resp.sender.Sender;
import com.huawei.bsp.commonlib.resp.util.ResourceType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Batches of queued JSON messages, the chains of a failed batch, and shutdown.
 */
class RespCliAsyncTest {
    private static final RuntimeCommandType RPUSH = new RuntimeCommandType("RPUSH");

    /**
     * The Sender pushes every message of a batch onto the list JSON.
     */
    private static List<String> sent(RespCliSync cli) throws Exception {
        return cli.sendAndRetStrList(new RuntimeCommandType("LRANGE"), "JSON", "0", "-1").get();
    }

    @Test
    void queuedMessagesGoOutInOneBatch() throws Exception {
        RespCliSync sync = RedisAgents.watchClient("async");
        int before = sent(sync).size();
        RespCliAsync async = new RespCliAsync(ResourceType.WATCH);
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            assertTrue(async.send(RPUSH, List.of(i, "é"), null));
            expected.add("[" + i + ",\"é\"]");
        }
        List<String> list = sent(sync);
        for (int i = 0; i < 50 && list.size() < before + 100; i++) {
            Thread.sleep(100);
            list = sent(sync);
        }
        assertEquals(expected, new HashSet<>(list.subList(before, list.size())));
    }

    @Test
    void failedBatchRunsTheChains() throws Exception {
        RedisAgents.appVersion("serviceawarewatchagent.uds=" + RedisAgents.ROOT + "/none.sock");
        RespCliAsync async = new RespCliAsync(ResourceType.WATCH);
        CountDownLatch failed = new CountDownLatch(100);
        ExecuteChain chain = new ExecuteChain() {
            @Override
            public void executeWhenFail() {
                failed.countDown();
            }
        };
        for (int i = 0; i < 100; i++) {
            async.send(RPUSH, Map.of("n", i), chain);
        }
        assertTrue(failed.await(10, TimeUnit.SECONDS));
    }

    @Test
    void nothingIsSentAfterShutdown() throws Exception {
        RespCliSync sync = RedisAgents.watchClient("async");
        Sender sender = new Sender(sync.connectPool);
        long start = System.nanoTime();
        sender.shutdown();
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        int before = sent(sync).size();
        for (int i = 0; i < 100; i++) {
            sender.send(new JsonMessage(RPUSH, Map.of("late", i), null));
        }
        Thread.sleep(1000);
        assertEquals(before, sent(sync).size());
    }
}
