package com.huawei.opengauss.jdbc.log;

/**
 * Gives the driver's logs by name.
 */
public class Logger {
    /**
     * Returns the log of that name.
     *
     * @param name the log name, normally a class name
     * @return the Log writing to the java.util.logging logger of that name
     */
    public static Log getLogger(String name) {
        return new Log(java.util.logging.Logger.getLogger(name));
    }
}
