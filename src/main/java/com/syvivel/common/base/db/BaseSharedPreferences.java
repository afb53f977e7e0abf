/*
 * Static getters and setters for booleans, strings and ints. Each one opens the same private
 * preferences file through the given Context, and reads fall back to the caller's default when the
 * key is absent.
 */
package com.syvivel.common.base.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地键值缓存基类
 * Every subclass shares one preferences file, so keys must be unique across subclasses.
 * Writes use apply(): the new value is readable at once and reaches disk in the background.
 */
public class BaseSharedPreferences {

    /**
     * 缓存文件名
     */
    private static final String SHARED_NAME = "syvivel_shared_preferences";

    /**
     * The file is looked up by name on every call, so any Context of the app reaches the same
     * data.
     */
    private static SharedPreferences getShared(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    /**
     * As with SharedPreferences in general, reading a key that was stored with another type throws
     * ClassCastException instead of returning the default.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getShared(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getShared(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getShared(context).getString(key, defValue);
    }

    /**
     * A null value removes the key, so a later getString returns its default.
     */
    public static void setString(Context context, String key, String value) {
        getShared(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getShared(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        getShared(context).edit().putInt(key, value).apply();
    }
}
