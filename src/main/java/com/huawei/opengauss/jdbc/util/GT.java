package com.huawei.opengauss.jdbc.util;

import java.text.MessageFormat;

/**
 * Builds the driver's messages.
 */
public class GT {
    /**
     * Formats a message.
     *
     * @param message the message, a MessageFormat pattern when there are arguments
     * @param args the arguments
     * @return the message as it is without arguments, else formatted with them
     */
    public static String tr(String message, Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        return MessageFormat.format(message, args);
    }
}
