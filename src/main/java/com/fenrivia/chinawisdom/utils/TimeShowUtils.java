/*
 * Converts between millisecond or second counts, epoch timestamps and fixed-pattern strings.
 * Output strings are rendered in UTC. The yyyyMMddHHmmssSSS strings are read as UTC wall-clock
 * time, except in shanghaiLocalStringToEpochMillis, which reads them as Asia/Shanghai time.
 */
package com.fenrivia.chinawisdom.utils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间显示的工具类
 */
public class TimeShowUtils {

    /**
     * 时间格式
     */
    private static final SimpleDateFormat SDF_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    static {
        // Without this the formatter would use the device's default zone.
        SDF_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * 显示时间
     * @param showTime
     * @return
     */
    public static String show(long showTime){
        // 创建Duration对象
        Duration duration = Duration.ofMillis(showTime);

        // 计算小时、分钟、秒和毫秒
        long hours = duration.toHours();
        // Each unit is taken from what remains after removing the larger ones; for example,
        // 3,723,456 ms gives 1 h, 2 min and 3 s. Hours are not wrapped at 24, and the milliseconds
        // are left out of the output.
        long minutes = duration.minusHours(hours).toMinutes();
        long seconds = duration.minusHours(hours).minusMinutes(minutes).getSeconds();
        long millis = duration.minusHours(hours).minusMinutes(minutes).minusSeconds(seconds).toMillis();

        // 格式化输出
        return String.format(Locale.ROOT, "%02d:%02d:%02d",hours, minutes, seconds);
    }

    // UTC 时区
    private static final ZoneId ZONE_UTC = ZoneOffset.UTC;
    private static final java.time.format.DateTimeFormatter FMT_PLAIN = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * An Instant has no date fields of its own, so the formatter needs a zone to print one.
     */
    private static final java.time.format.DateTimeFormatter FMT_UTC = FMT_PLAIN.withZone(ZONE_UTC);

    /**
     * 毫秒时间戳 --> UTC 字符串
     */
    public static String parseTimeTs(long ts) {
        // Every timestamp is read in UTC, whatever the device zone.
        return SDF_UTC.format(new Date(ts));
    }

    /**
     * 秒数 --> 时:分:秒 字符串
     */
    public static String parseDurationFrom(long seconds){
        // For example, 3725 gives 01:02:05, and 90000 gives 25:00:00 because hours are not
        // wrapped.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format(Locale.US,"%02d:%02d:%02d",hours,minutes,secs);
    }

    /**
     * UTC 字符串(yyyyMMddHHmmssSSS) --> 秒时间戳
     */
    public static long toEpochSeconds(String plainStr) {
        // Parsing throws DateTimeParseException unless the string matches all 17 digits of the
        // pattern.
        LocalDateTime ldt = LocalDateTime.parse(plainStr, FMT_PLAIN);
        // The milliseconds are dropped, so strings that differ only in the last three digits give
        // the same second count.
        return ldt.toInstant(ZoneOffset.UTC).getEpochSecond();
    }

    /**
     * UTC 字符串(yyyyMMddHHmmssSSS) --> 毫秒时间戳
     */
    public static long toEpochMillis(String plainStr) {
        LocalDateTime ldt = LocalDateTime.parse(plainStr, FMT_PLAIN);
        return ldt.toInstant(ZoneOffset.UTC).toEpochMilli();
    }


    /**
     * 毫秒时间戳 --> UTC(yyyyMMddHHmmssSSS) 字符串
     */
    public static String parseTime2yyyyMMddHHmmssSSS(long ts){
        // Inverse of toEpochMillis: a timestamp formatted here parses back to the same value.
        return FMT_UTC.format(Instant.ofEpochMilli(ts));
    }

    /**
     * 把 北京时间字符串(yyyyMMddHHmmssSSS) 转成 毫秒时间戳
     */
    public static long shanghaiLocalStringToEpochMillis(String shLocalStr){
        final java.time.format.DateTimeFormatter SH_FMT =
                DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

        final ZoneId SH = ZoneId.of("Asia/Shanghai");

        // Shanghai is UTC+8, so the same string gives 28,800,000 ms less here than from
        // toEpochMillis.
        return LocalDateTime.parse(shLocalStr, SH_FMT)
                .atZone(SH)          // 显式指定时区
                .toInstant()
                .toEpochMilli();
    }

}
