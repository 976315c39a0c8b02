/*
 * Sends one Redis-protocol command per call over a connection borrowed from the inherited async
 * pool and returns a future of the reply, either as raw bytes or as a list. Arguments are encoded
 * through the UTF-8 string codec. sendByJson instead sends the literal JSON followed by the object
 * serialized with the shared Jackson mapper. Every send path goes through dispatch, which acquires
 * a connection, dispatches the command and returns the connection to the pool when the command
 * finishes.
 */
package com.huawei.bsp.commonlib.resp.redis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.util.Constants;
import com.huawei.bsp.commonlib.resp.util.ResourceType;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.output.ArrayOutput;
import io.lettuce.core.output.ByteArrayOutput;
import io.lettuce.core.output.CommandOutput;
import io.lettuce.core.protocol.CommandArgs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * RespCliSync
 * redis 同步执行类
 *
 */
public class RespCliSync extends RespClient {
    private static final OssLog LOGGER = OssLogFactory.getLogger(RespCliSync.class);

    /**
     * 响应的返回OK字符串
     */
    private static final String RESPONSE_SUCCESS = "OK";

    /**
     * 执行命令编码
     */
    private static final RedisCodec CODEC = StringCodec.UTF8;

    public RespCliSync(ResourceType resourceType) throws RespException {
        super(resourceType);
    }

    /**
     * 发送数据
     *
     * @param command RuntimeCommandType
     * @param args   Object
     * @return 字节数组
     * @throws RespException RespException
     */
    public CompletableFuture<byte[]> send(RuntimeCommandType command, Object... args) throws RespException {
        CommandArgs<String, String> commandArgs = new CommandArgs<String, String>(CODEC);
        // An argument of an unsupported type is logged and not added, so the command is still sent
        // with the remaining arguments.
        initCommandArgs(command, commandArgs, args);
        // ByteArrayOutput collects the reply as bytes, and the returned future completes with
        // those bytes.
        ByteArrayOutput<String, String> output = new ByteArrayOutput<>(CODEC);
        try {
            // The catch only sees exceptions thrown while the future is being set up, not
            // failures carried inside the returned future.
            return dispatch(command, output, commandArgs);
        } catch (Exception e) {
            LOGGER.error("execute redis dispatch failed:{}",e.getClass().toString());
            throw new RespException(e);
        }
    }

    /**
     * 发送数据
     *
     * @param command 命令类型
     * @param obj     数据对象
     * @return byte[]
     * @throws RespException RespException
     */
    public CompletableFuture<byte[]> sendByJson(RuntimeCommandType command, Object obj) throws RespException {
        CommandArgs<String, String> commandArgs = new CommandArgs<String, String>(CODEC);
        try {
            // Each byte of the JSON serialization becomes one char of the String through
            // ISO-8859-1, and it is sent as the argument after the literal JSON.
            commandArgs.add("JSON")
                .add(new String(Constants.JSON_MAPPER.writeValueAsBytes(obj), StandardCharsets.ISO_8859_1));
        } catch (JsonProcessingException e) {
            // A serialization failure becomes a RespException before any connection is taken from
            // the pool.
            throw new RespException("jsonObject to json bytes failed," + e.getMessage());
        }
        ByteArrayOutput<String, String> output = new ByteArrayOutput<>(CODEC);
        try {
            return dispatch(command, output, commandArgs);
        } catch (Exception e) {
            LOGGER.error("execute redis dispatch  failed:{}",e.getClass().toString());
            throw new RespException(e);
        }
    }

    /**
     * sendAndRetStrList
     *
     * @param command   command
     * @param args      command arg
     * @return CompletableFuture<List < String>>
     * @throws RespException RespException
     */
    public CompletableFuture<List<String>> sendAndRetStrList(RuntimeCommandType command, Object... args)
        throws RespException {
        CommandArgs<String, String> commandArgs = new CommandArgs<String, String>(CODEC);
        initCommandArgs(command, commandArgs, args);
        // ArrayOutput gathers a multi-element reply into a list, which is the value the future
        // completes with.
        ArrayOutput output = new ArrayOutput(CODEC);
        try {
            return this.<List<String>>dispatch(command, output, commandArgs);
        } catch (Exception e) {
            LOGGER.error("asyncCommands.dispatch failed: {}",e.getClass().toString());
            throw new RespException(e);
        }
    }

    /**
     * The connection goes back to the pool when the dispatch completes, whether it succeeds or
     * fails, or when dispatch throws.
     */
    private <T> CompletableFuture<T> dispatch(
            RuntimeCommandType command,
            CommandOutput<String, String, T> output,
            CommandArgs<String, String> commandArgs) {
        // acquire completes asynchronously; thenCompose chains the command's own future, so the
        // caller receives the reply rather than the connection.
        return connectPool.acquire().thenCompose((connection) -> {
            try {
                // whenComplete releases the connection after a successful or a failed reply alike,
                // and the returned future still carries the original result or error.
                return connection.async().dispatch(command, output, commandArgs)
                    .whenComplete((result, throwable) -> connectPool.release(connection));
            } catch (RuntimeException e) {
                // If dispatch throws before any future exists, the connection is released here,
                // and rethrowing the exception fails the composed future.
                connectPool.release(connection);
                throw e;
            }
        });
    }

    private void initCommandArgs(
            RuntimeCommandType command,
            CommandArgs<String, String> commandArgs,
            Object... args) {
        // A null argument makes obj.getClass() throw a NullPointerException, which reaches the
        // caller before anything is sent.
        for (Object obj : args) {
            // These are exact class checks, so for example a Long matches neither Integer nor
            // String and ends up in the error branch.
            if (obj.getClass().equals(Integer.class)) {
                commandArgs.add((Integer) obj);
            } else if (obj.getClass().equals(String.class)) {
                // getBytes uses the platform default charset, and each resulting byte then becomes
                // one char through ISO-8859-1.
                commandArgs.add(new String(String.valueOf(obj).getBytes(), StandardCharsets.ISO_8859_1));
            } else if (obj instanceof byte[]) {
                commandArgs.add((byte[]) obj);
            } else {
                LOGGER.error("initCommandArgs: cmd {}. obj {} is error", command.name() , obj);
            }
        }
    }
}
