/*
 * Runs the fail handlers of JSON messages on a background thread instead of the caller's thread.
 * doExecuteChain creates one shared instance on first use, starts its single worker thread, then
 * offers the message to a bounded queue. The worker takes messages in arrival order and calls each
 * message's ExecuteChain.executeWhenFail. Sender hands every message of a failed batch to this
 * class.
 */
package com.huawei.bsp.commonlib.resp.sender;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.huawei.bsp.commonlib.resp.model.JsonMessage;
import com.huawei.bsp.commonlib.resp.util.Constants;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Background processing, asynchronous for executing ExecuteChain.executeWhenFail()
 */
public class ResultAction implements Runnable {
    private static final OssLog LOGGER = OssLogFactory.getLogger(ResultAction.class);

    /**
     * Holds at most 3000 pending messages; once it is full, add throws and addToQueue drops the
     * message.
     */
    private LinkedBlockingQueue<JsonMessage> queue = new LinkedBlockingQueue<>(3000);
    private static volatile ResultAction instance;

    /**
     * executing ExecuteChain.executeWhenFail()
     *
     * @param jsonMessage json message whose execute chain is run
     */
    public static void doExecuteChain(JsonMessage jsonMessage) {
        if (instance == null) {
            // The volatile field plus the second null check under the class lock ensure that only
            // one instance and one worker thread are created, even when callers race.
            synchronized (ResultAction.class) {
                if (instance == null) {
                    instance = new ResultAction();

                    new Thread(instance).start();
                }
            }
        }

        instance.addToQueue(jsonMessage);
    }

    /**
     * Take JsonMessage from the queue and execute the execution chain
     */
    @Override
    public void run() {
        // The loop has no exit; after an interrupt it logs, pauses 100 ms and goes back to waiting
        // on the queue.
        while (true) {
            try {
                // take or blocked
                JsonMessage mes = queue.take();

                runExecuteChain(mes);
            } catch (InterruptedException e) {
                LOGGER.error("Acquires the lock failed");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    LOGGER.info("thread sleeps exception:{}", e1.getMessage());
                }
            }
        }
    }

    private boolean addToQueue(JsonMessage jsonMessage) {
        if (null == jsonMessage) {
            return false;
        }

        try {
            return queue.add(jsonMessage);
        } catch (IllegalStateException e) {
            try {
                // Logs the dropped payload as JSON; if serialization fails, only a short notice is
                // logged.
                LOGGER.warn("ResultAction queue is full, drop mes: {}", Constants.JSON_MAPPER.writeValueAsString(jsonMessage.getObj()));
            } catch (JsonProcessingException e1) {
                LOGGER.info("jsonMessage.getObj() to json String JsonProcessingException");
            }
            return false;
        }
    }


    /**
     * executing ExecuteChain.executeWhenFail()
     *
     * @param jsonMessage json message whose execute chain is run
     */
    private void runExecuteChain(JsonMessage jsonMessage) {
        // Messages without an execute chain are skipped.
        if (null == jsonMessage || null == jsonMessage.getExecuteChain()) {
            return;
        }
        jsonMessage.getExecuteChain().executeWhenFail();
    }


}
