package com.huawei.bsp.commonlib.resp.util;

/**
 * Resource Type
 */
public enum ResourceType {

    /**
     * hofs
     */
    HOFS("hofs"),

    /**
     * WOODPECKER
     */
    WOODPECKER("woodpeckeragent"),

    /**
     * WATCH
     */
    WATCH("serviceawarewatchagent");

    /**
     * Lower-case identifiers. WOODPECKER and WATCH map to names that differ from the constant
     * names.
     */
    private String type;

    public String getType() {
        return type;
    }

    /**
     * 构造函数
     *
     * @param type resource type
     */
    ResourceType(String type) {
        this.type = type;
    }

}
