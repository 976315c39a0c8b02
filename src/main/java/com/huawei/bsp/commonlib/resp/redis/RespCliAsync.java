/*
 * Asynchronous client that connects through the RespClient constructor and then hands commands to
 * a Sender built on the resulting pool. send wraps the command, payload and chain in a JsonMessage
 * and returns whatever the sender reports.
 */
package com.huawei.bsp.commonlib.resp.redis;

import com.huawei.bsp.commonlib.resp.chain.ExecuteChain;
import com.huawei.bsp.commonlib.resp.exception.RespException;
import com.huawei.bsp.commonlib.resp.model.JsonMessage;
import com.huawei.bsp.commonlib.resp.sender.Sender;
import com.huawei.bsp.commonlib.resp.util.ResourceType;

/**
 * 异步方式操作redis
 *
 */
public class RespCliAsync extends RespClient {
    /**
     * 操作redis客户端
     */
    private Sender sender;

    public RespCliAsync(ResourceType resourceType) throws RespException {
        super(resourceType);
        // connectPool is assigned inside the super constructor, so the sender is built only after
        // connecting has succeeded.
        sender = new Sender(connectPool);
    }

    /**
     * 将命令放入发送队列
     *
     * @param command          命令类型
     * @param obj              存入对象
     * @param executeChain     执行链
     */
    public boolean send(RuntimeCommandType command, Object obj, ExecuteChain executeChain) {
        return sender.send(new JsonMessage(command, obj, executeChain));
    }
}
