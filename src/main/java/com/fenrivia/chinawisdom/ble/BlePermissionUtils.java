/*
 * Checks and requests the Bluetooth runtime permissions that fit the device's Android version,
 * then hands the outcome to one waiting listener. checkBlePermissionsAndPrompt answers at once
 * when all are granted; otherwise it parks the listener in a static field and starts the system
 * request. The Activity must pass its onRequestPermissionsResult call on to this class, which
 * reports whether every permission was granted and clears the parked listener.
 */
package com.fenrivia.chinawisdom.ble;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvivel.common.impl.OnBooleanListener;

/**
 * 蓝牙权限工具: Android 12+ needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT, older versions location.
 * The request uses code 1008, which the screens hand back through onRequestPermissionsResult.
 */
public class BlePermissionUtils {
    public static final int REQUEST_CODE = 1008;

    /**
     * Shared by all callers; set only while a request is outstanding and cleared before it is
     * called back.
     */
    private static OnBooleanListener pendingListener;

    /**
     * Feeds both the check and the request, so both always concern the same set of permissions.
     */
    private static String[] blePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * 是否已有蓝牙权限
     */
    public static boolean checkBlePermissions(Activity activity) {
        for (String permission : blePermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查并申请蓝牙权限, the listener gets whether all of them are granted
     */
    public static void checkBlePermissionsAndPrompt(Activity activity, OnBooleanListener listener) {
        if (checkBlePermissions(activity)) {
            listener.callback(true);
            return;
        }
        pendingListener = listener;
        ActivityCompat.requestPermissions(activity, blePermissions(), REQUEST_CODE);
    }

    /**
     * 权限申请结果
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or arriving when no listener is parked, are ignored.
        if (requestCode != REQUEST_CODE || pendingListener == null) {
            return;
        }
        // A null or empty result array counts as denied; otherwise a single denial is enough to
        // report false.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // Cleared before the callback, so a new request started from inside the callback keeps its
        // own listener.
        OnBooleanListener listener = pendingListener;
        pendingListener = null;
        listener.callback(granted);
    }
}
