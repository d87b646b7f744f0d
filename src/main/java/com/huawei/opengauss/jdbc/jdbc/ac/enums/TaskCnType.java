package com.huawei.opengauss.jdbc.jdbc.ac.enums;

/**
 * <p>The status about the cn node.</p>
 * <p>Definitions:</p>
 * <blockquote>
 * <pre>
 *     CN_CLOSED:      Cluster node is closed
 *     CN_NOT_CLOSED:  Cluster node is not closed
 * </pre>
 * </blockquote>
 */
public enum TaskCnType {
    /**
     * fanTaskType CN_CLOSED.
     */
    CN_CLOSED,

    /**
     * fanTaskType CN_NOT_CLOSED.
     */
    CN_NOT_CLOSED
}
