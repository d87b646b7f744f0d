package com.huawei.opengauss.jdbc.log;

import java.util.logging.Level;

/**
 * Driver log, written through a java.util.logging.Logger: trace is FINEST, debug FINE, info INFO,
 * warn WARNING and error SEVERE.
 */
public class Log {
    private final java.util.logging.Logger logger;

    /**
     * Wraps the given logger.
     *
     * @param logger the java.util.logging logger that writes the messages
     */
    public Log(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return logger.isLoggable(Level.WARNING);
    }

    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    public void trace(Object msg) {
        log(Level.FINEST, msg, null);
    }

    public void debug(Object msg) {
        log(Level.FINE, msg, null);
    }

    public void info(Object msg) {
        log(Level.INFO, msg, null);
    }

    public void warn(Object msg) {
        log(Level.WARNING, msg, null);
    }

    public void error(Object msg) {
        log(Level.SEVERE, msg, null);
    }

    /**
     * Logs an error with the throwable that caused it.
     *
     * @param msg the message
     * @param thrown the cause, logged with its stack trace
     */
    public void error(Object msg, Throwable thrown) {
        log(Level.SEVERE, msg, thrown);
    }

    private void log(Level level, Object msg, Throwable thrown) {
        // The message is turned into text only when the level is enabled; the record names the log
        // as its source, not this wrapper.
        if (logger.isLoggable(level)) {
            logger.logp(level, logger.getName(), null, String.valueOf(msg), thrown);
        }
    }
}
