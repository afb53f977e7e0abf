/*
 * Runs a chained check before Bluetooth use: it asks the server for the user's bound devices, then
 * verifies the runtime Bluetooth and location permissions, then checks that the phone's Bluetooth
 * is on. Each stage either moves on to the next or ends by calling onPermissionDenied with a
 * localized reason, and onPermissionGranted is called only once Bluetooth is found enabled. Two
 * stages wait on the system, the permission request and the enable-Bluetooth prompt, and their
 * answers reach this class only if the host Activity forwards onRequestPermissionsResult and
 * onActivityResult to it. Results are reported to the listener held in a field, so startCheck must
 * run first.
 */
package com.fenrivia.chinawisdom.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.core.http.DeviceHttp;
import com.fenrivia.chinawisdom.ui.popup.ToastPopup1;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙权限检查器
 * 几处关键流程：
 * 1. 检查用户是否已绑定设备
 * 2. 检查是否开启了蓝牙权限，如果没有开启，则弹出弹窗提示用户（用户同意后、调用系统API请求权限）
 * 3. 检查手机蓝牙是否开启
 * <p>
 * 使用步骤：
 * 1. 在Activity/Fragment中创建此类实例
 * 2. 调用startCheck()方法
 * 3. 在onActivityResult()和onRequestPermissionsResult()中处理相应结果
 */
public class BluetoothPermissionChecker {

    /**
     * 权限检查回调接口
     */
    public interface OnPermissionCheckCompleteListener {
        /**
         * 权限检查完成，所有条件都满足
         */
        void onPermissionGranted();

        /**
         * 权限检查失败或被拒绝
         *
         * @param reason 失败原因
         */
        void onPermissionDenied(String reason);
    }

    /**
     * Used for system services, strings and permission checks, and as the host that receives both
     * system requests, so it must be the Activity that forwards their results here.
     */
    private Activity activity;
    /**
     * Set by startCheck; every report checks it for null, so results that arrive while it is unset
     * only reach the log.
     */
    private OnPermissionCheckCompleteListener listener;
    private DeviceHttp deviceHttp;

    /**
     * Both request codes are compared in the forwarded result methods to tell these results apart
     * from the host's own requests, so they must not clash with codes the host Activity uses.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1010;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1009;

    /**
     * 构造函数
     *
     * @param activity 调用的Activity
     */
    public BluetoothPermissionChecker(Activity activity) {
        this.activity = activity;
        this.deviceHttp = new DeviceHttp();
    }

    /**
     * 开始检查蓝牙权限和设备状态
     *
     * @param listener 权限检查完成回调
     */
    public void startCheck(OnPermissionCheckCompleteListener listener) {
        // Replacing the field means that a second call made while a check is still pending sends
        // that check's later results to the new listener.
        this.listener = listener;
        checkDeviceBinding();
    }

    /**
     * 第一步：检查用户是否已绑定智能硬件
     */
    private void checkDeviceBinding() {
        ALog.i("[BluetoothPermissionChecker] Start checking if user has bound a device");

        // The device list arrives asynchronously, so the chain continues from this callback
        // instead of returning a value; only a non-null response with a non-empty record list goes
        // on to step two, and a null response, null records or an empty list all end as "not
        // bound".
        deviceHttp.getDeviceList(new OnXyTListener<DeviceHttp.DevicePageResponse>(DeviceHttp.DevicePageResponse.class) {
            @Override
            protected void onSuccess(DeviceHttp.DevicePageResponse devicePageResponse) {
                if (devicePageResponse != null && devicePageResponse.getRecords() != null
                        && !devicePageResponse.getRecords().isEmpty()) {
                    // 用户已绑定设备，继续检查蓝牙权限
                    ALog.i("[BluetoothPermissionChecker] User has bound {} devices, continue checking Bluetooth status", devicePageResponse.getRecords().size());
                    checkBluetoothPermissions();
                } else {
                    // 用户未绑定设备，不提示开启蓝牙权限
                    ALog.i("[BluetoothPermissionChecker] User has not bound device, no need to request Bluetooth permission");
                    if (listener != null) {
                        listener.onPermissionDenied(activity.getString(R.string.bluetooth_checker_user_not_bound));
                    }
                }
            }

            @Override
            protected void onError(String errorMessage, Exception e) {
                // A failed request ends the check as denied; it is not retried.
                ALog.e("[BluetoothPermissionChecker] Failed to get device list: {}", errorMessage);
                // 请求失败时，按检查失败处理
                if (listener != null) {
                    listener.onPermissionDenied(activity.getString(R.string.bluetooth_checker_get_device_list_failed));
                }
            }
        });
    }

    /**
     * 第三步：检查手机蓝牙是否开启
     */
    private void checkBluetoothEnabled() {
        ALog.i("[BluetoothPermissionChecker] Check if phone Bluetooth is enabled");

        // Reached only after the permissions are confirmed, either directly from step two or after
        // the system grant in onRequestPermissionsResult.
        BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(activity.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            ALog.e("[BluetoothPermissionChecker] Cannot get BluetoothManager");
            if (listener != null) {
                listener.onPermissionDenied(activity.getString(R.string.bluetooth_checker_cannot_get_bluetooth_manager));
            }
            return;
        }

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the phone has no Bluetooth; here the user also gets a toast, which
        // the null branch in requestEnableBluetooth does not show.
        if (bluetoothAdapter == null) {
            ALog.e("[BluetoothPermissionChecker] Device does not support Bluetooth");
            ToastUtils.showToast(activity, activity.getString(R.string.device_not_support_bluetooth));
            if (listener != null) {
                listener.onPermissionDenied(activity.getString(R.string.device_not_support_bluetooth));
            }
            return;
        }

        // When Bluetooth is off, the check is handed to the system enable prompt, and the outcome
        // comes back later through onActivityResult.
        if (!bluetoothAdapter.isEnabled()) {
            ALog.i("[BluetoothPermissionChecker] Phone Bluetooth not enabled, try to enable Bluetooth");
            requestEnableBluetooth();
        } else {
            ALog.i("[BluetoothPermissionChecker] Phone Bluetooth enabled, continue checking permissions");
            if (listener != null) {
                listener.onPermissionGranted();
            }
        }
    }

    /**
     * 第二步：检查蓝牙权限
     */
    private void checkBluetoothPermissions() {
        ALog.i("[BluetoothPermissionChecker] Check Bluetooth permissions");

        if (hasBluetoothPermissions()) {
            ALog.i("[BluetoothPermissionChecker] Bluetooth permissions granted, check passed");
            // 权限已授予，继续检查蓝牙是否开启
            checkBluetoothEnabled();
        } else {
            ALog.i("[BluetoothPermissionChecker] Bluetooth permissions not granted, show dialog to prompt user");
            // 权限未授予，显示权限申请弹窗
            showPermissionRequestDialog();
        }
    }

    /**
     * 检查是否具有蓝牙权限
     *
     * @return true表示已授予权限
     */
    private boolean hasBluetoothPermissions() {
        boolean hasBluetoothPermission = true;
        boolean hasLocationPermission = true;

        // Android 12 (API 31) 及以上检查新蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above both CONNECT and SCAN must be granted; below 31 this flag stays
            // true, so only the location result decides.
            hasBluetoothPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }

        // Android 10 (API 29) 及以上检查精确位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29 and above needs fine location, older versions coarse; for example, an API 30
            // phone passes with FINE alone, without CONNECT or SCAN.
            hasLocationPermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasLocationPermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        return hasBluetoothPermission && hasLocationPermission;
    }

    /**
     * 显示权限申请弹窗
     */
    private void showPermissionRequestDialog() {
        // Posted to the main thread so the popup is built there, whatever thread reached this
        // method, including the device-list callback.
        activity.runOnUiThread(() -> {
            ToastPopup1 toastPopup1 = new ToastPopup1(activity);
            toastPopup1.setContent(activity.getString(R.string.bluetooth_checker_permission_dialog_content));
            // Agreeing only opens the system permission request; the check continues in
            // onRequestPermissionsResult.
            toastPopup1.setOnClickRightListener(activity.getString(R.string.agree), view -> {
                // 用户同意，请求权限
                requestBluetoothPermissions();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            });
            // Declining ends the check as denied without ever asking the system for the
            // permissions.
            toastPopup1.setOnClickLeftListener(activity.getString(R.string.disagree_now), view -> {
                // 用户拒绝，提示用户
                ToastUtils.showToast(activity, activity.getString(R.string.bluetooth_checker_permission_denied_toast));
                if (listener != null) {
                    listener.onPermissionDenied(activity.getString(R.string.bluetooth_checker_user_denied_permission));
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            });
            toastPopup1.showForAlpha();
        });
    }

    /**
     * 请求蓝牙权限
     */
    private void requestBluetoothPermissions() {
        // Mirrors hasBluetoothPermissions so that the permissions requested are the same ones
        // checked: API 31+ asks for CONNECT, SCAN and FINE, API 29–30 for FINE, and older versions
        // for COARSE.
        List<String> permissionsToRequest = new ArrayList<>();

        // Android 12 (API 31) 及以上需要新的蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        // 位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (permissionsToRequest.isEmpty()) {
            checkBluetoothEnabled();
            return;
        }

        String[] permissions = permissionsToRequest.toArray(new String[0]);
        // The answer goes to the Activity's onRequestPermissionsResult under
        // REQUEST_BLUETOOTH_PERMISSIONS and must be forwarded here to continue.
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_BLUETOOTH_PERMISSIONS);
    }

    /**
     * 请求开启蓝牙
     */
    private void requestEnableBluetooth() {
        // Reads the adapter again through the static default adapter rather than the
        // BluetoothManager used in step three.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            ALog.e("[BluetoothPermissionChecker] Device does not support Bluetooth");
            if (listener != null) {
                listener.onPermissionDenied(activity.getString(R.string.device_not_support_bluetooth));
            }
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            try {
                ALog.i("[BluetoothPermissionChecker] Request to enable Bluetooth");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The system prompt's answer comes back through the Activity's onActivityResult
                // under REQUEST_ENABLE_BLUETOOTH.
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            } catch (SecurityException e) {
                ALog.e("[BluetoothPermissionChecker] Request to enable Bluetooth failed, insufficient permissions: " + e.getMessage());
            }
        } else {
            // 蓝牙已开启
            ALog.i("[BluetoothPermissionChecker] Bluetooth already enabled");
            if (listener != null) {
                listener.onPermissionGranted();
            }
        }
    }

    /**
     * 处理Activity结果（在Activity的onActivityResult中调用）
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the host can forward every result to this method.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            ALog.i("[BluetoothPermissionChecker] Bluetooth enable result: " + (resultCode == activity.RESULT_OK ? "success" : "failed"));
            // RESULT_OK reports granted; any other result reports denied.
            if (resultCode == activity.RESULT_OK) {
                if (listener != null) {
                    listener.onPermissionGranted();
                }
            } else if (listener != null) {
                listener.onPermissionDenied(activity.getString(R.string.bluetooth_checker_user_denied_permission));
            }
            // 如果用户拒绝开启蓝牙，不再提示
        }
    }

    /**
     * 处理权限请求结果（在Activity的onRequestPermissionsResult中调用）
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            // 结果为空时视为被拒绝
            boolean allGranted = grantResults.length > 0;
            if (grantResults.length > 0) {
                // A single entry that is not granted fails the whole set; for example, [GRANTED,
                // DENIED, GRANTED] gives false and the loop stops at the second entry.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            if (allGranted) {
                ALog.i("[BluetoothPermissionChecker] Bluetooth and location permissions granted successfully");
                // Once every permission is granted, the chain moves on to step three, the
                // Bluetooth-enabled check.
                checkBluetoothEnabled();
            } else {
                // 权限被拒绝，提示用户
                ALog.w("[BluetoothPermissionChecker] Bluetooth or location permission denied");
                // The toast is posted to the main thread, while the listener is called on the
                // current thread.
                activity.runOnUiThread(() -> {
                    ToastUtils.showToast(activity, activity.getString(R.string.bluetooth_checker_permission_denied_toast));
                });
                if (listener != null) {
                    listener.onPermissionDenied(activity.getString(R.string.bluetooth_checker_user_denied_permission));
                }
            }
        }
    }
}
