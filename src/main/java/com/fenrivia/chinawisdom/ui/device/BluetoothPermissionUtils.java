/*
 * Checks Bluetooth permission and adapter state for a BaseAppActivity, asks for whatever is
 * missing, and reports the outcome through an OnBooleanListener. The static init methods build a
 * one-off instance holding the activity, listener and falseIfFinish flag, then start
 * initDeviceData. With permission, control passes through checkBlueIsOpen to checkBlueAndOpen.
 * Without permission, a consent popup leads to the system permission prompt, and a grant goes
 * straight to checkBlueAndOpen. Every cancel or failure path either finishes the activity, when
 * falseIfFinish is true, or calls the listener with false.
 */
package com.fenrivia.chinawisdom.ui.device;

import android.bluetooth.BluetoothAdapter;

import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.ALog;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.ble.BlePermissionUtils;
import com.fenrivia.chinawisdom.ui.base.BaseAppActivity;
import com.fenrivia.chinawisdom.ui.popup.ToastPopup1;

/**
 * 类名：BluetoothPermissionUtils
 * 功能：蓝牙打开权限检测
 **/
public class BluetoothPermissionUtils {

    private BaseAppActivity activity; // Activity
    private  OnBooleanListener onBooleanListener; // 检测完后，告诉调用者有没有权限
    /**
     * Defaults to true; init overwrites it with the caller's choice, so the two-argument init
     * keeps finishing the page on failure.
     */
    private boolean falseIfFinish = true; // 没蓝牙权限时，是否关闭页面

    public BaseAppActivity getActivity() {
        return activity;
    }

    public boolean isFalseIfFinish() {
        return falseIfFinish;
    }

    /**
     * 检测蓝牙权限打开，在必要的时候会关闭Activity
     * @param baseAppActivity
     * @param onBooleanListener 完成时回调，true：有权限并成功打开蓝牙
     */
    public static void init(BaseAppActivity baseAppActivity, OnBooleanListener onBooleanListener) {
        // Passes isFinish as true, so every refusal or failure closes the activity and the
        // listener is only ever called with true.
        init(baseAppActivity, true, onBooleanListener);
    }

    /**
     * 检测蓝牙权限打开，可选择是否要关闭页面
     * @param baseAppActivity
     * @param isFinish 当失败或取消时，是否要关闭Activity
     * @param onBooleanListener 完成时回调，true：有权限并成功打开蓝牙
     */
    public static void init(BaseAppActivity baseAppActivity, boolean isFinish, OnBooleanListener onBooleanListener) {
        // The instance is not kept in a field here; it stays reachable only through the lambdas
        // handed to the popups and to requestEnableBluetooth.
        BluetoothPermissionUtils blueUtils = new BluetoothPermissionUtils();
        blueUtils.activity = baseAppActivity;
        blueUtils.onBooleanListener = onBooleanListener;
        blueUtils.falseIfFinish = isFinish;
        blueUtils.initDeviceData();
    }

    /**
     * 初始化设备信息
     * 检查蓝牙权限，如果没有权限，申请开启权限
     * 如果没有蓝牙权限，强制退出当前页面
     */
    public void initDeviceData() {
        if (BlePermissionUtils.checkBlePermissions(getActivity())) {
            /*
             * 有蓝牙权限了就去开蓝牙
             */
            ALog.e("有蓝牙权限了");
            checkBlueIsOpen();
        } else {
            /*
             * 1.没有蓝牙权限，先请求蓝牙权限,
             * 2.请求未通过，退出当前页面
             */
            ToastPopup1 toastPopup1 = new ToastPopup1(getActivity());
            toastPopup1.setContent(getActivity().getString(R.string.bluetooth_permission_required));
            // The right button starts the system permission request. A grant skips checkBlueIsOpen
            // and goes directly to the enable request.
            toastPopup1.setOnClickRightListener(getActivity().getString(R.string.agree), v -> {
                toastPopup1.dismiss();
                ALog.e("没有权限，先申请权限");
                BlePermissionUtils.checkBlePermissionsAndPrompt(getActivity(), (permissionGranted) -> {
                    if (permissionGranted) {
                        checkBlueAndOpen();
                    } else {
                        showPermissionDeniedDialog();
                    }
                });
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });
            toastPopup1.setOnClickLeftListener(getActivity().getString(R.string.cancel), v -> {
                toastPopup1.dismiss();
                // Cancelling the consent popup ends the flow here, and the system permission
                // prompt is never shown.
                if (falseIfFinish)
                    getActivity().finish();
                else
                    onBooleanListener.callback(false);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });
            toastPopup1.show();
        }
    }

    /**
     * 检查蓝牙是否开启
     */
    private void checkBlueIsOpen() {
        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth. After the toast the method returns
        // without finishing the page or calling the listener.
        if (blueAdapter == null) {
            ToastPopup1.showByToast(getActivity(), getActivity().getString(R.string.device_not_support_bluetooth));
            return;
        }
        // Both branches end in checkBlueAndOpen, because showBluetoothDisabledDialog only forwards
        // to it.
        if (blueAdapter.isEnabled()) {
            checkBlueAndOpen();
        } else {
            showBluetoothDisabledDialog();
        }
    }

    /**
     * 检查蓝牙功能，并主动请求开启蓝牙功能
     */
    private void checkBlueAndOpen() {
        ALog.e("检查并开启蓝牙功能");
        // The activity carries out the enable request and reports the result through this
        // callback. False leads to showBluetoothEnableFailedDialog.
        getActivity().requestEnableBluetooth(isEnabled -> {
            if (isEnabled) {
                // 蓝牙开启成功
                ALog.e("蓝牙开启成功，执行初始化");
                // This is the only place the listener is called with true; the other outcomes
                // finish the page or report false when falseIfFinish is off.
                onBooleanListener.callback(true);
            } else {
                ALog.e("蓝牙开启失败，显示重试提示");
                showBluetoothEnableFailedDialog();
            }
        });
    }

    /**
     * 蓝牙未开启时，直接请求开启蓝牙
     */
    private void showBluetoothDisabledDialog() {
        checkBlueAndOpen();
    }

    /**
     * 显示权限拒绝弹窗
     */
    private void showPermissionDeniedDialog() {
        ToastPopup1 toastPopup1 = new ToastPopup1(getActivity());
        toastPopup1.setContent(getActivity().getString(R.string.bluetooth_permission_denied_message));
        toastPopup1.setOnClickRightListener(getActivity().getString(R.string.confirm), v -> {
            toastPopup1.dismiss();
            // Both buttons of the denial popup behave the same, so either one ends with finish or
            // a false callback.
            if (falseIfFinish)
                getActivity().finish();
            else
                onBooleanListener.callback(false);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        toastPopup1.setOnClickLeftListener(getActivity().getString(R.string.cancel), v -> {
            toastPopup1.dismiss();
            if (falseIfFinish)
                getActivity().finish();
            else
                onBooleanListener.callback(false);
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        toastPopup1.show();
    }

    /**
     * 蓝牙开启失败时，按需关闭页面
     */
    private void showBluetoothEnableFailedDialog() {
        // When falseIfFinish is false, a failed enable is reported to the caller with false.
        if (falseIfFinish)
            getActivity().finish();
        else
            onBooleanListener.callback(false);
    }
}
