package com.huawei.bsp.deploy.model;

import lombok.Builder;
import lombok.Data;

/**
 * Stand-in for the platform's resource entry of the appVersion file: where an agent listens.
 */
@Data
@Builder
public class ResourceMeta {
    private String uds;

    private String ip;

    private int port;
}
