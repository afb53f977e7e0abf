/*
 * Reads wall-clock epoch milliseconds, which jump when the device clock changes.
 */
package com.syvivel.common.utils;

/**
 * 时间工具
 */
public class DateUtil {

    /**
     * 当前时间戳(毫秒)
     */
    public static long getTimeForLong() {
        return System.currentTimeMillis();
    }
}
