/*
 * Names the keys used for startup parameters; each constant holds one fixed string key, which
 * getKey returns unchanged.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.enums;

/**
 * Startup parameter keys.
 */
public enum StartupParam {
    /**
     * startup parameter key for ALT
     */
    SP_USER("spUser"),
    SP_HOST("spHost"),
    SP_NODE_NAME("spNodeName"),
    NODE_ID("nodeId"),
    SP_REMOTE_TYPE("spRemoteType"),
    SP_IS_POST_MASTER("spIsPostMaster");

    private final String key;

    StartupParam(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
