/*
 * Holds process-wide static state shared by the BLE recording and sync code: connection and
 * network flags, the device session and serial, the file currently being synced, the foreground
 * Activity and the current recording. The four-argument setRecord also saves the new recording
 * through VoiceRecordCache, while the one-argument setter only replaces the value held in memory.
 * getCurrentRecordDuration works out the running length from that record.
 */
package com.fenrivia.chinawisdom.ble3;

import android.app.Activity;

import com.syvivel.common.utils.DateUtil;
import com.fenrivia.chinawisdom.core.cache.VoiceRecordCache;
import com.zalneto.qhsdr.airecorderk.sdk.RecordState;
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession;

public class Ble3Info {
    // 蓝牙连接状态
    public static boolean isDeviceConnected = false;
    // 设备是否已解除绑定关系
    public static boolean isDeviceUnbound = false;
    // 存储蓝牙和我们这边服务器链接的 session 信息
    public static DeviceSession deviceSession;
    /**
     * 当前录音状态
     */
    private static VoiceRecordCache.VoiceRecordEntity record = null;
    // 网络连接状态
    public static boolean isNetworkConnected = true;
    // 设备唯一标识
    public static String deviceSn;
    // 是否正在请求同步文件
    public static volatile boolean isBleSyncing = false;
    // 当前请求传输的文件名
    public static String currentBleSyncFileName;
    // 等待同步的文件数量
    public static int waitSyncFile = 0;

    // 当前 APP 所处的 Activity
    public static Activity activity;

    public static void resetRecordState(){
        record = null;
    }

    public static void setRecord(VoiceRecordCache.VoiceRecordEntity record) {
        Ble3Info.record = record;
    }

    public static void setRecord(String fileName, RecordState recordData, long duration, long startTime) {
        // A new entity is built on every call, so references taken earlier keep their old values.
        Ble3Info.record = new VoiceRecordCache.VoiceRecordEntity();
        Ble3Info.record.fileName = fileName;
        Ble3Info.record.status = recordData;
        Ble3Info.record.duration = duration;
        Ble3Info.record.startTime = startTime;

        VoiceRecordCache.setVoiceRecord(Ble3Info.record);
    }

    /**
     * Creates an empty entity when none is held, so callers never receive null, including right
     * after resetRecordState.
     */
    public static VoiceRecordCache.VoiceRecordEntity getRecord(){
        if (record == null){
            record = new VoiceRecordCache.VoiceRecordEntity();
        }
        return record;
    }

    public static void setDeviceConnected(boolean connected) {
        isDeviceConnected = connected;
    }
/**
     * 获取当前录音的总时长
 * @return 当前录音总时长（毫秒）
 */
    public static long getCurrentRecordDuration() {
        // While recording, the result is the time since the last start plus the stored duration;
        // for example, startTime 10_000, now 13_000 and duration 5_000 give 8_000 ms. When paused,
        // only the stored duration is returned, and any other state returns 0.
        if (getRecord().status == RecordState.RECORDING){
            long endTime = DateUtil.getTimeForLong();
            return (int) (endTime - getRecord().startTime) + getRecord().duration;
        } else if (record.status == RecordState.PAUSED) {
            return getRecord().duration;
        }

        return 0;
    }

    // WiFi 信息
    public static String wifiSsid;
    public static final String WIFI_PASSWORD = "YOUR_WIFI_PASSWORD";

    // 当前文件是否使用 WiFI 传输
    public static boolean isWifiSync = false;
}
