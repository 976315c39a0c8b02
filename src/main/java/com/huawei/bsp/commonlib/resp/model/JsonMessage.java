/*
 * Bundles a command keyword, its payload object and an execution chain into one value, which the
 * async client hands to its sender.
 */
package com.huawei.bsp.commonlib.resp.model;

import com.huawei.bsp.commonlib.resp.chain.ExecuteChain;
import com.huawei.bsp.commonlib.resp.redis.RuntimeCommandType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

/**
 * JsonMessage
 *
 */
@Data
@Builder
@AllArgsConstructor
@ToString
public class JsonMessage {
    private RuntimeCommandType command;

    private Object obj;

    private ExecuteChain executeChain;
}
