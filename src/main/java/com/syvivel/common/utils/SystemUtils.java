/*
 * Keeps one process-wide Context in a static field, so code without its own Context can reach the
 * app. Readers see null until init has run.
 */
package com.syvivel.common.utils;

import android.content.Context;

/**
 * 全局上下文
 */
public class SystemUtils {

    /**
     * Application context set by init. Null until init has run.
     */
    public static Context context;

    /**
     * 初始化,保存应用上下文
     * An Activity passed here is not kept: its application context is stored instead, so the
     * Activity can be collected.
     */
    public static void init(Context context) {
        // A null argument leaves any context stored earlier in place.
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        SystemUtils.context = app != null ? app : context;
    }
}
