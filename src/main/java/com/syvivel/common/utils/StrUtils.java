/*
 * Null-tolerant string checks and comparisons, a small {} template formatter, and a string
 * resource lookup through the global context held by SystemUtils.
 */
package com.syvivel.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * 字符串工具
 */
public class StrUtils {

    private static final String PLACEHOLDER = "{}";

    /**
     * Null or length 0 counts as empty; blank text such as " " does not.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * 格式化字符串,每个 {} 依次替换为下一个参数
     * For example format("{}/{}", 1, 2) gives "1/2". Placeholders left without an argument stay
     * as "{}". Arguments left without a placeholder are dropped, except a Throwable, whose stack
     * trace is appended on a new line (ALog passes exceptions this way). A null str is returned
     * as is.
     */
    public static String format(String str, Object... args) {
        // args is null only when a caller passes a null array explicitly. In that case, as with no
        // arguments, the text comes back untouched with its placeholders.
        if (str == null || args == null || args.length == 0) {
            return str;
        }
        // The guess of 16 extra characters per argument only sizes the buffer, and longer values
        // simply make it grow.
        StringBuilder sb = new StringBuilder(str.length() + 16 * args.length);
        int start = 0;
        int argIndex = 0;
        while (argIndex < args.length) {
            // The search runs in the template from just after the last replaced placeholder, so
            // braces inside a substituted value are never taken as placeholders.
            int index = str.indexOf(PLACEHOLDER, start);
            if (index < 0) {
                break;
            }
            sb.append(str, start, index);
            sb.append(toString(args[argIndex++]));
            start = index + PLACEHOLDER.length();
        }
        // Copies the tail after the last placeholder that was used, including any unused {} as
        // literal text.
        sb.append(str, start, str.length());

        // Trace: format("a {}", 1, ex) puts 1 into the placeholder, leaving argIndex at 1, so ex
        // gets its stack trace appended.
        for (int i = argIndex; i < args.length; i++) {
            if (args[i] instanceof Throwable) {
                sb.append('\n').append(getStackTrace((Throwable) args[i]));
            }
        }
        return sb.toString();
    }

    /**
     * 获取字符串资源
     * Resolved through SystemUtils.context, so SystemUtils.init must have run.
     */
    public static String get(int resId) {
        return SystemUtils.context.getString(resId);
    }

    /**
     * Two nulls are equal; a null and a non-null value are not.
     */
    public static boolean equals(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static boolean notEquals(String a, String b) {
        return !equals(a, b);
    }

    private static String toString(Object obj) {
        // Object arrays print their contents through deepToString, which also expands nested
        // arrays. A primitive array such as int[] is not an Object[], so it prints as its type and
        // hash.
        if (obj instanceof Object[]) {
            return Arrays.deepToString((Object[]) obj);
        }
        return String.valueOf(obj);
    }

    private static String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace also writes the chain of causes and any suppressed exceptions.
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
