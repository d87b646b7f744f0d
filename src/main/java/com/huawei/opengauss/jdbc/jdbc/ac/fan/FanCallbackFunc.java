package com.huawei.opengauss.jdbc.jdbc.ac.fan;

import com.huawei.opengauss.jdbc.jdbc.ac.enums.FanEventType;
import com.huawei.opengauss.jdbc.jdbc.ac.exception.ALTException;

import java.sql.Connection;

/**
 * Callback registered to react to FAN events. It receives the affected connection and the event
 * type.
 */
public interface FanCallbackFunc {
    /**
     * Implement this interface to register your own callback function
     * for DBChanges.
     * @exception ALTException A sql exception, used exclusively in the context of FAN.
     * @param connection Establish a manageable connection.
     * @param fanEventType the FAN event type.
     */
    void call(Connection connection, FanEventType fanEventType) throws ALTException;
}
