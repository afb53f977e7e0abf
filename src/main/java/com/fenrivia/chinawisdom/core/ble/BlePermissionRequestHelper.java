/*
 * Runs the Bluetooth permission flow: check, explain with a two-button popup, ask the system, and
 * on refusal show a second popup whose retry restarts the flow from the top. Every path ends in
 * onPermissionGranted or onPermissionDenied, or loops back through requestPermissions. A null
 * callback is tolerated throughout.
 */
package com.fenrivia.chinawisdom.core.ble;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.syvivel.common.utils.ALog;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.ble.BlePermissionUtils;
import com.fenrivia.chinawisdom.ui.popup.ToastPopup1;

/**
 * Handles bluetooth permission checking and requesting flow.
 */
public class BlePermissionRequestHelper {

    public interface PermissionRequestCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    /**
     * The checks run in order. A null activity or one that is not an AppCompatActivity is reported
     * as denied. Permissions already held are reported as granted with no UI. Otherwise the
     * explanatory popup is shown.
     */
    public void requestPermissions(Activity activity, PermissionRequestCallback callback) {
        ALog.e("这一步检查权限");
        if (activity == null) {
            ALog.e("BlePermissionRequestHelper requestPermissions failed: activity is null");
            notifyDenied(callback);
            return;
        }

        // The cast at the end of this method and the system prompt both rely on an
        // AppCompatActivity.
        if (!(activity instanceof AppCompatActivity)) {
            ALog.e("BlePermissionRequestHelper requestPermissions failed: activity must extend BaseActivity");
            notifyDenied(callback);
            return;
        }

        if (BlePermissionUtils.checkBlePermissions(activity)) {
            ALog.e("Ble permissions already granted");
            notifyGranted(callback);
            return;
        }

        showPermissionTip((AppCompatActivity) activity, callback);
    }

    private void showPermissionTip(AppCompatActivity activity, PermissionRequestCallback callback) {
        ToastPopup1 tipPopup = new ToastPopup1(activity);
        // The brand name string is formatted into the Bluetooth tip resource.
        tipPopup.setContent(activity.getString(R.string.bluetooth_auth_tips, activity.getString(R.string.brand_name)));
        // Confirming dismisses the tip before the system prompt appears.
        tipPopup.setOnClickRightListener("去授权", view -> {
            tipPopup.dismiss();
            requestSystemPermissions(activity, callback);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
        tipPopup.setOnClickLeftListener("取消", view -> {
            tipPopup.dismiss();
            ALog.e("User cancelled bluetooth permission prompt");
            notifyDenied(callback);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
        tipPopup.show();
    }

    private void requestSystemPermissions(AppCompatActivity activity, PermissionRequestCallback callback) {
        // A refusal does not report denied at once; it opens a popup offering to try again.
        BlePermissionUtils.checkBlePermissionsAndPrompt(activity, granted -> {
            if (granted) {
                ALog.e("Bluetooth permissions granted by user");
                notifyGranted(callback);
            } else {
                ALog.e("Bluetooth permissions denied by user");
                showPermissionDeniedPopup(activity, callback);
            }
        });
    }

    private void showPermissionDeniedPopup(Activity activity, PermissionRequestCallback callback) {
        ToastPopup1 deniedPopup = new ToastPopup1(activity);
        deniedPopup.setContent("当前并未授予蓝牙相关的权限，无法查询和连接设备，请授权后重试。");
        deniedPopup.setOnClickRightListener("重新授权", view -> {
            deniedPopup.dismiss();
            // A retry re-runs the whole check, so the explanatory tip is shown again before the
            // system prompt.
            requestPermissions(activity, callback);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
        deniedPopup.setOnClickLeftListener("取消", view -> {
            deniedPopup.dismiss();
            notifyDenied(callback);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
        deniedPopup.show();
    }

    private void notifyGranted(PermissionRequestCallback callback) {
        if (callback != null) {
            callback.onPermissionGranted();
        }
    }

    /**
     * The null check lets callers pass no callback.
     */
    private void notifyDenied(PermissionRequestCallback callback) {
        if (callback != null) {
            callback.onPermissionDenied();
        }
    }
}
