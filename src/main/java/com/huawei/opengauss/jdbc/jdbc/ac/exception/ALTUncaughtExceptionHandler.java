/*
 * Logs any throwable that escapes a thread it is installed on, recording it as an error with the
 * throwable attached.
 */
package com.huawei.opengauss.jdbc.jdbc.ac.exception;

import com.huawei.opengauss.jdbc.jdbc.ac.fan.FanTaskProcessingThread;
import com.huawei.opengauss.jdbc.log.Log;
import com.huawei.opengauss.jdbc.log.Logger;

/**
 * ALT uncaught exception handler.
 */
public class ALTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static Log LOGGER = Logger.getLogger(FanTaskProcessingThread.class.getName());

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Exception in threads
        if (LOGGER.isErrorEnabled()) {
            // The thread argument is ignored, and nothing is logged when the error level is
            // disabled.
            LOGGER.error("An unexpected exception occurred.", e);
        }
    }
}
