/*
 * Reads the running app's version name and code from the package manager, returning an empty
 * string on failure, and reports the device SDK level.
 */
package com.syvivel.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class AppMessageUtils {

    /**
     * 获取应用版本名
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // A missing or empty version name is normalized to an empty string, so callers never
            // get null.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取版本号
     *
     * @return 当前应用的版本号
     */
    public static String getAppVersionCode(Context context) {
        String versionCode = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // The int code is turned into text, so 12 becomes "12"; concatenation cannot yield
            // null, and a failed lookup keeps the initial empty string.
            versionCode = pi.versionCode + "";
            if (versionCode == null || versionCode.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取系统版本号
     *
     * @return 当前系统的SDK版本号
     */
    public static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }



}
