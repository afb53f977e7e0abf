package com.fenrivia.chinawisdom.ble3.manager;

import android.os.Handler;
import android.os.Looper;

import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.SystemUtils;
import com.qihoo.smartvox.device.DeviceBindManager;
import com.fenrivia.chinawisdom.ble3.Ble3Info;
import com.fenrivia.chinawisdom.core.room.AppDatabase;
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class DeviceConnManager {

    private static final AtomicBoolean queued = new AtomicBoolean(false);

    /**
     * Connects the stored current device (is_current_device) with its token through
     * DeviceBindManager. The outcome goes to its row's device_status (1 connecting, 2 connected,
     * 0 not connected), and a connected session to Ble3Info. A call made while the last one is
     * still queued is the same request (the device page calls twice per tap): a second scan
     * would restart the first.
     */
    public static void reconnectCurrentDevice() {
        if (!queued.compareAndSet(false, true)) {
            return;
        }
        AppDatabase db = AppDatabase.getInstance(SystemUtils.context);
        db.getQueryExecutor().execute(() -> {
            DeviceInfoEntity device = db.deviceInfoDao().getCurrentDevice();
            if (device == null) {
                queued.set(false);
                ALog.w("DeviceConnManager: 没有当前设备，无法重连");
                return;
            }
            String sn = device.getDeviceSn();
            db.deviceInfoDao().updateDeviceStatusBySn(sn, 1);
            new Handler(Looper.getMainLooper()).post(() -> {
                queued.set(false);
                DeviceBindManager.INSTANCE.connectDevice(sn, device.getToken() == null ? "" : device.getToken(), session -> {
                    Ble3Info.deviceSession = session;
                    Ble3Info.deviceSn = session.getSerialNumber();
                    Ble3Info.setDeviceConnected(true);
                    db.getQueryExecutor().execute(() -> db.deviceInfoDao().updateDeviceStatusBySn(sn, 2));
                    return Unit.INSTANCE;
                }, (code, message) -> {
                    ALog.e("DeviceConnManager: 重连失败 [{}] {}", code, message);
                    db.getQueryExecutor().execute(() -> db.deviceInfoDao().updateDeviceStatusBySn(sn, 0));
                    return Unit.INSTANCE;
                });
            });
        });
    }
}
