package com.huawei.opengauss.jdbc.jdbc.ac.enums;

/**
 * <p>Status means whether the master DB of a specified node is down.</p>
 * <p>Definitions:</p>
 * <blockquote>
 * <pre>
 *     DN_MASTER_CLOSED:                       Master DB is exactly down
 *     DN_MASTER_NOT_CLOSED:                   Master DB is exactly up
 * </pre>
 * </blockquote>
 */
public enum TaskMasterDnType {
    /**
     * fanTaskType DN_MASTER_CLOSED.
     */
    DN_MASTER_CLOSED,

    /**
     * fanTaskType DN_MASTER_NOT_CLOSED.
     */
    DN_MASTER_NOT_CLOSED
}
