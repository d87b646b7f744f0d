package com.huawei.opengauss.jdbc.jdbc.ac.enums;

/**
 * <p>The status about the gns.</p>
 * <p>Definitions:</p>
 * <blockquote>
 * <pre>
 *     GNS_CLOSED:      Gns is closed
 *     GNS_NOT_CLOSED:  Gns is not closed
 * </pre>
 * </blockquote>
 */
public enum TaskGnsType {
    /**
     * fanTaskType GNS_CLOSED.
     */
    GNS_CLOSED,

    /**
     * fanTaskType GNS_NOT_CLOSED.
     */
    GNS_NOT_CLOSED
}
