/*
 * Shows and edits one bound recording device. The serial from the launch intent selects a database
 * row, and that row's live updates fill the name, image, battery, firmware, storage and USB
 * switch. The row's deviceStatus also drives a three-state connection layout. Click handlers call
 * the device HTTP service to unbind or rename, the settings manager to toggle USB mode, and the
 * version service plus OTAUtils to run a firmware upgrade. The upgrade's staged progress callbacks
 * are folded into one percentage that never goes back, shown in a progress popup. Database loading
 * waits for a post on the root view, and onDestroy drops pending handler work, dismisses popups
 * and shuts the repository down.
 */
package com.fenrivia.chinawisdom.ui.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.ble.BlePermissionUtils;
import com.fenrivia.chinawisdom.ble3.Ble3Info;
import com.fenrivia.chinawisdom.ble3.manager.DeviceConnManager;
import com.fenrivia.chinawisdom.ble3.utils.OTAUtils;
import com.fenrivia.chinawisdom.bridge.NativeDataObserver;
import com.fenrivia.chinawisdom.bridge.NativePageBridge;
import com.fenrivia.chinawisdom.core.http.DeviceHttp;
import com.fenrivia.chinawisdom.core.http.VersionHttp;
import com.fenrivia.chinawisdom.core.room.DeviceInfoRepository;
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository;
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity;
import com.fenrivia.chinawisdom.ui.base.BaseAppActivity;
import com.fenrivia.chinawisdom.ui.popup.BatteryLevelPopup;
import com.fenrivia.chinawisdom.ui.popup.ConnectionStatusPopup;
import com.fenrivia.chinawisdom.ui.popup.EditDeviceNamePopup;
import com.fenrivia.chinawisdom.ui.popup.NoiseSettingsPopup;
import com.fenrivia.chinawisdom.ui.popup.ToastPopup1;
import com.fenrivia.chinawisdom.ui.popup.ToastPopup4;
import com.fenrivia.chinawisdom.ui.popup.ToastPopup5;
import com.fenrivia.chinawisdom.ui.popup.ToastPopup6;
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession;
import com.zalneto.qhsdr.device.DeviceSettingsManager;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/**
 * Fills the BaseAppActivity hooks (layout id, initView, initData, onCreateActivity). Nearly every
 * callback begins by checking isFinishing or isDestroyed, because HTTP, database, Bluetooth and
 * handler callbacks can arrive after the page has closed.
 */
public class DeviceInfo1Activity extends BaseAppActivity {

    // View references
    TextView tv_device_name;
    TextView tv_battery_level;
    TextView tv_serial_number;
    TextView tv_storage;
    TextView tv_firmware_version;
    TextView tv_connection_status;
    TextView btn_try_connect;
    LinearLayout lly_connecting;
    LinearLayout lly_conn_press;
    LinearLayout lly_status_group;

    /**
     * Shows the product picture chosen by updateDeviceImage from the row's color value.
     */
    ImageView iv_device;
    /**
     * Set from the parsed device JSON or from the session cache. Tapping it sends the new checked
     * state to the device.
     */
    CheckBox switch_usb_read;
    CardView cv_device_info;
    CardView cv_device_settings;
    CardView cv_device_settings1;
    CardView cv_advanced_settings;
    Button btnUnbind;
    View ll_storage;
    View v_storage_line;

    // Constants
    private static final int PERMISSION_GRANTED = 0;
    private static final int BLUETOOTH_ENABLE_REQUEST_CODE = 1001;
    /**
     * The only request code that onRequestPermissionsResult inspects itself. Other codes are
     * handed to BlePermissionUtils alone.
     */
    private static final int BLE_PERMISSION_REQUEST_CODE = 1008;

    /**
     * The wait, in milliseconds, between scheduleConnectWithDelay being called and doConnectDevice
     * running on the main looper.
     */
    private static final long CONNECT_DELAY_MS = 1000;

    /**
     * The three layouts of the status area. setUiState maps each value to one visible group: the
     * status group with the connect button, the connecting spinner, or the press animation.
     */
    private enum UiState {DISCONNECTED, CONNECTING, CONNECTED}

    /**
     * Only setUiState assigns this. The connect button handler, startConn1 and
     * updateConnectionStateUI read it to skip work when the page already shows the wanted state.
     */
    private UiState currentUiState = UiState.DISCONNECTED;

    // Device and handler
    private DeviceInfoEntity deviceInfo;
    /**
     * Created in onCreateActivity once a serial is known, and shut down in onDestroy. Click
     * handlers may run before it exists, so the methods that use it check for null first.
     */
    private DeviceInfoRepository deviceInfoRepository;
    /**
     * Kept so the same observer instance is attached to the row's live query. It is bound to this
     * activity's lifecycle, so it stops when the page is destroyed.
     */
    private Observer<DeviceInfoEntity> deviceInfoObserver;

    /**
     * Every delayed task on the page goes through this main-looper handler: the connect delay, the
     * 300 ms queries and the 500 ms name check. onDestroy can therefore cancel them all at once.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to true by scheduleConnectWithDelay. Cleared by setUiState on CONNECTED or DISCONNECTED,
     * by onConnectFinished, and by the connect runnable when the page is closing. While true, the
     * try-connect button ignores taps.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Claimed with compareAndSet only when the user confirms. It is released in the finally block
     * of the unbind callback, or in the catch when the request could not be started.
     */
    private final AtomicBoolean isUnbinding = new AtomicBoolean(false); // 防止快速双击产生多个解绑请求
    /**
     * The pending connect task. It is kept so a new schedule or onConnectFinished can remove the
     * earlier one before it fires.
     */
    private Runnable connectRunnable;

    // OTA upgrade state
    private boolean isOtaUpgrading = false;
    /**
     * Whether FLAG_KEEP_SCREEN_ON was already set before the upgrade began. When it was, the page
     * leaves the flag on after the upgrade ends.
     */
    private boolean wasScreenAlwaysOn = false;
    /**
     * One popup serves both the progress-bar view and the "updating now" view. It is created on
     * first use and dropped in onDestroy.
     */
    ToastPopup6 toastPopup6;
    /**
     * Built once, on the first successful version check. Its text and its "update now" listener
     * keep the VersionEntity from that first check, and later taps only show it again.
     */
    private ToastPopup5 versionOtaPopup;
    /**
     * The highest overall percentage shown so far. handleOtaProgress keeps it from going down, and
     * it is reset to zero when an upgrade starts, completes or fails.
     */
    private int otaLastOverallProgress = 0;
    /**
     * The last positive file count seen in a weighted stage. computeOverallOtaPercent falls back
     * to it when a progress event reports no file count.
     */
    private int otaTotalFileCount = 0;
    private static final List<OTAUtils.Stage> OTA_FILE_STAGE_ORDER = Arrays.asList(
            OTAUtils.Stage.DOWNLOADING,
            OTAUtils.Stage.PREPARING,
            OTAUtils.Stage.TRANSFERRING,
            OTAUtils.Stage.FINALIZING
    );
    /**
     * Weights for the four per-file stages. They add up to 100, but computeOverallOtaPercent
     * divides by their sum, so changing one value rescales the whole bar instead of letting it
     * pass 100.
     */
    private static final Map<OTAUtils.Stage, Integer> OTA_FILE_STAGE_WEIGHT;

    static {
        // EnumMap keys follow the enum's declared order. Stages not put here, such as CHECKING,
        // UPGRADE and RECONNECT, get weight 0 from getStageWeight.
        Map<OTAUtils.Stage, Integer> weights = new EnumMap<>(OTAUtils.Stage.class);
        weights.put(OTAUtils.Stage.DOWNLOADING, 20);
        weights.put(OTAUtils.Stage.PREPARING, 10);
        weights.put(OTAUtils.Stage.TRANSFERRING, 60);
        weights.put(OTAUtils.Stage.FINALIZING, 10);
        OTA_FILE_STAGE_WEIGHT = weights;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_info1;
    }

    /**
     * A popup action that receives the activity's content view as its anchor, once that view is
     * attached to a window.
     */
    private interface ShowBlock {
        void run(View anchor);
    }

    /**
     * Shows a popup only when the window can host it. If the content view is already attached and
     * has a token, the action is posted to run after the current message. Otherwise it waits for
     * the first attach. The finishing check runs again inside the runnable because the page may
     * close in between. A BadTokenException from a window that went away is logged as a warning
     * and dropped, and any other error is logged, so a popup failure never crashes the page.
     */
    private void safeShowPopup(final ShowBlock block) {
        if (isFinishing() || isDestroyed()) return;
        final View anchor = findViewById(android.R.id.content);
        if (anchor == null) return;
        final Runnable run = () -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                block.run(anchor);
            } catch (WindowManager.BadTokenException badToken) {
                ALog.w("Popup show caught BadTokenException (ignored).");
            } catch (Throwable t) {
                ALog.e("Popup show unexpected error", t);
            }
        };
        if (anchor.isAttachedToWindow() && anchor.getWindowToken() != null) {
            anchor.post(run);
        } else {
            // The listener removes itself on the first attach, so the popup action is posted only
            // once even if the view is attached again later.
            anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    v.post(run);
                }

                @Override
                public void onViewDetachedFromWindow(View v) { /* no-op */ }
            });
        }
    }

    /**
     * 启动设备信息页面
     *
     * @param activity 当前Activity
     * @param deviceSn 设备序列号
     * @return 是否启动成功
     */
    public static boolean startThisActivity(Activity activity, String deviceSn) {
        Intent intent = new Intent(activity, DeviceInfo1Activity.class);
        intent.putExtra("deviceSn", deviceSn);
        activity.startActivity(intent);
        return true;
    }

    /**
     * 启动设备信息页面
     *
     * @param activity   当前Activity
     * @param deviceInfo 设备信息实体
     * @return 是否启动成功
     */
    public static boolean startThisActivity(Activity activity, DeviceInfoEntity deviceInfo) {
        // Returns false without starting anything for a null entity. Otherwise the entity is
        // passed as a Gson JSON string under the "deviceInfo" extra, its serial under "deviceSn".
        if (deviceInfo == null) {
            return false;
        }

        Intent intent = new Intent(activity, DeviceInfo1Activity.class);
        // 将 DeviceInfoEntity 转换为 Json 对象
        Gson gson = new Gson();
        // The JSON copy travels in the intent alongside the serial. The page itself still rebuilds
        // its state by looking the serial up in the repository.
        String s = gson.toJson(deviceInfo);
        intent.putExtra("deviceInfo", s);
        intent.putExtra("deviceSn", deviceInfo.deviceSn);
        activity.startActivity(intent);
        return true;
    }

    // Helper methods for consistent device connection checking
    private DeviceSession connectedDevice() {
        return Ble3Info.deviceSession;
    }

    /**
     * 检查当前设备是否已连接
     *
     * @return 是否已连接
     */
    private boolean isDeviceConnected() {
        return Ble3Info.isDeviceConnected;
    }

    /**
     * 检查当前设备是否已连接
     *
     * @return 是否已连接
     */
    private boolean isCurrentDeviceConnected() {
        // 检查蓝牙权限
        BlePermissionUtils.checkBlePermissions(getActivity());
        return false;
    }

    @Override
    protected void initView() {
        tv_device_name = findView(R.id.tv_device_name);
        iv_device = findView(R.id.iv_device);
        tv_battery_level = findView(R.id.tv_battery_level);
        tv_connection_status = findView(R.id.tv_connection_status);
        lly_conn_press = findView(R.id.lly_conn_press);
        tv_serial_number = findView(R.id.tv_serial_number);
        lly_connecting = findView(R.id.lly_connecting);
        lly_status_group = findView(R.id.lly_status_group);
        btn_try_connect = findView(R.id.btn_try_connect);

        tv_storage = findView(R.id.tv_storage);
        tv_firmware_version = findView(R.id.tv_firmware_version);
        switch_usb_read = findView(R.id.switch_usb_read);
        cv_device_info = findView(R.id.cv_device_info);

        cv_device_settings = findView(R.id.cv_device_settings);
        cv_device_settings1 = findView(R.id.cv_device_settings1);
        cv_advanced_settings = findView(R.id.cv_advanced_settings);

        ll_storage = findView(R.id.ll_storage);
        v_storage_line = findView(R.id.v_storage_line);

        // Set initial text
        tv_device_name.setText(getString(R.string.loading_status));
        tv_serial_number.setText(getString(R.string.loading_status));

        // Set click listeners
        cv_advanced_settings.setOnClickListener(
                v -> {
                    DeviceSettingsActivity.startThisActivity(getActivity());
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                });
        // 解绑按钮
        btnUnbind = findView(R.id.btn_unbind, v -> {
            try {
                // 防止快速双击造成多次解绑请求
                if (isUnbinding.get()) {
                    ALog.w("解绑操作正在进行中，忽略重复点击");
                    ToastUtils.showToast(getActivity(), getString(R.string.unbinding_in_progress));
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }

                // 确保deviceInfo不为空且deviceNo不为空（deviceNo是解绑API必需的参数）
                if (deviceInfo != null && !StrUtils.isEmpty(deviceInfo.getDeviceNo())) {
                    // 显示确认弹窗
                    safeShowPopup(anchor -> ToastPopup4.showByResetForDeviceSettings(getActivity(), getString(R.string.unbind_device),
                            getString(R.string.unbind_device_message),
                            getString(R.string.unbind_device_message),
                            getString(R.string.confirm), v1 -> {
                                try {
                                    // 防止重复执行解绑（双重保险）
                                    if (!isUnbinding.compareAndSet(false, true)) {
                                        ALog.w("解绑操作已在进行中，忽略重复确认");
                                        SensorsDataAutoTrackHelper.trackViewOnClick(v1);
                                        return;
                                    }

                                    // 解绑设备时使用deviceNo
                                    ALog.i("开始解绑设备: deviceNo={}", deviceInfo.getDeviceNo());
                                    DeviceHttp deviceHttp = new DeviceHttp();
                                    // On success the callback deletes the device row, deletes this
                                    // device's task records, emits the unbound event and finishes
                                    // the page. On failure only a toast is shown. The finally
                                    // block releases the flag in both cases.
                                    deviceHttp.unbindDevice(getActivity(), deviceInfo.getDeviceNo(), success -> {
                                        try {
                                            if (success) {
                                                ToastUtils.showToast(getActivity(), getString(R.string.device_unbind_success));
                                                // 解绑成功后从数据库删除设备信息
                                                String deviceSn = deviceInfo.getDeviceSn();
                                                deviceInfoRepository.delete(deviceInfo, count -> {
                                                    ALog.i("设备信息已从数据库删除: count={}", count);
                                                });
                                                // 删除该设备的任务记录
                                                TaskRecordRepository taskRecordRepository = new TaskRecordRepository(getApplicationContext());
                                                taskRecordRepository.deleteByDeviceSn(deviceSn, count -> {
                                                    ALog.i("已删除设备 {} 的任务记录，共 {} 条", deviceSn, count);
                                                    // 任务完成后关闭 Repository
                                                    taskRecordRepository.shutdown();
                                                });
                                                // 发送设备解绑通知
                                                try {
                                                    NativeDataObserver.Companion.getInstance().emitDeviceUnbound(deviceSn);
                                                    ALog.i("已发送设备解绑通知: deviceSn={}", deviceSn);
                                                } catch (Exception e) {
                                                    ALog.e("发送设备解绑通知失败", e);
                                                }
                                                getActivity().finish();
                                            } else {
                                                ToastUtils.showToast(getActivity(), getString(R.string.device_unbind_error));
                                            }
                                        } finally {
                                            // 确保无论成功失败都重置解绑状态
                                            isUnbinding.set(false);
                                            ALog.i("解绑操作完成，释放锁");
                                        }
                                    });
                                } catch (Exception e) {
                                    ALog.e("解绑设备异常", e);
                                    ToastUtils.showToast(getActivity(), getString(R.string.device_unbind_error));
                                    isUnbinding.set(false);
                                }
                                SensorsDataAutoTrackHelper.trackViewOnClick(v1);
                            }));
                } else {
                    ToastUtils.showToast(getActivity(), getString(R.string.device_info_error_unbind));
                }
            } catch (Exception e) {
                ALog.e("解绑操作异常", e);
                ToastUtils.showToast(getActivity(), getString(R.string.unbind_operation_error));
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        btnUnbind.setVisibility(View.VISIBLE);

        // 设备名称点击事件
        findView(R.id.lly_name, v -> {
            try {
                if (deviceInfo == null) {
                    ToastUtils.showToast(getActivity(), getString(R.string.device_info_error_rename));
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
                EditDeviceNamePopup.init(getActivity(), deviceInfo.getName(), newName -> {
                    try {
                        // The blank check trims the input, but the untrimmed value is what gets
                        // sent. For example, "  Desk  " is accepted and saved with its spaces.
                        if (newName != null && !newName.trim().isEmpty()) {
                            // 调用修改设备名称接口
                            DeviceHttp deviceHttp = new DeviceHttp();
                            deviceHttp.renameDevice(getActivity(), deviceInfo.getDeviceNo(), newName, success -> {
                                if (success) {
                                    ToastUtils.showToast(getActivity(), getString(R.string.device_name_update_success));
                                    // 更新本地数据库
                                    deviceInfo.setName(newName);
                                    deviceInfoRepository.update(deviceInfo, count -> ALog.i("设备名称已更新到数据库: count={}", count));
                                    // 更新UI显示
                                    if (tv_device_name != null) {
                                        tv_device_name.setText(newName);
                                    }
                                    // 通知设备名称已更新
                                    NativePageBridge.emitDeviceRenamed(deviceInfo.getDeviceSn(), newName);
                                } else {
                                    ToastUtils.showToast(getActivity(), getString(R.string.device_name_update_failed));
                                }
                            });
                        } else {
                            ToastUtils.showToast(getActivity(), getString(R.string.device_name_empty));
                        }
                    } catch (Exception e) {
                        ALog.e("修改设备名称异常", e);
                        ToastUtils.showToast(getActivity(), getString(R.string.device_name_update_error));
                    }
                });
            } catch (Exception e) {
                ALog.e("设备名称修改操作异常", e);
                ToastUtils.showToast(getActivity(), getString(R.string.device_name_operation_error));
            }

            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // USB开关事件
        switch_usb_read.setOnClickListener(v -> {
            boolean isChecked = switch_usb_read.isChecked();

            try {
                // The null argument means there is no success callback. The switch is only changed
                // here when the error callback reports a failure.
                DeviceSettingsManager.INSTANCE.enableUSBMode(isChecked, null, exception -> {
                    ALog.e("switch USB Mode Failed: {}", exception.getMessage());
                    // 设置失败时恢复开关状态（回调在 IO 线程）
                    runOnUiThread(() -> switch_usb_read.setChecked(!isChecked));
                    return Unit.INSTANCE;
                });
            } catch (Exception e) {
                ALog.e("USB设置异常", e);
                ToastUtils.showToast(getActivity(), getString(R.string.usb_setting_failed));
                switch_usb_read.setChecked(!isChecked);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);

        });


        // 固件升级
        findView(R.id.lly_firmware_upgrade, v -> {
            try {
                if (isDeviceConnected()) {

                    VersionHttp versionHttp = new VersionHttp();
                    versionHttp.getVersion(getActivity(), new OnXyTListener<VersionHttp.VersionEntity>(VersionHttp.VersionEntity.class) {
                        @Override
                        protected void onSuccess(VersionHttp.VersionEntity data) {
                            if (data == null) {
                                onError("获取版本信息失败", null);
                                return;
                            }

                            // 版本校验
                            try {
                                String repVersion = data.getVersionNo();  // 服务器返回的版本号
                                // The local version is whatever the label shows. While the label
                                // still holds a placeholder, splitting it gives fewer than three
                                // parts and the user sees the recognition-failed toast.
                                String localVersion = tv_firmware_version.getText().toString(); // 本地版本号

                                // 检查版本号是否有效
                                if (repVersion == null || localVersion == null) {
                                    ToastUtils.showToast(getActivity(), getString(R.string.version_recognition_failed));
                                    return;
                                }

                                // 移除版本号中的"v"前缀
                                repVersion = repVersion.replaceAll("v", "");
                                localVersion = localVersion.replaceAll("v", "");

                                // 分割版本号
                                String[] reps = repVersion.split("\\.");
                                String[] local = localVersion.split("\\.");

                                // 检查版本号格式是否正确
                                if (reps.length < 3 || local.length < 3) {
                                    ToastUtils.showToast(getActivity(), getString(R.string.version_recognition_failed));
                                    return;
                                }

                                // 解析版本号数字
                                int repY = Integer.parseInt(reps[0]);
                                int repM = Integer.parseInt(reps[1]);
                                int repD = Integer.parseInt(reps[2]);
                                int loY = Integer.parseInt(local[0]);
                                int loM = Integer.parseInt(local[1]);
                                int loD = Integer.parseInt(local[2]);

                                // 服务器版本不高于本地版本即为最新
                                boolean isLatest = repY < loY
                                        || (repY == loY && (repM < loM || (repM == loM && repD <= loD)));

                                // 检查是否是最新版本（调试模式下不执行升级逻辑）
                                if (!ALog.APP_IS_DEBUG && isLatest) {
                                    ToastUtils.showToast(getActivity(), getString(R.string.version_already_latest));
                                    return;
                                }
                                // 有新版本，准备升级
                            } catch (NumberFormatException e) {
                                ALog.e("版本号解析异常", e);
                                ToastUtils.showToast(getActivity(), getString(R.string.version_recognition_failed));
                                return;
                            } catch (Exception e) {
                                ALog.e("版本校验异常", e);
                                ToastUtils.showToast(getActivity(), getString(R.string.version_recognition_failed));
                                return;
                            }

                            if (versionOtaPopup == null) {
                                versionOtaPopup = new ToastPopup5(getActivity());
                                versionOtaPopup.setContent(getString(R.string.new_version_detected),
                                        getString(R.string.firmware_update_message,
                                                tv_firmware_version.getText().toString(), data.getVersionNo()));
                                versionOtaPopup.setOnClickRightListener(getString(R.string.update_now), v1 -> {
                                    // 现在升级按钮
                                    startOta(data);
                                    SensorsDataAutoTrackHelper.trackViewOnClick(v1);
                                });
                            }
                            versionOtaPopup.show();
                        }

                        @Override
                        protected void onError(String error, Exception e) {
                            ToastUtils.showToast(getActivity(), getString(R.string.version_get_failed));
                        }
                    });
                } else {
                    ToastUtils.showToast(getActivity(), getString(R.string.device_not_connected_upgrade));
                }
            } catch (Exception e) {
                ALog.e("固件升级异常", e);
                ToastUtils.showToast(getActivity(), getString(R.string.version_get_failed));
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        // First asks BluetoothPermissionUtils for permission. A refusal shows a toast. When
        // permission is granted, the handler refreshes the unbind button, ignores the tap if the
        // page is connected or a connect is pending, switches to CONNECTING and asks
        // DeviceConnManager to reconnect.
        btn_try_connect.setOnClickListener(v -> {
            // 使用蓝牙权限管理类检查权限
            BluetoothPermissionUtils.init(this, false, granted -> {
                if (!granted) {
                    ALog.e("蓝牙权限未授予，无法连接设备");
                    ToastUtils.showToast(getActivity(), getString(R.string.bluetooth_permission_required_connect));
                    return;
                }

                // 权限检查通过，进行程序初始化
                initializeAfterPermissions();

                boolean isDeviceAlreadyConnected = currentUiState == UiState.CONNECTED || isConnecting.get();
                if (isDeviceAlreadyConnected) {
                    ALog.e("已连接或正在连接，直接忽略后续点击");
                    return;
                }

                // 进入连接中状态：仅显示最基本的连接指示，隐藏容量/版本等
                setUiState(UiState.CONNECTING);

                // reconnectCurrentDevice is called in two try blocks one after the other. Only an
                // exception from the second one sends the page back to DISCONNECTED and shows a
                // retry toast.
                try {
                    DeviceConnManager.reconnectCurrentDevice();
                } catch (Exception e) {
                    ALog.e("DeviceInfo1Activity: 初始化 DeviceConnManager 失败", e);
                }
                // 调用 DeviceConnManager 进行重连
                ALog.i("DeviceInfo1Activity: 点击尝试连接，调用 DeviceConnManager.reconnectCurrentDevice()");
                try {
                    DeviceConnManager.reconnectCurrentDevice();
                } catch (Exception e) {
                    ALog.e("DeviceInfo1Activity: 调用重连方法失败", e);
                    // 连接失败，回到未连接状态
                    setUiState(UiState.DISCONNECTED);
                    ToastUtils.showToast(getActivity(), getString(R.string.connection_failed_retry));
                }
            });
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        // These try blocks catch only errors thrown while scheduling. An error raised while the
        // popup itself is shown is handled inside safeShowPopup's runnable.
        tv_battery_level.setOnClickListener(view -> {
            try {
                safeShowPopup(anchor -> BatteryLevelPopup.show(getActivity()));
            } catch (Exception e) {
                ALog.e("显示电池电量弹窗异常", e);
                ToastUtils.showToast(getActivity(), getString(R.string.battery_info_display_error));
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
        tv_connection_status.setOnClickListener(v -> {
            try {
                safeShowPopup(anchor -> ConnectionStatusPopup.show(getActivity()));
            } catch (Exception e) {
                ALog.e("显示连接状态弹窗异常", e);
                ToastUtils.showToast(getActivity(), getString(R.string.connection_status_display_error));
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        // 根据当前连接状态设置初始 UI 状态
        setUiState(isDeviceConnected() ? UiState.CONNECTED : UiState.DISCONNECTED);
    }

    /**
     * A second unbind path that uses a simpler confirmation popup and the same single-claim flag.
     * On success it deletes only the device row and finishes the page, with no task-record cleanup
     * and no unbound event.
     */
    private void unbindDeviceDirectly() {
        // 防止快速双击造成多次解绑请求
        if (isUnbinding.get()) {
            ALog.w("解绑操作正在进行中，忽略重复调用");
            ToastUtils.showToast(getActivity(), getString(R.string.unbinding_in_progress));
            return;
        }

        // 显示确认弹窗
        safeShowPopup(anchor -> ToastPopup1.showByToastAndConfirm(getActivity(), getString(R.string.confirm_unbind_device),
                v -> {
                    try {
                        // 防止重复执行解绑（双重保险）
                        if (!isUnbinding.compareAndSet(false, true)) {
                            ALog.w("解绑操作已在进行中，忽略重复确认");
                            SensorsDataAutoTrackHelper.trackViewOnClick(v);
                            return;
                        }

                        // 解绑设备时使用deviceNo
                        ALog.i("开始解绑设备: deviceNo={}", deviceInfo.getDeviceNo());
                        DeviceHttp deviceHttp = new DeviceHttp();
                        deviceHttp.unbindDevice(getActivity(), deviceInfo.getDeviceNo(), success -> {
                            try {
                                if (success) {
                                    ToastUtils.showToast(getActivity(), getString(R.string.device_unbind_success));
                                    // 解绑成功后从数据库删除设备信息
                                    deviceInfoRepository.delete(deviceInfo, count -> {
                                        ALog.i("设备信息已从数据库删除: count={}", count);
                                    });
                                    getActivity().finish();
                                } else {
                                    ToastUtils.showToast(getActivity(), getString(R.string.device_unbind_error));
                                }
                            } finally {
                                // 确保无论成功失败都重置解绑状态
                                isUnbinding.set(false);
                                ALog.i("解绑操作完成，释放锁");
                            }
                        });
                    } catch (Exception e) {
                        ALog.e("解绑设备异常", e);
                        ToastUtils.showToast(getActivity(), getString(R.string.device_unbind_error));
                        isUnbinding.set(false);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }));
    }

    /**
     * Left empty. Data loading happens in onCreateActivity once the root view can post.
     */
    @Override
    protected void initData() {
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onCreateActivity() {
        // 设置标题
        initTitle(getString(R.string.brand_name));
        setTitleBack();
        // 确保 rootView 已准备好
        View rootView = getView();
        if (rootView == null) {
            ALog.e("DeviceInfo1Activity: rootView 为空，无法初始化");
            finish();
            return;
        }
        // 延迟到下一帧绘制后再执行需要访问蓝牙/权限的逻辑
        rootView.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                // 初始化设备信息（先完成，不依赖蓝牙权限）
                String deviceSn = getIntent().getStringExtra("deviceSn");
                if (StrUtils.isEmpty(deviceSn)) {
                    ALog.e("DeviceInfo1Activity: deviceSn 为空");
                    ToastUtils.showToast(getActivity(), getString(R.string.device_info_error_unbind));
                    finish();
                    return;
                }
                deviceInfoRepository = new DeviceInfoRepository(getApplicationContext());
                deviceInfoRepository.getByDeviceSn(deviceSn, deviceInfo -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // The field is assigned before the null check so that a missing row also
                    // clears it. Every later step reads deviceInfo from this field.
                    this.deviceInfo = deviceInfo;
                    if (this.deviceInfo == null) {
                        ALog.e("DeviceInfo1Activity: 从数据库获取设备信息失败，deviceSn={}", deviceSn);
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            ToastUtils.showToast(getActivity(), getString(R.string.device_info_error_unbind));
                            finish();
                        });
                        return;
                    }
                    // Order matters here. Observing comes first so the live row fills the UI, then
                    // the permission and connection step, and last the server name check, which
                    // waits another 500 ms on uiHandler.
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // 开始观察设备信息
                        observeDeviceInfo();

                        startConn();

                        // 获取设备列表并校准设备名称（延迟执行，避免影响初始化）
                        fetchAndCalibrateDeviceName();
                    });
                });
            } catch (Exception e) {
                ALog.e("DeviceInfo1Activity: 初始化异常", e);
                ToastUtils.showToast(getActivity(), getString(R.string.device_info_error_unbind));
                finish();
            }
        });
    }

    /**
     * The permission callback runs initializeAfterPermissions and startConn1 whatever value
     * granted has.
     */
    private void startConn() {
        // 检查蓝牙权限
        BluetoothPermissionUtils.init(this, false, granted -> {
            initializeAfterPermissions();
            startConn1();
        });
    }

    /**
     * Returns early when the page shows a connection or a connect is pending. In every case it
     * ends without starting a connection.
     */
    private void startConn1() {
        if (isCurrentDeviceConnected() || currentUiState == UiState.CONNECTED) {
            return;
        }
        if (isConnecting.get()) {
            return;
        }
    }

    /**
     * 蓝牙权限通过后初始化相关功能
     */
    private void initializeAfterPermissions() {
        ALog.i("蓝牙权限已通过，开始初始化蓝牙相关功能");

        // 只有在未连接设备时才显示 btnUnbind
        btnUnbind.setVisibility(isDeviceConnected() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清理所有资源
        try {
            // 清理定时器
            if (connectRunnable != null && uiHandler != null) {
                uiHandler.removeCallbacks(connectRunnable);
            }
            // 清理Handler的所有回调
            if (uiHandler != null) {
                // Passing null removes every callback and message posted to uiHandler: the connect
                // task, the 300 ms queries and the 500 ms name check. Tasks posted to views
                // through safeShowPopup are not on this handler and rely on their own finishing
                // checks.
                uiHandler.removeCallbacksAndMessages(null);
            }
            // 清理弹窗资源
            if (toastPopup6 != null) {
                try {
                    if (toastPopup6.isShowing()) {
                        toastPopup6.dismiss();
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
                toastPopup6 = null;
            }
            if (versionOtaPopup != null) {
                try {
                    if (versionOtaPopup.isShowing()) {
                        versionOtaPopup.dismiss();
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
                versionOtaPopup = null;
            }
        } catch (Exception e) {
            ALog.e("onDestroy 清理资源异常", e);
        }

        // 恢复屏幕常亮设置（如果 Activity 销毁时还在 OTA 升级中）
        if (isOtaUpgrading && !wasScreenAlwaysOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 关闭设备信息仓库
        if (deviceInfoRepository != null) {
            deviceInfoRepository.shutdown();
        }
    }

    /**
     * 观察设备信息并实时刷新UI
     */
    private void observeDeviceInfo() {
        if (!isFinishing() && !isDestroyed()) {
            if (deviceInfo == null || StrUtils.isEmpty(deviceInfo.getDeviceSn())) {
                ALog.e("设备SN为空，无法观察设备信息");
                return;
            }

            if (deviceInfoRepository == null) {
                ALog.e("deviceInfoRepository 为空，无法观察设备信息");
                return;
            }

            // 创建观察者
            deviceInfoObserver = deviceInfoEntity -> {
                if (isFinishing() || isDestroyed()) return;
                if (deviceInfoEntity != null) {
                    ALog.i("设备信息更新: deviceSn={}, deviceStatus={},设备名称:{}",
                            deviceInfoEntity.getDeviceSn(),
                            deviceInfoEntity.getDeviceStatus(),deviceInfoEntity.getName());

                    // 更新本地设备信息引用
                    deviceInfo = deviceInfoEntity;

                    updateUIFromDeviceEntity(deviceInfoEntity);
                    // 根据实体中的deviceStatus更新连接状态UI
                    updateConnectionStateUI(deviceInfoEntity);
                }
            };

            try {
                LiveData<DeviceInfoEntity> liveData = deviceInfoRepository
                        .getByDeviceSnLive(deviceInfo.getDeviceSn());
                liveData.observe(this, deviceInfoObserver);
            } catch (Exception e) {
                ALog.e("观察设备信息异常", e);
            }
        } else {
            ALog.w("Activity 已销毁，跳过观察设备信息");
        }
    }

    /**
     * 根据设备实体中的deviceStatus更新连接状态UI
     * deviceStatus: 0:未连接，1:连接中，2:已连接
     */
    private void updateConnectionStateUI(DeviceInfoEntity deviceInfoEntity) {
        if (isFinishing() || isDestroyed() || deviceInfoEntity == null) return;
        try {
            int deviceStatus = deviceInfoEntity.getDeviceStatus();
            if (deviceStatus == 2) {
                // 已连接
                if (currentUiState != UiState.CONNECTED) {
                    setUiState(UiState.CONNECTED);
                    ALog.i("设备已连接，更新UI状态");
                }
            } else if (deviceStatus == 1) {
                // 连接中
                if (currentUiState != UiState.CONNECTING) {
                    setUiState(UiState.CONNECTING);
                    ALog.i("设备连接中，更新UI状态");
                }
            } else {
                // 未连接(0或其他值)
                if (currentUiState != UiState.DISCONNECTED) {
                    setUiState(UiState.DISCONNECTED);
                    ALog.i("设备未连接，更新UI状态");
                }
            }

            // 更新解绑按钮的显示
            if (btnUnbind != null) {
                // The unbind button is hidden only while status is 2. Connecting and disconnected
                // devices can both be unbound.
                btnUnbind.setVisibility(deviceStatus == 2 ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            ALog.e("更新连接状态UI失败", e);
        }
    }


    /**
     * 根据设备实体信息更新UI显示
     */
    private void updateUIFromDeviceEntity(DeviceInfoEntity entity) {
        if (isFinishing() || isDestroyed() || entity == null) {
            return;
        }

        try {
            // 更新设备名称
            if (StrUtils.isNotEmpty(entity.getName())) {
                if (tv_device_name != null) {
                    tv_device_name.setText(entity.getName());
                }
            }
            if (StrUtils.isNotEmpty(entity.getDeviceSn())) {
                // 更新序列号显示
                if (tv_serial_number != null) {
                    tv_serial_number.setText(entity.getDeviceSn());
                }
            }

            // 根据颜色更新设备图片
            updateDeviceImage(entity.getColor());

            // 解析设备信息JSON（包含电池、版本、存储空间等）
            String deviceInfo = entity.getDeviceInfo();
            if (StrUtils.isNotEmpty(deviceInfo)) {
                try {
                    Gson gson = new Gson();
                    DeviceInfoEntity.DeviceInfo bleInfo = gson.fromJson(deviceInfo, DeviceInfoEntity.DeviceInfo.class);

                    if (bleInfo != null) {
                        // 实时更新电池电量显示
                        if (bleInfo.getBatteryPercent() != null && bleInfo.getBatteryPercent() >= 0) {
                            updateBatteryLevelFromEntity(bleInfo.getBatteryPercent());
                            ALog.i("电池电量更新: {}%", bleInfo.getBatteryPercent());
                        }

                        // 更新固件版本显示
                        if (StrUtils.isNotEmpty(bleInfo.getVersion())) {
                            if (tv_firmware_version != null) {
                                tv_firmware_version.setText(bleInfo.getVersion());
                                ALog.i("固件版本更新: {}", bleInfo.getVersion());
                            }
                        }

                        // 更新存储空间显示
                        if (bleInfo.getDiskUsedKB() != null && bleInfo.getDiskTotalKB() != null &&
                                bleInfo.getDiskUsedKB() >= 0 && bleInfo.getDiskTotalKB() > 0) {
                            if (tv_storage != null) {
                                tv_storage.setText(StrUtils.format("{}/{}", len2Str(bleInfo.getDiskUsedKB() * 1024), len2Str(bleInfo.getDiskTotalKB() * 1024)));
                                ALog.i("存储空间更新: {}", StrUtils.format("{}/{}", len2Str(bleInfo.getDiskUsedKB() * 1024), len2Str(bleInfo.getDiskTotalKB() * 1024)));
                            }
                        }

                        // 更新USB状态
                        if (bleInfo.getUsbEnabled() != null) {
                            if (switch_usb_read != null) {
                                // setChecked does not fire the click listener, so showing the
                                // device's state here does not send a USB command back to it.
                                switch_usb_read.setChecked(bleInfo.getUsbEnabled());
                                ALog.i("USB状态更新: {}", bleInfo.getUsbEnabled());
                            }
                        }

                        // 更新连接状态显示
                        updateConnectionStatusFromBleInfo(bleInfo);
                    }
                } catch (JsonSyntaxException e) {
                    ALog.e("解析设备信息JSON失败: {}", deviceInfo, e);
                }
            }
        } catch (Exception e) {
            ALog.e("更新UI失败", e);
        }
    }


    /**
     * 简化的文件大小格式化
     * @param size 文件大小（字节）
     * @return 格式化后的大小字符串
     */
    private String len2Str(long size) {
        if (size < 1024) return size + "B";
        else if (size < 1024 * 1024) return String.format("%.2f", size / 1024.0) + "KB";
        else if (size < 1024 * 1024 * 1024) return String.format("%.2f", size / (1024.0 * 1024)) + "MB";
        else return String.format("%.2f", size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * 根据颜色更新设备图片
     *
     * @param color 颜色编号：1、2、3，默认为1
     */
    private void updateDeviceImage(String color) {
        if (isFinishing() || isDestroyed() || iv_device == null) {
            return;
        }

        try {
            String actualColor = color;

            if (actualColor == null || actualColor.isEmpty()) {
                actualColor = "1";
            }

            // 根据颜色编号设置对应的设备图片，默认为颜色1
            iv_device.setImageResource(R.drawable.mocoll_product_default);
            int colorNum = 1;
            try {
                colorNum = Integer.parseInt(actualColor);
            } catch (NumberFormatException e) {
                // 颜色值无效，使用默认值1
                colorNum = 1;
            }

            switch (colorNum) {
                case 1:
                    iv_device.setImageResource(R.drawable.mocoll_product_1);
                    break;
                case 2:
                    iv_device.setImageResource(R.drawable.mocoll_product_2);
                    break;
                case 3:
                    iv_device.setImageResource(R.drawable.mocoll_product_3);
                    break;
                default:
                    // 颜色值无效，使用默认图片
                    iv_device.setImageResource(R.drawable.mocoll_product_default);
                    break;
            }
        } catch (Exception e) {
            ALog.e("更新设备图片异常", e);
            // The fallback image is set inside its own try so that an error in the recovery path
            // cannot escape this method.
            try {
                iv_device.setImageResource(R.drawable.mocoll_product_default);
            } catch (Exception ex) {
                // 忽略设置图片失败
            }
        }
    }

    /**
     * 更新连接状态显示
     *
     * @param bleInfo 设备蓝牙信息
     */
    private void updateConnectionStatusFromBleInfo(DeviceInfoEntity.DeviceInfo bleInfo) {
        if (isFinishing() || isDestroyed() || tv_connection_status == null || bleInfo == null) {
            return;
        }

        try {
            // 更新连接状态显示
            tv_connection_status.setCompoundDrawablePadding(4);
        } catch (Exception e) {
            ALog.e("更新连接状态显示异常", e);
        }
    }

    /**
     * 根据电池电量更新显示
     *
     * @param level 电池电量（0-100）
     */
    private void updateBatteryLevelFromEntity(int level) {
        if (isFinishing() || isDestroyed() || tv_battery_level == null) {
            return;
        }

        // 确保电量值在合理范围内
        if (level < 0) {
            level = 0;
        } else if (level > 100) {
            level = 100;
        }

        try {

            String battery = level + "%";

            int drawableResId;
            if (level >= 100) {
                drawableResId = R.drawable.icon_mdl_sb_small;
            } else if (level >= 75) {
                drawableResId = R.drawable.icon_gdl_sb_small;
            } else if (level >= 40) {
                drawableResId = R.drawable.icon_zddl_sb_small;
            } else if (level >= 5) {
                drawableResId = R.drawable.icon_zddl_sb_small_2;
            } else {
                drawableResId = R.drawable.icon_xycd_sb_small;
            }

            ALog.i("电量更新: {}%", level);

            tv_battery_level.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, R.drawable.ic_toast_msg_1, 0);
            tv_battery_level.setText(battery);
            tv_battery_level.setCompoundDrawablePadding(4);
        } catch (Exception e) {
            ALog.e("更新电量显示异常", e);
        }
    }

    /**
     * 格式化存储空间显示（从KB单位）
     *
     * @param usedKB  已使用空间（KB）
     * @param totalKB 总空间（KB）
     * @return 格式化后的存储空间字符串
     */
    private String formatStorageFromKB(long usedKB, long totalKB) {
        return StrUtils.format("{}/{}", MyFileUtils.getFileSizeName(getActivity(), usedKB * 1024), MyFileUtils.getFileSizeName(getActivity(), totalKB * 1024));
    }

    /**
     * 使用1秒延时执行连接操作
     */
    private void scheduleConnectWithDelay() {
        if (isFinishing() || isDestroyed() || uiHandler == null) {
            return;
        }

        isConnecting.set(true);
        if (connectRunnable != null) {
            uiHandler.removeCallbacks(connectRunnable);
        }
        connectRunnable = () -> {
            if (isFinishing() || isDestroyed()) {
                isConnecting.set(false);
                return;
            }
            ALog.e("真正发起连接");
            doConnectDevice();
        };
        uiHandler.postDelayed(connectRunnable, CONNECT_DELAY_MS);
    }

    /**
     * A null state is treated as DISCONNECTED. The state is stored before the view check, so it is
     * tracked even before the views are bound. CONNECTED shows the details, which also queues a
     * battery and storage query. The two other states hide the details.
     */
    private void setUiState(UiState state) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (state == null) {
            state = UiState.DISCONNECTED;
        }
        currentUiState = state;
        if (lly_status_group == null || lly_connecting == null || lly_conn_press == null) {
            return;
        }
        try {
            switch (state) {
                case CONNECTING:
                    // 正在寻找设备，仅显示一个加载动画，隐藏其余状态
                    lly_status_group.setVisibility(View.GONE);
                    lly_connecting.setVisibility(View.VISIBLE);
                    lly_conn_press.setVisibility(View.GONE);

                    if (btn_try_connect != null) {
                        btn_try_connect.setEnabled(false);
                    }

                    // 在连接中状态下隐藏所有设备详情
                    hideDeviceDetails();
                    break;

                case CONNECTED:
                    // 已找到设备，只显示设备按压动画，隐藏其他状态
                    lly_status_group.setVisibility(View.GONE);
                    lly_connecting.setVisibility(View.GONE);
                    lly_conn_press.setVisibility(View.VISIBLE);
                    if (btn_try_connect != null) {
                        btn_try_connect.setEnabled(false);
                    }
                    // Clearing the pending flag in CONNECTED and DISCONNECTED lets the try-connect
                    // button accept taps again. CONNECTING leaves the flag as it is.
                    isConnecting.set(false);

                    // 显示所有设备信息和控制按钮
                    showDeviceDetails();
                    break;

                case DISCONNECTED:
                default:
                    // 未连接，显示状态和尝试连接按钮
                    lly_status_group.setVisibility(View.VISIBLE);
                    lly_connecting.setVisibility(View.GONE);
                    lly_conn_press.setVisibility(View.GONE);
                    if (btn_try_connect != null) {
                        btn_try_connect.setEnabled(true);
                    }
                    isConnecting.set(false);

                    // 在未连接状态下隐藏所有设备详情
                    hideDeviceDetails();
                    break;
            }
        } catch (Exception e) {
            ALog.e("设置UI状态异常", e);
        }
    }

    /**
     * 发起设备连接后的处理：已连接时查询电量和存储空间
     */
    private void doConnectDevice() {
        try {
            if (isDeviceConnected()) {
                ALog.e("设备已连接，发起链接失败");
                queryBatteryAndStorage();
            }
        } catch (Exception e) {
            ALog.e("初始化蓝牙设备数据异常", e);
            setUiState(UiState.DISCONNECTED);
            onConnectFinished(false);
        }
    }

    /**
     * 查询设备电池电量和存储空间
     */
    private void queryBatteryAndStorage() {
        if (isFinishing() || isDestroyed() || uiHandler == null) {
            return;
        }

        try {
            // 延迟300毫秒后发送查询命令，避免立即查询失败
            uiHandler.postDelayed(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                try {
                    DeviceSession session = Ble3Info.deviceSession;
                    if (session != null) {
                        // 发送查询设备信息的命令，这里使用queryDeviceInfo来获取电池和存储信息
                        session.queryDeviceInfo();
                    }
                } catch (Exception e) {
                    ALog.e("查询设备信息异常", e);
                }
            }, 300);

        } catch (Exception e) {
            ALog.e("查询设备电量和存储空间异常", e);
        }
    }

    /**
     * 连接完成处理
     *
     * @param success 是否成功
     */
    private void onConnectFinished(boolean success) {
        if (connectRunnable != null) {
            uiHandler.removeCallbacks(connectRunnable);
        }

        isConnecting.set(false);

        if (!success) {
            // 连接失败，恢复重连按钮
            if (btn_try_connect != null) {
                btn_try_connect.setEnabled(true);
            }
        }
    }

    /**
     * 隐藏设备详细信息（未连接状态）
     */
    private void hideDeviceDetails() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {
            // 隐藏存储空间信息
            if (ll_storage != null) {
                ll_storage.setVisibility(View.GONE);
            }
            if (v_storage_line != null) {
                v_storage_line.setVisibility(View.GONE);
            }
            // 隐藏设备设置卡片
            if (cv_device_settings != null) {
                cv_device_settings.setVisibility(View.GONE);
            }
            if (cv_device_settings1 != null) {
                cv_device_settings1.setVisibility(View.GONE);
            }
            // 隐藏高级设置卡片
            if (cv_advanced_settings != null) {
                cv_advanced_settings.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ALog.e("隐藏设备详情异常", e);
        }
    }

    /**
     * 显示设备详细信息（已连接状态）
     */
    private void showDeviceDetails() {
        if (isFinishing() || isDestroyed()) {
            return;
        }


        try {
            // 显示存储空间信息
            if (ll_storage != null) {
                ll_storage.setVisibility(View.VISIBLE);
            }
            if (v_storage_line != null) {
                v_storage_line.setVisibility(View.VISIBLE);
            }
            // 显示设备设置卡片

            if (cv_device_settings != null) {
                cv_device_settings.setVisibility(View.VISIBLE);
            }
            if (cv_device_settings1 != null) {
                cv_device_settings1.setVisibility(View.VISIBLE);
            }
            // 显示高级设置卡片
            if (cv_advanced_settings != null) {
                cv_advanced_settings.setVisibility(View.VISIBLE);
            }
            // 查询设备电量和存储空间信息
            queryBatteryAndStorage();
        } catch (Exception e) {
            ALog.e("显示设备详情异常", e);
        }
    }

    /**
     * Fills the labels from the session's cached values when the stored row has not provided them.
     * Without a connection or session, every label is reset to the fetching text. Storage and
     * firmware are replaced only while they still show the placeholder. The USB switch is always
     * taken from the cache, with null meaning off.
     */
    private void updateDeviceStatus() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {
            if (!isDeviceConnected()) {
                // 设备未连接，显示默认状态
                setDefaultDeviceStatus();
                return;
            }
            // 直接使用已连接的设备，不重新获取
            DeviceSession session = connectedDevice();
            if (session == null) {
                setDefaultDeviceStatus();
                return;
            }

            // 使用 lastDiskUsage 和 lastVersion 检查存储空间和固件版本是否需要更新
            if (tv_storage != null) {
                // 检查存储空间文本信息是否为默认状态
                CharSequence currentText = tv_storage.getText();
                // The label is compared with a fixed literal, so the fallback applies only when
                // the displayed text equals that literal exactly.
                if (currentText != null && currentText.toString().equals("获取中...")) {
                    // 使用 lastDiskUsage 更新存储空间显示
                    String storageUsage = session.lastDiskUsage();
                    if (storageUsage != null && !storageUsage.isEmpty()) {
                        tv_storage.setText(storageUsage);
                        ALog.i("存储空间兜底更新: {}", storageUsage);
                    }
                }
            }

            if (tv_firmware_version != null) {
                // 检查固件版本文本信息是否为默认状态
                CharSequence currentText = tv_firmware_version.getText();
                if (currentText != null && currentText.toString().equals("获取中...")) {
                    // 使用 lastVersion 更新固件版本显示
                    String version = session.lastVersion();
                    if (version != null && !version.isEmpty()) {
                        tv_firmware_version.setText(version);
                        ALog.i("固件版本兜底更新: {}", version);
                    }
                }
            }

            // 更新USB开关状态
            if (switch_usb_read != null) {
                Boolean udiskMode = session.lastUdiskMode();
                boolean isUsbEnabled = udiskMode != null ? udiskMode : false;
                switch_usb_read.setChecked(isUsbEnabled);
            }

            // 更新电池电量显示
            updateBatteryLevel();

            // 更新连接状态显示（会议/通话模式）
            updateConnectionStatusDisplay();

        } catch (Exception e) {
            String exMsg = "更新设备状态异常<updateDeviceStatus>:" + e;
            ALog.e(exMsg);
            setDefaultDeviceStatus();
        }
    }

    /**
     * 设置默认设备状态
     */
    private void setDefaultDeviceStatus() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {

            if (tv_storage != null) {
                tv_storage.setText(getString(R.string.fetching_status));
            }
            if (tv_firmware_version != null) {
                tv_firmware_version.setText(getString(R.string.fetching_status));
            }

            // 确保电池电量和连接状态的默认显示也得到处理
            if (tv_battery_level != null) {
                tv_battery_level.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_gdl_sb_small, 0, R.drawable.ic_toast_msg_1, 0);
                tv_battery_level.setText(getString(R.string.fetching_status));
            }
            if (tv_connection_status != null) {
                tv_connection_status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_d_type_meeting, 0, R.drawable.ic_toast_msg_1, 0);
                tv_connection_status.setText(getString(R.string.fetching_status));
            }
        } catch (Exception e) {
            ALog.e("设置默认设备状态异常", e);
        }
    }

    /**
     * 根据降噪等级获取描述
     */
    private String getNoiseReductionLevelDesc(int level) {
        if (level == 0) {
            return getString(R.string.noise_level_off);
        } else if (level > 0 && level <= 5) {
            return getString(R.string.noise_level_low);
        } else if (level > 5 && level <= 10) {
            return getString(R.string.noise_level_medium);
        } else if (level > 10 && level <= 15) {
            return getString(R.string.noise_level_high);
        } else {
            return getString(R.string.noise_level_unknown);
        }
    }

    /**
     * 更新电池电量显示（使用本地缓存数据）
     */
    private void updateBatteryLevel() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {
            // 首先检查是否已有电量显示，并且该显示内容不是默认的"获取中..."
            // 如果电量已获取到，则不需要再更新
            if (tv_battery_level != null) {
                CharSequence currentDisplay = tv_battery_level.getText();
                if (currentDisplay != null && !currentDisplay.toString().equals("获取中...")) {
                    // 已有有效的电量显示，不再更新
                    return;
                }
            }

            // 使用 DeviceSession 获取最新的电池电量
            DeviceSession session = connectedDevice();
            if (session != null && tv_battery_level != null) {
                // 使用 lastBatteryPercent 获取电池电量信息
                Integer batteryPercent = session.lastBatteryPercent();
                if (batteryPercent == null) {
                    // 电量数据未获取到，使用默认的"获取中..."显示
                    tv_battery_level.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_gdl_sb_small, 0, R.drawable.ic_toast_msg_1, 0);
                    tv_battery_level.setText(getString(R.string.fetching_status));
                    tv_battery_level.setCompoundDrawablePadding(4);
                    ALog.w("电量数据未获取到，显示获取中状态");
                    return;
                }
                updateBatteryLevelFromEntity(batteryPercent);
            } else {
                ALog.w("更新电量显示失败：设备信息或UI控件为空");
            }
        } catch (Exception e) {
            ALog.e("更新电量显示异常", e);
        }
    }

    /**
     * 更新连接状态显示（会议/通话模式）
     */
    private void updateConnectionStatusDisplay() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {
            // 首先检查是否已有连接状态显示，并且该显示内容不是默认的"获取中..."
            // 如果连接状态已有内容，则不需要再更新
            if (tv_connection_status != null) {
                CharSequence currentDisplay = tv_connection_status.getText();
                if (currentDisplay != null && !currentDisplay.toString().equals("获取中...")) {
                    // 已有有效的连接状态显示，不再更新
                    return;
                }
            }

            // 直接使用已缓存的设备信息，不重新获取
            DeviceSession session = connectedDevice();
            if (session != null && tv_connection_status != null) {
                // 使用 lastRecordGain 获取录制增益信息，如果不存在，使用默认值 1（会议模式）
                Integer recordGain = session.lastRecordGain();
                // 根据录制增益设置模式：1=会议模式，2=通话模式
                boolean isCallMode = (recordGain != null ? recordGain : 1) == 2;

                int drawableResId;
                String mode;
                if (isCallMode) {
                    drawableResId = R.drawable.ic_d_type_call;
                    mode = getString(R.string.call_mode);
                } else {
                    drawableResId = R.drawable.ic_d_type_meeting;
                    mode = getString(R.string.meeting_mode);
                }

                tv_connection_status.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, R.drawable.ic_toast_msg_1, 0);
                tv_connection_status.setText(mode);
                tv_connection_status.setCompoundDrawablePadding(4);
            }
        } catch (Exception e) {
            ALog.e("更新连接状态显示异常: " + e);
        }
    }

    /**
     * 查询并更新固件版本信息
     */
    private void queryAndUpdateFirmwareVersion() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {
            // 检查设备连接状态
            if (!isDeviceConnected()) {
                ALog.w("设备未连接，无法查询固件版本");
                return;
            }

            // 直接使用已连接的设备，不重新获取
            DeviceSession session = connectedDevice();
            if (session == null) {
                ALog.w("设备会话为空，无法查询固件版本");
                return;
            }

            // 使用 DeviceSession 发送固件版本查询命令
            session.queryVersion();
            ALog.i("已发送固件版本查询命令，结果将通过观察者自动更新UI");

        } catch (Exception e) {
            ALog.e("查询固件版本异常", e);
        }
    }

    private void sendNoiseReductionCommand(int level) {
    }

    /**
     * 显示降噪设置浮层
     *
     * @param currentLevel 当前降噪等级
     */
    private void showNoiseSettingsPopup(int currentLevel) {
        NoiseSettingsPopup popup = new NoiseSettingsPopup(getActivity());
        popup.setNoiseLevel(currentLevel);
        popup.setOnNoiseSettingsListener(new NoiseSettingsPopup.OnNoiseSettingsListener() {
            @Override
            public void onNoiseLevelChanged(int level) {
                // 可以在这里处理实时变化
                ALog.e("降噪等级实时变化: " + level + " (" + getNoiseReductionLevelDesc(level) + ")");
            }

            @Override
            public void onNoiseLevelSet(int level) {
                // 发送设置命令到设备
                sendNoiseReductionCommand(level);
                // 关闭浮层
                popup.dismissForAlpha();
            }
        });
        popup.showForAlpha();
    }

    /**
     * 格式化存储空间信息显示
     */
    private String formatStorageSize(long used, long total) {
        // 将MB转换为字节
        used = used * 1024 * 1024;
        total = total * 1024 * 1024;
        // 使用工具函数格式化大小
        String sizeName = MyFileUtils.getFileSizeName(getActivity(), used);
        String sizeSum = MyFileUtils.getFileSizeName(getActivity(), total);

        return StrUtils.format("{}/{}", sizeName, sizeSum);
    }

    /**
     * Handle permission result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 使用权限管理类处理权限结果
        BlePermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == BLE_PERMISSION_REQUEST_CODE) {
            boolean allPermissionsGranted = grantResults != null && grantResults.length > 0;
            if (allPermissionsGranted) {
                for (int result : grantResults) {
                    if (result != PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            }

            if (allPermissionsGranted) {
                ALog.i("权限授权成功，重新开始搜索设备");
                getView().post(() -> {
                });
            } else {
                ALog.e("权限授权失败，停止加载动画");
            }
        }
    }

    /**
     * 启动OTA升级
     *
     * @param entity 版本信息实体
     */
    private void startOta(VersionHttp.VersionEntity entity) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (entity == null) {
            ToastUtils.showToast(getActivity(), getString(R.string.version_get_failed));
            return;
        }

        // 检查设备连接状态
        if (!isDeviceConnected()) {
            ToastUtils.showToast(getActivity(), getString(R.string.device_not_connected_upgrade));
            return;
        }

        // 直接使用已连接的设备，不重新获取
        DeviceSession session = connectedDevice();
        if (session == null) {
            ToastUtils.showToast(getActivity(), getString(R.string.device_info_error_upgrade));
            return;
        }

        // 检查设备信息实体
        if (deviceInfo == null) {
            ToastUtils.showToast(getActivity(), getString(R.string.device_info_error_upgrade));
            return;
        }

        // 开始OTA升级：设置屏幕常亮
        startOtaUpgrade();

        // 重置OTA进度跟踪变量，新的OTA升级开始时重新开始
        otaLastOverallProgress = 0;
        otaTotalFileCount = 0;

        // 显示OTA进度弹窗
        showOtaProgressPopup(0, 100);

        // 从本地设备信息构建设备对象
        ALog.e("需要升级到设备:{}", deviceInfo.getDeviceSn());
        // Builds a RecordDevice from the stored row's serial, number, name, color and token, the
        // form OTAUtils accepts.
        DeviceHttp.RecordDevice deviceInfo1 = new DeviceHttp.RecordDevice();
        deviceInfo1.deviceSn = deviceInfo.getDeviceSn();
        deviceInfo1.deviceNo = deviceInfo.getDeviceNo();
        deviceInfo1.name = deviceInfo.getName();
        deviceInfo1.color = deviceInfo.getColor();
        deviceInfo1.token = deviceInfo.getToken();
        // 调用OTA升级
        OTAUtils.startOta(this, getActivity(), session, deviceInfo1, entity, tv_firmware_version != null ? tv_firmware_version.getText().toString() : null, new OTAUtils.Callback() {
            /**
             * OTA升级进度回调
             *
             * @param progress OTA进度信息
             */
            @Override
            public void onProgress(OTAUtils.OTAProgress progress) {
                ALog.e("OTA升级进度: " + progress.getPercent() + "%");
                runOnUiThread(() -> handleOtaProgress(progress));
            }

            /**
             * OTA升级完成回调
             */
            @Override
            public void onCompleted() {
                ALog.e("OTA升级完成");
                runOnUiThread(() -> handleOtaCompleted());
            }

            /**
             * OTA升级错误回调
             *
             * @param msg 错误信息
             * @param e   异常对象
             */
            @Override
            public void onError(String msg, Throwable e) {
                ALog.e("OTA升级出错" + ": " + msg);
                runOnUiThread(() -> handleOtaError(msg));
            }
        });
    }

    /**
     * 显示OTA进度弹窗
     *
     * @param initialProgress 初始进度，通常为0
     * @param totalProgress   总进度，通常为100
     */
    private void showOtaProgressPopup(int initialProgress, int totalProgress) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {
            if (toastPopup6 == null) {
                toastPopup6 = new ToastPopup6(getActivity());
            }
            // 设置标题和内容文本
            toastPopup6.setTitle(getString(R.string.ota_update_title));
            toastPopup6.setContent(getString(R.string.ota_update_time));
            toastPopup6.setWarnTitle(true);
            // 显示进度条
            toastPopup6.showPro();
            toastPopup6.showPro(initialProgress, totalProgress);
            // 如果弹窗未显示，则显示弹窗
            if (!toastPopup6.isShowing()) {
                toastPopup6.show();
            }
        } catch (Exception e) {
            ALog.e("显示OTA进度弹窗异常", e);
        }
    }

    /**
     * 显示OTA升级中状态
     * 在升级或重连阶段调用此方法，隐藏进度条并显示升级中提示
     */
    private void showOtaUpdateNow() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {
            if (toastPopup6 == null) {
                toastPopup6 = new ToastPopup6(getActivity());
            }
            // 设置标题和内容文本
            toastPopup6.setTitle(getString(R.string.ota_updating_title));
            toastPopup6.setContent(getString(R.string.ota_updating_message));
            toastPopup6.setWarnTitle(false);
            // 隐藏进度条
            toastPopup6.dismissPro();
            // 如果弹窗未显示，则显示弹窗
            if (!toastPopup6.isShowing()) {
                toastPopup6.show();
            }
        } catch (Exception e) {
            ALog.e("显示OTA升级中弹窗异常", e);
        }
    }

    /**
     * 处理OTA升级进度更新
     *
     * @param progress OTA进度信息，包含阶段、进度百分比、文件索引等信息
     */
    private void handleOtaProgress(OTAUtils.OTAProgress progress) {
        if (isFinishing() || isDestroyed() || progress == null) {
            return;
        }

        try {
            OTAUtils.Stage stage = progress.getStage();
            if (stage == null) {
                return;
            }

            // 更新文件总数，用于计算整体进度
            if (progress.getFileCount() > 0 && OTA_FILE_STAGE_WEIGHT.containsKey(stage)) {
                otaTotalFileCount = progress.getFileCount();
            }

            // 计算整体OTA进度百分比
            int overallPercent = computeOverallOtaPercent(progress, stage);
            // The percentage is computed even for these two stages, but the 100 it returns is
            // never shown because the bar is hidden.
            if (stage == OTAUtils.Stage.UPGRADE || stage == OTAUtils.Stage.RECONNECT) {
                // 升级或重连阶段，显示"正在升级中"状态
                showOtaUpdateNow();
            } else if (overallPercent >= 0) {
                // 其他阶段，更新进度（确保进度单调递增，不会回退）
                otaLastOverallProgress = Math.max(otaLastOverallProgress, overallPercent);
                showOtaProgressPopup(otaLastOverallProgress, 100);
            }

            // 记录进度信息到日志
            if (!StrUtils.isEmpty(progress.getMessage())) {
                ALog.i("OTA进度：stage={}, message={} stagePercent={} overallPercent={}", stage, progress.getMessage(), progress.getPercent(), otaLastOverallProgress);
            }
        } catch (Exception e) {
            ALog.e("处理OTA进度异常", e);
        }
    }

    /**
     * 计算整体OTA进度百分比
     *
     * 该方法根据OTA升级的不同阶段，计算整体进度百分比。
     * 每个阶段都有特定的权重，总权重为100%。
     *
     * OTA升级阶段和权重：
     * - DOWNLOADING: 20%（下载升级包）
     * - PREPARING: 10%（准备升级）
     * - TRANSFERRING: 60%（传输数据到设备）
     * - FINALIZING: 10%（完成升级）
     *
     * 进度计算逻辑：
     * 1. 每个阶段内部有自己的进度百分比（0-100%）
     * 2. 根据阶段权重和阶段进度，计算当前阶段对整体进度的贡献
     * 3. 累加所有阶段的贡献，得到整体进度（0-100%）
     * 4. 结合文件索引计算文件级别的进度
     *
     * @param progress OTA进度信息，包含阶段、进度百分比、文件索引等
     * @param stage    当前OTA升级阶段
     * @return 整体进度百分比（0-100），如果无法计算则返回-1
     */
    private int computeOverallOtaPercent(OTAUtils.OTAProgress progress, OTAUtils.Stage stage) {
        // 检查阶段不占用整体进度
        if (stage == OTAUtils.Stage.CHECKING) {
            return 0;
        }

        // 获取文件总数，优先使用progress中的文件数，否则使用已记录的文件数
        int fileCount = progress.getFileCount();
        // A positive count in the event wins, then the remembered count. The floor of 1 means an
        // event without any count is treated as a single-file upgrade.
        int total = Math.max(fileCount <= 0 ? otaTotalFileCount : fileCount, 1);

        // 检查总权重是否有效
        double totalWeight = getStageWeight(OTAUtils.Stage.DOWNLOADING)
                + getStageWeight(OTAUtils.Stage.PREPARING)
                + getStageWeight(OTAUtils.Stage.TRANSFERRING)
                + getStageWeight(OTAUtils.Stage.FINALIZING);
        // With the current map this is 100. It is zero or below only if every weight is zero, and
        // then -1 tells the caller to show nothing.
        if (totalWeight <= 0) {
            return -1;
        }

        // 直接使用文件索引来计算进度
        double fileIndex = Math.max(progress.getFileIndex(), 1);

        // 获取当前阶段的进度百分比（0-100），转换为0-1之间的小数
        double stagePercent = Math.max(0, Math.min(100, progress.getPercent())) / 100.0;
        // 初始化各阶段的完成度
        double completedDownload = 0.0;
        double completedPreparing = 0.0;
        double completedTransfer = 0.0;
        double completedFinalize = 0.0;

        // 根据当前阶段，计算各阶段的完成度
        switch (stage) {
            case DOWNLOADING:
                // 下载阶段：根据已下载的文件数和当前文件的下载进度计算
                completedDownload = Math.min(1.0, (Math.max(fileIndex - 1, 0) + stagePercent) / total);
                completedPreparing = 0.0;  // 准备阶段未开始
                completedTransfer = 0.0;   // 传输阶段未开始
                completedFinalize = 0.0;    // 完成阶段未开始
                break;
            case PREPARING:
                // 准备阶段：下载已完成，准备阶段进行中
                completedDownload = 1.0;
                // Download counts as done. Example with one file at 50%: 20 plus half of 10 gives
                // 25%. Transfer and finalize are credited only for earlier files.
                completedPreparing = Math.min(1.0, (Math.max(fileIndex - 1, 0) + stagePercent) / total);
                completedTransfer = Math.min(1.0, Math.max(fileIndex - 1, 0) / total);
                completedFinalize = Math.min(1.0, Math.max(fileIndex - 1, 0) / total);
                break;
            case TRANSFERRING:
                // 传输阶段：下载和准备已完成，传输阶段进行中
                completedDownload = 1.0;
                completedPreparing = Math.min(1.0, fileIndex / total);
                // Worked example: two files, fileIndex 2, stage at 50%. Download is 20, preparing
                // min(1, 2/2) gives 10, transfer (1 + 0.5)/2 = 0.75 of 60 gives 45, finalize 1/2
                // of 10 gives 5, for a total of 80%.
                completedTransfer = Math.min(1.0, (Math.max(fileIndex - 1, 0) + stagePercent) / total);
                completedFinalize = Math.min(1.0, Math.max(fileIndex - 1, 0) / total);
                break;
            case FINALIZING:
                // 完成阶段：下载、准备和传输已完成，完成阶段进行中
                completedDownload = 1.0;
                completedPreparing = Math.min(1.0, fileIndex / total);
                completedTransfer = Math.min(1.0, fileIndex / total);
                // Finishing the last file at 100% makes every share 1.0, so the sum reaches the
                // full 100.
                completedFinalize = Math.min(1.0, (Math.max(fileIndex - 1, 0) + stagePercent) / total);
                break;
            case CHECKING:
                // 检查阶段不占用整体进度，返回0
                return 0;
            case UPGRADE:
            case RECONNECT:
                // 升级和重连阶段，整体进度已完成
                return 100;
            default:
                // 不识别的阶段，返回-1
                return -1;
        }

        // 计算整体进度：各阶段完成度乘以权重，累加后除以总权重
        double weightedProgress =
                getStageWeight(OTAUtils.Stage.DOWNLOADING) * completedDownload
                        + getStageWeight(OTAUtils.Stage.PREPARING) * completedPreparing
                        + getStageWeight(OTAUtils.Stage.TRANSFERRING) * completedTransfer
                        + getStageWeight(OTAUtils.Stage.FINALIZING) * completedFinalize;

        // Clamped to 0–100, then Math.round rounds halves upward, so 79.5 shows as 80.
        double overallProgress = Math.min(100, Math.max(0, (weightedProgress / totalWeight) * 100));

        return (int) Math.round(overallProgress);
    }

    /**
     * 获取指定OTA升级阶段的权重
     *
     * 权重用于计算整体OTA升级进度，每个阶段的权重反映了该阶段在整体升级过程中的重要性。
     * 权重配置：
     * - DOWNLOADING（下载阶段）：20%
     * - PREPARING（准备阶段）：10%
     * - TRANSFERRING（传输阶段）：60%
     * - FINALIZING（完成阶段）：10%
     *
     * @param stage OTA升级阶段枚举值
     * @return 该阶段的权重值（0-100），如果未配置则返回0
     */
    private static double getStageWeight(OTAUtils.Stage stage) {
        Integer weight = OTA_FILE_STAGE_WEIGHT.get(stage);
        return weight != null ? weight : 0;
    }

    /**
     * 处理OTA升级完成
     *
     * 当OTA升级成功完成时调用此方法，执行以下操作：
     * 1. 停止OTA升级状态（恢复屏幕常亮设置）
     * 2. 关闭进度弹窗
     * 3. 查询电量和存储空间，显示升级成功提示
     * 4. 主动查询更新后的设备信息
     */
    private void handleOtaCompleted() {
        // 停止OTA升级状态，恢复屏幕常亮设置
        stopOtaUpgrade();

        // 关闭OTA进度弹窗
        try {
            if (toastPopup6 != null && toastPopup6.isShowing()) {
                toastPopup6.dismiss();
            }
        } catch (Exception e) {
            ALog.e("关闭OTA进度弹窗异常", e);
        }

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // 先查询电量和存储空间，更新UI显示
        queryBatteryAndStorage();

        // 显示升级成功消息
        safeShowPopup(anchor -> ToastPopup1.showByToast(getActivity(), getString(R.string.upgrade_success)));

        // 清除上次OTA升级的进度数据
        otaLastOverallProgress = 0;
        otaTotalFileCount = 0;

        // 触发主动获取设备信息（会通过观察者更新UI）
        try {
            DeviceSession session = Ble3Info.deviceSession;
            if (session != null) {
                session.queryDeviceInfo();
            }
        } catch (Exception e) {
            ALog.e("刷新设备信息异常", e);
        }
    }

    /**
     * 处理OTA升级错误
     *
     * 当OTA升级过程中发生错误时调用此方法，执行以下操作：
     * 1. 停止OTA升级状态（恢复屏幕常亮设置）
     * 2. 关闭进度弹窗
     * 3. 显示升级失败提示
     */
    private void handleOtaError(String msg) {
        // 停止OTA升级状态，恢复屏幕常亮设置
        stopOtaUpgrade();

        // 关闭OTA进度弹窗 (dismiss() is ignored while its show fade runs, as when the error comes at once)
        try {
            if (toastPopup6 != null && toastPopup6.isShowing()) {
                toastPopup6.dismissForAlpha();
            }
        } catch (Exception e) {
            ALog.e("关闭OTA进度弹窗异常", e);
        }

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // 显示升级失败消息
        String text = getString(R.string.upgrade_failed);

        safeShowPopup(anchor -> ToastPopup1.showByToast(getActivity(), text));

        // 清除上次OTA升级的进度数据
        otaLastOverallProgress = 0;
        otaTotalFileCount = 0;
    }

    /**
     * 开始OTA升级
     * 设置屏幕常亮
     */
    private void startOtaUpgrade() {
        ALog.i("OTA 升级开始，设置屏幕常亮");
        isOtaUpgrading = true;
        // 保存当前屏幕常亮状态
        wasScreenAlwaysOn = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        // 开启屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 停止OTA升级
     * 恢复屏幕常亮状态
     */
    private void stopOtaUpgrade() {
        ALog.i("OTA 升级结束，恢复屏幕状态");
        isOtaUpgrading = false;
        // 恢复屏幕常亮状态
        if (!wasScreenAlwaysOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 检查并查询缺失的设备信息（版本号、电池电量）
     * 当设备已连接但关键信息缺失时，发送查询命令获取信息
     */
    private void checkAndQueryMissingDeviceInfo() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {
            DeviceSession session = Ble3Info.deviceSession;
            if (session == null) {
                ALog.w("Ble3Info.deviceSession 为空，跳过缺失信息查询");
                return;
            }

            // 检查设备连接状态
            if (!session.isConnected()) {
                ALog.w("设备未连接，跳过缺失信息查询");
                return;
            }

            ALog.i("设备已连接，开始检查缺失信息");

            // 检查版本号和电池电量是否缺失
            boolean needQueryVersion = true;
            boolean needQueryBattery = true;

            if (deviceInfo != null && StrUtils.isNotEmpty(deviceInfo.getDeviceInfo())) {
                ALog.i("设备信息存在，开始解析: deviceInfo={}", deviceInfo.getDeviceInfo());
                try {
                    Gson gson = new Gson();
                    DeviceInfoEntity.DeviceInfo bleInfo = gson.fromJson(deviceInfo.getDeviceInfo(), DeviceInfoEntity.DeviceInfo.class);
                    if (bleInfo != null) {
                        ALog.i("解析成功，电池电量={}, 版本号={}",
                                bleInfo.getBatteryPercent(), bleInfo.getVersion());
                        // 检查电池电量是否缺失
                        if (bleInfo.getBatteryPercent() != null && bleInfo.getBatteryPercent() > 0) {
                            needQueryBattery = false;
                            ALog.i("电池电量信息完整: {}%", bleInfo.getBatteryPercent());
                        } else {
                            ALog.i("检测到电池电量信息缺失，准备查询");
                        }
                        // 检查版本号是否缺失
                        if (StrUtils.isNotEmpty(bleInfo.getVersion())) {
                            needQueryVersion = false;
                            ALog.i("版本号信息完整: {}", bleInfo.getVersion());
                        } else {
                            ALog.i("检测到版本号信息缺失，准备查询");
                        }
                    } else {
                        // bleInfo为空，需要查询所有信息
                        ALog.i("bleInfo 为空，设备信息不完整，准备查询电池和版本号");
                        needQueryBattery = true;
                        needQueryVersion = true;
                    }
                } catch (JsonSyntaxException e) {
                    // 解析失败，查询缺失的信息
                    ALog.e("解析设备信息JSON异常，准备查询电池和版本号", e);
                    needQueryBattery = true;
                    needQueryVersion = true;
                } catch (Exception e) {
                    // 解析失败，查询所有信息
                    ALog.e("解析设备信息异常，准备查询电池和版本号", e);
                    needQueryBattery = true;
                    needQueryVersion = true;
                }
            } else {
                // deviceInfo为空，查询所有信息
                if (deviceInfo == null) {
                    ALog.i("deviceInfo 为空，准备查询电池和版本号");
                } else {
                    ALog.i("deviceInfo.deviceInfo 字段为空，准备查询电池和版本号");
                }
                needQueryBattery = true;
                needQueryVersion = true;
            }

            // 如果有缺失信息，发送查询命令
            if (needQueryBattery || needQueryVersion) {
                // One or both queries are sent. The answers reach the UI through the row observer.
                queryMissingDeviceInfoOnce(session, needQueryBattery, needQueryVersion);
            } else {
                ALog.i("设备信息完整，无需查询");
            }

        } catch (Exception e) {
            ALog.e("检查并查询缺失设备信息异常", e);
        }
    }

    /**
     * 查询缺失的设备信息
     * 发送查询命令获取电池电量和版本号，无需等待响应（观察者会自动更新UI）
     *
     * @param session      设备会话对象，用于发送查询命令
     * @param needBattery  是否需要查询电池电量
     * @param needVersion  是否需要查询版本号
     */
    private void queryMissingDeviceInfoOnce(DeviceSession session, boolean needBattery, boolean needVersion) {
        if (isFinishing() || isDestroyed() || session == null) {
            return;
        }

        try {
            // 查询电池电量
            if (needBattery) {
                ALog.i("发送电池电量查询命令 (0xE1)");
                session.queryBattery();
            }

            // 延迟查询版本号（避免同时发送太多命令）
            if (needVersion && uiHandler != null) {
                uiHandler.postDelayed(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    try {
                        ALog.i("发送版本号查询命令 (0xE0)");
                        session.queryVersion();
                    } catch (Exception e) {
                        ALog.e("发送版本号查询命令异常", e);
                    }
                }, 300);
            }

            // 注意：查询结果会通过观察者自动更新UI，无需等待
            ALog.i("缺失信息查询命令已发送，结果将通过观察者自动更新UI");

        } catch (Exception e) {
            ALog.e("查询缺失设备信息异常", e);
        }
    }

    /**
     * 获取设备列表并校准设备名称
     * 通过deviceSn匹配设备，如果名称不一致则覆盖本地缓存
     */
    private void fetchAndCalibrateDeviceName() {
        if (uiHandler == null) {
            return;
        }

        // 延迟500ms执行，避免影响之前的初始化流程
        uiHandler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            try {
                // 检查本地设备信息
                if (deviceInfo == null || StrUtils.isEmpty(deviceInfo.getDeviceSn())) {
                    ALog.w("设备信息为空，无法获取设备信息");
                    return;
                }

                ALog.i("开始获取设备列表并校准设备名称: deviceSn={}", deviceInfo.getDeviceSn());

                // 调用接口获取设备列表
                DeviceHttp deviceHttp = new DeviceHttp();
                deviceHttp.getDeviceList(new OnXyTListener<DeviceHttp.DevicePageResponse>(DeviceHttp.DevicePageResponse.class) {
                    @Override
                    protected void onSuccess(DeviceHttp.DevicePageResponse data) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // 检查返回的设备列表是否有效
                        if (data == null || data.getRecords() == null || data.getRecords().isEmpty()) {
                            ALog.w("获取设备列表失败，返回数据为空");
                            return;
                        }

                        ALog.i("获取设备列表成功，共 {} 台设备", data.getRecords().size());

                        // 匹配deviceSn，查找对应的设备记录
                        DeviceHttp.RecordDevice matchedDevice = null;
                        if (deviceInfo != null && StrUtils.isNotEmpty(deviceInfo.getDeviceSn())) {
                            // The first record with an equal serial wins. Later duplicates are not
                            // looked at.
                            for (DeviceHttp.RecordDevice recordDevice : data.getRecords()) {
                                if (recordDevice != null && StrUtils.equals(recordDevice.getDeviceSn(), deviceInfo.getDeviceSn())) {
                                    matchedDevice = recordDevice;
                                    break;
                                }
                            }
                        }

                        // 如果找到匹配的设备，校准设备名称
                        if (matchedDevice != null) {
                            ALog.i("找到匹配的设备: name={}, deviceSn={}", matchedDevice.getName(), matchedDevice.getDeviceSn());
                            calibrateDeviceName(matchedDevice);
                        } else {
                            ALog.w("未在设备列表中找到匹配的设备: deviceSn={}", deviceInfo != null ? deviceInfo.getDeviceSn() : "null");
                        }
                    }

                    @Override
                    protected void onError(String msg, Exception e) {
                        ALog.e("获取设备列表失败: error={}", msg, e);
                    }
                });

            } catch (Exception e) {
                ALog.e("获取设备列表并校准设备名称异常", e);
            }
        }, 500);
    }

    /**
     * 校准设备名称
     * 比较服务器返回的设备名称和本地缓存的设备名称，如果不一致则覆盖本地缓存
     *
     * @param matchedDevice 服务器返回的匹配设备记录
     */
    private void calibrateDeviceName(DeviceHttp.RecordDevice matchedDevice) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        try {
            if (matchedDevice == null || StrUtils.isEmpty(matchedDevice.getName())) {
                ALog.w("服务器返回的设备名称为空，无法校准");
                return;
            }

            if (deviceInfo == null) {
                ALog.w("本地设备信息为空，无法校准");
                return;
            }

            if (deviceInfoRepository == null) {
                ALog.w("deviceInfoRepository 为空，无法校准");
                return;
            }

            String serverName = matchedDevice.getName();
            String localName = deviceInfo.getName();

            // 比较名称是否一致
            if (StrUtils.equals(serverName, localName)) {
                ALog.i("设备名称一致，无需校准: name={}", serverName);
                return;
            }

            ALog.i("设备名称不一致，开始校准: 本地={}, 服务器={}", localName, serverName);

            // 更新本地设备信息对象的名称
            deviceInfo.setName(serverName);
            String deviceSn = deviceInfo.getDeviceSn();

            // 更新数据库中的设备名称
            final String finalDeviceSn = deviceSn;
            final String finalServerName = serverName;
            deviceInfoRepository.update(deviceInfo, count -> {
                if (count > 0) {
                    ALog.i("设备名称校准成功: 已更新 {} 条记录，新名称={}", count, finalServerName);

                    // 通知设备名称已更新
                    runOnUiThread(() -> {
                        if (!isFinishing() && !isDestroyed() && StrUtils.isNotEmpty(finalDeviceSn)) {
                            NativePageBridge.emitDeviceRenamed(finalDeviceSn, finalServerName);
                        }
                    });
                } else {
                    ALog.w("设备名称校准失败: 更新记录数为 0");
                }
            });

        } catch (Exception e) {
            ALog.e("校准设备名称异常", e);
        }
    }
}
