package com.huawei.bsp.commonlib.resp.sender;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.huawei.bsp.commonlib.resp.model.JsonMessage;
import com.huawei.bsp.commonlib.resp.redis.RuntimeCommandType;
import com.huawei.bsp.commonlib.resp.util.Constants;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.output.StatusOutput;
import io.lettuce.core.protocol.CommandArgs;
import io.lettuce.core.support.AsyncPool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sender thread Number of defined threads 5
 */
public class Sender {
    private static final OssLog LOGGER = OssLogFactory.getLogger(Sender.class);
    private StringCodec codec = StringCodec.UTF8;
    private static final int SEND_THREAD_NUM = 5;
    /**
     * Holds up to 1,000,000 messages. When it is full, send() drops the message and returns false.
     */
    private LinkedBlockingQueue<JsonMessage> queue = new LinkedBlockingQueue<>(1000000);

    private AsyncPool<StatefulRedisConnection<String, String>> connectPool;

    private final Object lockObject = new Object();

    private ExecutorService sendService = new ThreadPoolExecutor(SEND_THREAD_NUM, 16,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(10000));

    /**
     * Counts consecutive failed batches. Any successful dispatch resets it to 0, and checkStop
     * reads it.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);

    public Sender(AsyncPool<StatefulRedisConnection<String, String>> pool) {
        this.connectPool = pool;
        initThread();
    }

    private void initThread() {

        for (int i = 0; i < SEND_THREAD_NUM; i++) {
            sendService.execute(new InnerSend());
        }
    }


    /**
     * Queues a json message for batched sending.
     *
     * @param jsonMessage json message
     * @return false if the queue is full, otherwise true
     */
    public boolean send(JsonMessage jsonMessage) {
        // null is reported as accepted, so callers do not treat it as a full queue.
        if (null == jsonMessage) {
            return true;
        }

        try {
            return queue.add(jsonMessage);
        } catch (IllegalStateException e) {
            LOGGER.warn("sender queue is full, drop mes");
            return false;
        }
    }


    final class InnerSend implements Runnable {


        static final int SEND_BATCH = 100;
        static final int TIME_OUT = 10000;
        static final int RETRY_INTERVAL = 100;
        static final int MAX_RETRY = 100;


        /**
         * Per-thread batch buffer. Messages that are equal under equals/hashCode are sent once per
         * batch.
         */
        Set<JsonMessage> tmpData = new HashSet<>();


        @Override
        public void run() {

            // tryNum counts 100 ms waits. A partial batch is flushed after MAX_RETRY waits, about
            // 100 × 100 ms = 10 s, or at once when SEND_BATCH messages are buffered.
            int tryNum = 0;

            // Ends once the sender is shut down: shutdownNow's interrupt is caught below.
            while (!sendService.isShutdown()) {
                try {
                    if (!isBatchFull() && tryNum != MAX_RETRY) {
                        try {
                            synchronized (lockObject) {
                                // Timed wait used as a bounded 100 ms pause between polls.
                                lockObject.wait(RETRY_INTERVAL);
                            }
                        } catch (InterruptedException e) {
                            LOGGER.error("InnerSend catch InterruptedException");
                        }
                        tryNum++;
                        continue;
                    }
                    process();
                    tryNum = 0;
                } catch (Exception e) {
                    LOGGER.error("InnerSend catch an Exception:" + e.getClass().getName());
                }
            }
        }

        private boolean isBatchFull() {
            // take() is reached only when isEmpty was false, as the sender threads drain the queue
            // one at a time. The loop stops once tmpData holds SEND_BATCH messages.
            synchronized (queue) {
                while (!queue.isEmpty() && tmpData.size() < SEND_BATCH) {
                    try {
                        tmpData.add(queue.take());
                    } catch (InterruptedException e) {
                        LOGGER.error("get JsonMessage from queue failed");
                    }
                }
            }
            return tmpData.size() >= SEND_BATCH;
        }

        private void process() {
            if (!tmpData.isEmpty()) {
                // tmpData is cleared whether the send succeeded or not, so a failed batch is never
                // resent.
                if (doSendByJsonMultiParam(tmpData)) {
                    errorCount.set(0);
                } else {
                    errorCount.getAndIncrement();
                    checkStop();
                }
                tmpData.clear();
            }
        }

        private boolean doSendByJsonMultiParam(Set<JsonMessage> set) {

            CommandArgs<String, String> commandArgs = new CommandArgs<>(codec);
            commandArgs.add("JSON");
            // The whole batch goes out under the command of one element, and HashSet iteration
            // order is unspecified. This line needs a non-empty set, which process() checks.
            RuntimeCommandType command = set.iterator().next().getCommand();
            for (JsonMessage js : set) {
                try {
                    // A message that fails to serialize is left out, and the rest of the batch is
                    // still sent.
                    commandArgs.add(new String(Constants.JSON_MAPPER.writeValueAsBytes(js.getObj()), StandardCharsets.ISO_8859_1));
                } catch (JsonProcessingException e) {
                    LOGGER.error("jsonObject to json bytes failed, command {}", e.getMessage());
                }
            }

            // A failed batch hands each message to ResultAction, which runs its ExecuteChain. The
            // caller clears the set once this returns, before the future completes, so the future
            // keeps a copy.
            List<JsonMessage> batch = new ArrayList<>(set);
            try {
                // Asynchronous: true only means acquire was started. Failures inside the future
                // are logged but do not raise errorCount, so an agent that is down does not stop
                // the sender for good. The connection returns to the pool when the command
                // completes, on success or failure, or when dispatch throws.
                connectPool.acquire().thenCompose(connection -> {
                    try {
                        return connection.async()
                                .dispatch(command, new StatusOutput(codec), commandArgs)
                                .whenComplete((result, throwable) -> connectPool.release(connection));
                    } catch (RuntimeException e) {
                        connectPool.release(connection);
                        throw e;
                    }
                }).whenComplete((result, throwable) -> {
                    if (throwable != null) {
                        LOGGER.error("dispatch failed, command {}", command);
                        batch.forEach(ResultAction::doExecuteChain);
                    }
                });
                return true;
            } catch (Exception e) {
                LOGGER.error("syncCommands.dispatch failed, command {}", command);
                batch.forEach(ResultAction::doExecuteChain);
                return false;
            }
        }
    }

    private void checkStop() {
        // After 20 consecutive failed batches, shutdown runs on a separate thread. Running it
        // inside a sendService worker would make awaitTermination wait on its own thread.
        if (errorCount.get() >= 20) {
            ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, 1,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
            tpe.execute(new ErrorStop());
            // The thread ends once ErrorStop has run.
            tpe.shutdown();
        }
    }

    public void shutdown() {
        LOGGER.warn("normalTalcSendService is stopping...");
        sendService.shutdownNow();
        try {
            sendService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.error("normalTalcSendService catch an InterruptedException");
        }
        // Pending messages are discarded, not flushed.
        queue.clear();
    }

    final class ErrorStop implements Runnable {
        @Override
        public void run() {
            shutdown();
        }
    }
}
