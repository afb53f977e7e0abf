/*
 * Formats tagged messages by appending the calling thread's id, then sends each one to Android's
 * log and to an optional registered Callback. The static bPrintAppLog flag, read through isLog,
 * gates all output. The Throwable overloads add the stack trace text to the message, then pass it
 * to the plain e or i method, which appends the thread id again.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log 日志.
 */
public class Log {

    public static final String TAG = "Log";

    /**
     * Public and static, so any caller can turn all logging off at runtime; when it is false,
     * every method returns before formatting anything.
     */
    public static boolean bPrintAppLog = true;

    public interface Callback {
        void onLog(final String tag, final String message);
    }

    /**
     * Holds at most one listener: a later setCallback replaces it, and passing null removes it.
     */
    private static Callback sCallback = null;

    public static void setCallback(Callback callback) {
        sCallback = callback;
    }

    /**
     * Called after the thread id is appended, so the listener receives the same text that goes to
     * the Android log.
     */
    private static void onCallback(final String tag, final String message) {
        if(null != sCallback) {
            sCallback.onLog(tag, message);
        }
    }

    //如果不想打印log，可以统一修改以下函数
    public static boolean isLog() {
        return bPrintAppLog;
    }

    public static void d(String tag, String msg) {
        if(!isLog()) {
            return;
        }

        // A null message becomes empty, so the output is only " tid=" followed by the id, for
        // example " tid=12".
        msg = (null != msg ? msg : "");
        msg += " tid="+Thread.currentThread().getId();

        // Writes at Android's warning priority.
        if (bPrintAppLog) android.util.Log.w(tag, msg);

        onCallback(tag, msg);
    }

    public static void w(String tag, String msg) {
        if(!isLog()) {
            return;
        }

        msg = (null != msg ? msg : "");
        msg += " tid="+Thread.currentThread().getId();

        if (bPrintAppLog) android.util.Log.w(tag, msg);

        onCallback(tag, msg);
    }

    public static void v(String tag, String msg) {
        if(!isLog()) {
            return;
        }

        msg = (null != msg ? msg : "");
        msg += " tid="+Thread.currentThread().getId();

        if (bPrintAppLog) android.util.Log.w(tag, msg);

        onCallback(tag, msg);
    }

    public static void i(String tag, String msg) {
        if(!isLog()) {
            return;
        }

        msg = (null != msg ? msg : "");
        msg += " tid="+Thread.currentThread().getId();

        if (bPrintAppLog) android.util.Log.w(tag, msg);

        onCallback(tag, msg);
    }

    public static void e(String tag, String msg) {
        if(!isLog()) {
            return;
        }

        msg = (null != msg ? msg : "");
        msg += " tid="+Thread.currentThread().getId();

        if (bPrintAppLog) android.util.Log.e(tag, msg);

        onCallback(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if(!isLog()) {
            return;
        }

        msg = (null != msg ? msg : "");
        // With the nested e call, the thread id appears twice, for example "msg tid=5  --  <trace>
        // tid=5".
        msg += " tid="+Thread.currentThread().getId();

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        sw.append(msg);
        sw.append("  --  ");
        if(null != throwable) {
            throwable.printStackTrace(pw);
        }
        e(tag, sw.toString());
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if(!isLog()) {
            return;
        }

        msg = (null != msg ? msg : "");
        msg += " tid="+Thread.currentThread().getId();

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        // Unlike e, no separator is placed before the stack trace.
        sw.append(msg);
        if(null != throwable) {
            throwable.printStackTrace(pw);
        }

        i(tag, sw.toString());
    }
}
