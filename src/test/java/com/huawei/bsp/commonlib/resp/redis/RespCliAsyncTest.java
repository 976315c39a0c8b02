/*
 * Runs RespCliAsync and its Sender against a socket server and reads the results back through a
 * RespCliSync that runs LRANGE over the list JSON. One test checks that 100 queued messages all
 * arrive as JSON arrays. Another points the client at a path with no server and counts
 * executeWhenFail calls. A third counts threads with Sender$InnerSend on their stack: five should
 * start, all should stop within 5 s of shutdown, and nothing should reach the list afterwards.
 */
package com.huawei.bsp.commonlib.resp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.commonlib.resp.chain.ExecuteChain;
import com.huawei.bsp.commonlib.resp.model.JsonMessage;
import com.huawei.bsp.commonlib.resp.sender.Sender;
import com.huawei.bsp.commonlib.resp.util.ResourceType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Batches of queued JSON messages, the chains of a failed batch, the five sender threads and
 * shutdown.
 */
class RespCliAsyncTest {
    private static final RuntimeCommandType RPUSH = new RuntimeCommandType("RPUSH");

    /**
     * The Sender pushes every message of a batch onto the list JSON.
     */
    private static List<String> sent(RespCliSync cli) throws Exception {
        return cli.sendAndRetStrList(new RuntimeCommandType("LRANGE"), "JSON", "0", "-1").get();
    }

    /**
     * Waits up to 10 s for the number of threads running a sender loop to reach expected, or
     * counts them at once when expected is -1.
     */
    private static long senderThreads(long expected) throws InterruptedException {
        long count = 0;
        for (int i = 0; i < 100; i++) {
            // Any frame in Sender$InnerSend marks a thread, so the count covers every Sender in
            // the JVM, including those made by clients in other tests.
            count = Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().endsWith("Sender$InnerSend")))
                .count();
            // With -1 the first count is returned at once; otherwise it checks up to 100 times,
            // 100 ms apart, and returns the last count even if it never matched.
            if (expected < 0 || count == expected) {
                break;
            }
            Thread.sleep(100);
        }
        return count;
    }

    @Test
    void queuedMessagesAreAllSent() throws Exception {
        RespCliSync sync = RedisAgents.watchClient("async");
        // The async server is shared with other tests, so the list may already hold entries; only
        // those added after before are compared.
        int before = sent(sync).size();
        RespCliAsync async = new RespCliAsync(ResourceType.WATCH);
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            assertTrue(async.send(RPUSH, List.of(i, "é"), null));
            // Each List of Integer and String is expected as a JSON array, for example [7,"é"] for
            // i = 7.
            expected.add("[" + i + ",\"é\"]");
        }
        // The five sender threads may split them into partial batches, sent after about 10 s.
        List<String> list = sent(sync);
        // Polls up to 150 times, 100 ms apart, for about 15 s, which covers the 10 s wait of a
        // partial batch.
        for (int i = 0; i < 150 && list.size() < before + 100; i++) {
            Thread.sleep(100);
            list = sent(sync);
        }
        // Compared as sets because the sender threads may push their batches in any order.
        assertEquals(expected, new HashSet<>(list.subList(before, list.size())));
    }

    @Test
    void failedBatchRunsTheChains() throws Exception {
        // No server is started at none.sock, so sending each batch fails.
        RedisAgents.appVersion("serviceawarewatchagent.uds=" + RedisAgents.ROOT + "/none.sock");
        RespCliAsync async = new RespCliAsync(ResourceType.WATCH);
        // The latch opens only after 100 executeWhenFail calls within 15 s, one for each message
        // sent with the chain.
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
        assertTrue(failed.await(15, TimeUnit.SECONDS));
    }

    @Test
    void nothingIsSentAfterShutdown() throws Exception {
        RespCliSync sync = RedisAgents.watchClient("async");
        // Counts sender threads already left by earlier clients, so the five of the new Sender can
        // be told apart from them.
        long others = senderThreads(-1);
        Sender sender = new Sender(sync.connectPool);
        assertEquals(others + 5, senderThreads(others + 5));
        long start = System.nanoTime();
        sender.shutdown();
        // Shutdown must return within 5 s, so it cannot wait out a full 10 s batch interval.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
        assertEquals(others, senderThreads(others));
        int before = sent(sync).size();
        for (int i = 0; i < 100; i++) {
            sender.send(new JsonMessage(RPUSH, Map.of("late", i), null));
        }
        // If a thread still sent, 100 messages would make a full batch that needs no 10 s wait, so
        // one second is enough for them to show up.
        Thread.sleep(1000);
        assertEquals(before, sent(sync).size());
    }
}
