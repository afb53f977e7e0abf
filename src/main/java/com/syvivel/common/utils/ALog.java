/*
 * Writes formatted messages to the Android log under one fixed tag, but only while the debug flag
 * is on.
 */
package com.syvivel.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class ALog {

    /**
     * Defaults to true, so logging is on until init replaces it with the app's debuggable flag.
     */
    public static boolean APP_IS_DEBUG = true;
    private static final String TAG = "ALog";

    public static void init(final Context context){
        APP_IS_DEBUG = isApkDebugGable(context);
    }

    /**
     * Returns true when FLAG_DEBUGGABLE is set in the application flags; any exception while
     * reading them yields false.
     */
    private static boolean isApkDebugGable(Context context){
        try{
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e){}
        return false;
    }

    /**
     * A call with only a message binds here rather than to the varargs overload, so it skips
     * formatting and only drops messages StrUtils.isEmpty rejects.
     */
    public static void e(String msg){
        if(!APP_IS_DEBUG || StrUtils.isEmpty(msg)){
            return;
        }
        Log.e(TAG, msg);
    }

    public static void e(String msg,Object ... args){
        if(APP_IS_DEBUG){
            msg = StrUtils.format(msg,args);
            if(StrUtils.isEmpty(msg)){
                return;
            }
            Log.e(TAG, msg);
        }
    }

    public static void w(String msg,Object ... args){
        if(APP_IS_DEBUG){
            msg = StrUtils.format(msg,args);
            if(StrUtils.isEmpty(msg)){
                return;
            }
            Log.w(TAG, msg);
        }
    }

    public static void i(String msg,Object ... args){
        if(APP_IS_DEBUG){
            msg = StrUtils.format(msg,args);
            if(StrUtils.isEmpty(msg)){
                return;
            }
            Log.i(TAG, msg);
        }
    }

    public static void d(String msg,Object ... args){
        if(APP_IS_DEBUG){
            msg =StrUtils.format(msg,args);
            if(StrUtils.isEmpty(msg)){
                return;
            }
            Log.d(TAG, msg);
        }
    }



}
