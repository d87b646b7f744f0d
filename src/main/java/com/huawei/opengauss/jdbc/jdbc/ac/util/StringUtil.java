package com.huawei.opengauss.jdbc.jdbc.ac.util;

/**
 * String checks; null counts as empty.
 */
public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
