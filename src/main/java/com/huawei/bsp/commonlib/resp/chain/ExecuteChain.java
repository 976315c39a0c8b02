package com.huawei.bsp.commonlib.resp.chain;

import lombok.Data;

/**
 * ExecuteChain
 *
 */
@Data
public abstract class ExecuteChain {
    /**
     * 下一个执行链
     */
    private ExecuteChain nextExecuteChain;

    /**
     * 执行失败时的处理
     */
    public abstract void executeWhenFail();
}
