/*
 * Keeps one static event subscription on a Bluetooth recorder session, mirrors the device's
 * recording state into Ble3Info, and turns button tag reports into tag lists stored on task
 * records. startListening sends bind and Wi-Fi-off commands, seeds the stored record from
 * lastRecordState, then registers one callback with DeviceBindManager that hands each event to
 * logDeviceEvent. logDeviceEvent branches on the event subtype. Most branches only log, but
 * record-state events update Ble3Info and notify the single registered listener, and a disconnect
 * clears the session fields. A button tag with a positive value is appended to the JSON tag list
 * of the task record that matches the current file name and device serial. State shared between
 * calls lives in the static isListening flag, the static listener and Ble3Info's static fields.
 */
package com.fenrivia.chinawisdom.ble3;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.StrUtils;
import com.qihoo.smartvox.device.DeviceBindManager;
import com.fenrivia.chinawisdom.core.cache.VoiceRecordCache;
import com.fenrivia.chinawisdom.core.http.cache.UserCache;
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;
import com.zalneto.qhsdr.airecorderk.sdk.RecordInfo;
import com.zalneto.qhsdr.airecorderk.sdk.RecordState;
import com.zalneto.qhsdr.airecorderk.service.device.DeviceEvent;
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * 蓝牙消息管理器
 * 用于监听设备事件并统一管理设备相关信息
 */
public class BleMsgManager {

    /**
     * Set to true just before registering with DeviceBindManager, and cleared by stopListening or
     * when registration throws. It stops a second callback from being registered. The record
     * seeding in startListening runs before this flag is checked, so repeated calls still refresh
     * the stored record.
     */
    private static boolean isListening = false;

    /**
     * 录音状态变化监听器接口
     */
    public interface OnRecordStateChangeListener {
        /**
         * Carries no data and fires after updateRecordStateFromInfo for NotifyRecordState, a
         * successful RecordStateSnapshot or a successful RecordControlResult. It fires even when
         * the info was incomplete and nothing was stored.
         */
        void onRecordStateChanged();
    }

    // 录音状态变化监听器
    private static OnRecordStateChangeListener recordStateChangeListener = null;

    /**
     * 启动监听设备事件
     *
     * @param deviceSession 设备会话
     */
    public static void startListening(DeviceSession deviceSession) {
        // 绑定指令，关闭WiFi指令
        if (deviceSession != null) {
            // Both commands are sent on every call, even when already listening, because the
            // isListening check comes later. They share one try, so if bindDevice throws,
            // setWifiEnabled is skipped.
            try {
                deviceSession.bindDevice(true);
                deviceSession.setWifiEnabled(false);
            } catch (Exception e) {
                ALog.e("BleMsgManager: 发送绑定指令或关闭WiFi指令失败", e);
            }
        } else {
            // A null session returns before anything else, so the stored record in Ble3Info is
            // left as it was.
            ALog.e("BleMsgManager: deviceSession为空，无法开始监听");
            return;
        }

        // 获取上一次的录音状态并初始化录音信息
        RecordInfo lastRecordState = null;
        // If the read throws, lastRecordState stays null, and the code below falls through to
        // clearing the stored record.
        try {
            lastRecordState = deviceSession.lastRecordState();
        } catch (Exception e) {
            ALog.e("BleMsgManager: 获取上一次录音状态失败", e);
        }

        // This block only logs the previous state. Whether to seed the record is decided again in
        // the next condition.
        if (lastRecordState != null && lastRecordState.getState() != null) {
            try {
                String lastRecordStateJson = new Gson().toJson(lastRecordState.getState());
                ALog.e("上一次的录音状态:{}", lastRecordStateJson);
            } catch (Exception e) {
                ALog.e("BleMsgManager: 序列化录音状态失败", e);
            }
        } else {
            ALog.w("BleMsgManager: 上一次的录音状态为空");
        }

        // 只有在录音状态不为NULL且不为IDLE时才初始化
        if (lastRecordState != null && lastRecordState.getState() != null 
                && lastRecordState.getState() != com.zalneto.qhsdr.airecorderk.sdk.RecordState.IDLE) {
            // Seeds the record only for a non-idle previous state. For example, a paused or
            // running recording with fileName set and duration 95 is stored with duration 95000
            // and the current time from DateUtil.getTimeForLong.
            try {
                String fileName = lastRecordState.getFileName();
                com.zalneto.qhsdr.airecorderk.sdk.RecordState state = lastRecordState.getState();
                Integer duration = lastRecordState.getDuration();
                
                // If any of the three fields is missing, the record is cleared rather than storing
                // partial information.
                if (fileName != null && state != null && duration != null) {
                    Ble3Info.setRecord(fileName, state, duration * 1000, DateUtil.getTimeForLong());
                } else {
                    ALog.w("BleMsgManager: 录音状态信息不完整 - fileName={}, state={}, duration={}", fileName, state, duration);
                    Ble3Info.setRecord(null);
                }
            } catch (Exception e) {
                ALog.e("BleMsgManager: 设置录音状态失败", e);
                Ble3Info.setRecord(null);
            }
        } else {
            // A failed read, a null state or IDLE all leave no current record, so
            // saveTagToTaskRecord drops tags until a record-state event stores one.
            Ble3Info.setRecord(null);
        }

        // Checked after seeding, so calling startListening again refreshes the record and resends
        // the commands without adding a second event callback.
        if (isListening) {
            ALog.w("BleMsgManager: 已经在监听中，跳过");
            return;
        }

        String deviceSn = null;
        try {
            // The serial number read here is used only for the empty check and the log line. It is
            // not written to Ble3Info.deviceSn.
            deviceSn = deviceSession.getSerialNumber();
        } catch (Exception e) {
            ALog.e("BleMsgManager: 获取设备序列号失败", e);
        }

        // With an empty serial, the method returns without setting isListening, so a later call
        // can try again.
        if (StrUtils.isEmpty(deviceSn)) {
            ALog.e("BleMsgManager: 设备序列号为空，无法开始监听");
            return;
        }

        ALog.i("BleMsgManager: 开始监听设备事件, deviceSn={}", deviceSn);
        // Set before the registration call so that the catch below can roll it back if
        // startListeningToEvents throws.
        isListening = true;

        try {
            // The callback is a Kotlin function type, so it must return Unit.INSTANCE. Each event
            // is handled inside its own try, so an exception from a branch or from the
            // record-state listener is logged here and does not reach DeviceBindManager.
            DeviceBindManager.INSTANCE.startListeningToEvents(deviceSession, deviceEvent -> {
                if (deviceEvent != null) {
                    try {
                        // 根据事件类型处理相应逻辑
                        logDeviceEvent(deviceEvent);
                    } catch (Exception e) {
                        ALog.e("BleMsgManager: 处理设备事件失败", e);
                    }
                } else {
                    ALog.w("BleMsgManager: 接收到空的设备事件");
                }
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            ALog.e("BleMsgManager: 启动设备事件监听失败", e);
            isListening = false;
        }
    }

    /**
     * Does nothing unless listening. Otherwise it unregisters and clears the flag, which lets the
     * next startListening register again. The listener and Ble3Info are left untouched.
     */
    public static void stopListening() {
        if (!isListening) {
            return;
        }
        ALog.i("BleMsgManager: 停止监听设备事件");
        DeviceBindManager.INSTANCE.stopListeningToEvents();
        isListening = false;
    }

    /**
     * 设置录音状态变化监听器
     */
    public static void setRecordStateChangeListener(OnRecordStateChangeListener listener) {
        // There is a single slot, so a new listener replaces any previous one rather than being
        // added beside it.
        recordStateChangeListener = listener;
        ALog.i("BleMsgManager: 设置录音状态变化监听器");
    }

    /**
     * 移除录音状态变化监听器
     */
    public static void removeRecordStateChangeListener() {
        recordStateChangeListener = null;
        ALog.i("BleMsgManager: 移除录音状态变化监听器");
    }

    /**
     * 通知录音状态变化
     */
    private static void notifyRecordStateChanged() {
        // Exceptions thrown by the listener are not caught here. They propagate to the per-event
        // catch in the callback registered by startListening.
        if (recordStateChangeListener != null) {
            recordStateChangeListener.onRecordStateChanged();
            ALog.d("BleMsgManager: 已通知录音状态变化");
        }
    }

    /**
     * 处理设备断开连接
     */
    private static void handleDeviceDisconnected() {
        // Clears the record, the connected flag, the session and the serial. isListening is not
        // changed, so a later startListening skips registration until stopListening has run. Tags
        // arriving after this are dropped because the record and the serial are both gone.
        Ble3Info.setRecord(null);
        Ble3Info.setDeviceConnected(false);
        Ble3Info.deviceSession = null;
        Ble3Info.deviceSn = null;
        ALog.i("BleMsgManager: 设备断开连接，状态已重置");
    }

    /**
     * 更新设备信息（目前仅记录日志）
     */
    private static void updateDeviceInfo(String version, Integer battery, Long diskUsed, Long diskTotal, Boolean udiskOn) {
        // Only logs. Callers pass null for every field their event did not carry. For example, a
        // battery event passes only the percent.
        ALog.i("BleMsgManager: 设备信息更新 - version={}, battery={}, diskUsed={}, diskTotal={}, usb={}", 
                version, battery, diskUsed, diskTotal, udiskOn);
    }

    /**
     * 记录设备事件日志
     */
    private static void logDeviceEvent(DeviceEvent deviceEvent) {
        // Branches are tested in order, and the first instanceof match handles the event. Only
        // Disconnected, NotifyRecordState, RecordStateSnapshot, RecordControlResult and
        // ButtonTagReport change state. The others log, and some also call updateDeviceInfo, which
        // itself only logs.
        if (deviceEvent instanceof DeviceEvent.Connected) {
            ALog.i("BleMsgManager: [设备事件] Connected - 设备已连接");

        } else if (deviceEvent instanceof DeviceEvent.Disconnected) {
            DeviceEvent.Disconnected event = (DeviceEvent.Disconnected) deviceEvent;
            ALog.e("BleMsgManager: [设备事件] Disconnected - 设备断开连接, status={}, fromUser={}",
                    event.getStatus(), event.getFromUser());
            // 处理设备断开连接
            handleDeviceDisconnected();

        } else if (deviceEvent instanceof DeviceEvent.ServicesReady) {
            DeviceEvent.ServicesReady event = (DeviceEvent.ServicesReady) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] ServicesReady - 服务就绪, success={}", event.getSuccess());

        } else if (deviceEvent instanceof DeviceEvent.Version) {
            DeviceEvent.Version event = (DeviceEvent.Version) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] Version - 版本信息, version={}", event.getVersion());
            // 更新设备版本信息
            updateDeviceInfo(event.getVersion(), null, null, null, null);

        } else if (deviceEvent instanceof DeviceEvent.RawNotification) {
            DeviceEvent.RawNotification event = (DeviceEvent.RawNotification) deviceEvent;
            // Payload lengths are logged as 0 when the array is null, so a null payload never
            // throws here.
            ALog.i("BleMsgManager: [设备事件] RawNotification - 原始通知, op={}, payloadLength={}",
                    event.getOp(), event.getPayload() != null ? event.getPayload().length : 0);

        } else if (deviceEvent instanceof DeviceEvent.Error) {
            DeviceEvent.Error event = (DeviceEvent.Error) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] Error - 错误, message={}, dataLength={}",
                    event.getMessage(), event.getData() != null ? event.getData().length : 0);

        } else if (deviceEvent instanceof DeviceEvent.CommandWrite) {
            DeviceEvent.CommandWrite event = (DeviceEvent.CommandWrite) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] CommandWrite - 命令写入, success={}, dataLength={}",
                    event.getSuccess(), event.getData() != null ? event.getData().length : 0);

        } else if (deviceEvent instanceof DeviceEvent.RecordingStream) {
            DeviceEvent.RecordingStream event = (DeviceEvent.RecordingStream) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] RecordingStream - 录音流, chunkLength={}",
                    event.getChunk() != null ? event.getChunk().length : 0);

        } else if (deviceEvent instanceof DeviceEvent.AudioUploadChunk) {
            DeviceEvent.AudioUploadChunk event = (DeviceEvent.AudioUploadChunk) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] AudioUploadChunk - 音频上传块, chunkLength={}",
                    event.getChunk() != null ? event.getChunk().length : 0);

        } else if (deviceEvent instanceof DeviceEvent.LogUploadChunk) {
            DeviceEvent.LogUploadChunk event = (DeviceEvent.LogUploadChunk) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] LogUploadChunk - 日志上传块, chunkLength={}",
                    event.getChunk() != null ? event.getChunk().length : 0);

        } else if (deviceEvent instanceof DeviceEvent.NotifyRecordState) {
            DeviceEvent.NotifyRecordState event = (DeviceEvent.NotifyRecordState) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] NotifyRecordState - 录音状态通知, info={}", event.getInfo());
            // 设备主动上传的录音状态推送，统一通过 RecordInfo 对象处理
            updateRecordStateFromInfo(event.getInfo());
            // The listener is notified even when updateRecordStateFromInfo stored nothing because
            // the file name or state was null.
            notifyRecordStateChanged();

        } else if (deviceEvent instanceof DeviceEvent.RecordStateSnapshot) {
            DeviceEvent.RecordStateSnapshot event = (DeviceEvent.RecordStateSnapshot) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] RecordStateSnapshot - 录音状态快照, success={}, info={}",
                    event.getSuccess(), event.getInfo());
            // A failed snapshot is logged, but the stored record stays as it was and the listener
            // is not notified.
            if (event.getSuccess()) {
                updateRecordStateFromInfo(event.getInfo());
                notifyRecordStateChanged();
            }

        } else if (deviceEvent instanceof DeviceEvent.StartRecordResult) {
            DeviceEvent.StartRecordResult event = (DeviceEvent.StartRecordResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] StartRecordResult - 开始录音结果, success={}, info={}",
                    event.getSuccess(), event.getInfo());

        } else if (deviceEvent instanceof DeviceEvent.RecordControlResult) {
            DeviceEvent.RecordControlResult event = (DeviceEvent.RecordControlResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] RecordControlResult - 录音控制结果, success={}, info={}",
                    event.getSuccess(), event.getInfo());
            // 录音控制结果包含录音状态信息，需要更新
            if (event.getSuccess()) {
                updateRecordStateFromInfo(event.getInfo());
                notifyRecordStateChanged();
            }

        } else if (deviceEvent instanceof DeviceEvent.FileListPage) {
            DeviceEvent.FileListPage event = (DeviceEvent.FileListPage) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] FileListPage - 文件列表页, pageSize={}",
                    event.getPage() != null ? event.getPage().size() : 0);

        } else if (deviceEvent instanceof DeviceEvent.FileTransferProgress) {
            DeviceEvent.FileTransferProgress event = (DeviceEvent.FileTransferProgress) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] FileTransferProgress - 文件传输进度, fileName={}, bytes={}, total={}",
                    event.getFileName(), event.getBytes(), event.getTotal());

        } else if (deviceEvent instanceof DeviceEvent.FileTransferDone) {
            DeviceEvent.FileTransferDone event = (DeviceEvent.FileTransferDone) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] FileTransferDone - 文件传输完成, fileName={}, success={}",
                    event.getFileName(), event.getSuccess());

        } else if (deviceEvent instanceof DeviceEvent.FileDeleteResult) {
            DeviceEvent.FileDeleteResult event = (DeviceEvent.FileDeleteResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] FileDeleteResult - 文件删除结果, fileName={}, success={}",
                    event.getFileName(), event.getSuccess());

        } else if (deviceEvent instanceof DeviceEvent.FileRenameResult) {
            DeviceEvent.FileRenameResult event = (DeviceEvent.FileRenameResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] FileRenameResult - 文件重命名结果, index={}, newName={}, success={}",
                    event.getIndex(), event.getNewName(), event.getSuccess());

        } else if (deviceEvent instanceof DeviceEvent.SoftRebootAck) {
            ALog.i("BleMsgManager: [设备事件] SoftRebootAck - 软重启确认");

        } else if (deviceEvent instanceof DeviceEvent.UploadChannelResult) {
            DeviceEvent.UploadChannelResult event = (DeviceEvent.UploadChannelResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] UploadChannelResult - 上传通道结果, channel={}, success={}",
                    event.getChannel(), event.getSuccess());

        } else if (deviceEvent instanceof DeviceEvent.RecordModeSwitchResult) {
            DeviceEvent.RecordModeSwitchResult event = (DeviceEvent.RecordModeSwitchResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] RecordModeSwitchResult - 录音模式切换结果, mode={}, success={}",
                    event.getMode(), event.getSuccess());

        } else if (deviceEvent instanceof DeviceEvent.RecordModeQueryResult) {
            DeviceEvent.RecordModeQueryResult event = (DeviceEvent.RecordModeQueryResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] RecordModeQueryResult - 录音模式查询结果, success={}, mode={}",
                    event.getSuccess(), event.getMode());

        } else if (deviceEvent instanceof DeviceEvent.GainSetResult) {
            DeviceEvent.GainSetResult event = (DeviceEvent.GainSetResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] GainSetResult - 增益设置结果, success={}", event.getSuccess());

        } else if (deviceEvent instanceof DeviceEvent.GainQueryResult) {
            DeviceEvent.GainQueryResult event = (DeviceEvent.GainQueryResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] GainQueryResult - 增益查询结果, mainGain={}, mcuGain={}",
                    event.getMainGain(), event.getMcuGain());

        } else if (deviceEvent instanceof DeviceEvent.BatteryPercent) {
            DeviceEvent.BatteryPercent event = (DeviceEvent.BatteryPercent) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] BatteryPercent - 电池电量, percent={}%", event.getPercent());
            // 更新设备电量
            updateDeviceInfo(null, event.getPercent(), null, null, null);

        } else if (deviceEvent instanceof DeviceEvent.UdiskResult) {
            DeviceEvent.UdiskResult event = (DeviceEvent.UdiskResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] UdiskResult - U盘结果, success={}, on={}",
                    event.getSuccess(), event.getOn());
            // 更新USB状态
            if (event.getSuccess()) {
                updateDeviceInfo(null, null, null, null, event.getOn());
            }

        } else if (deviceEvent instanceof DeviceEvent.RtcSynced) {
            ALog.i("BleMsgManager: [设备事件] RtcSynced - RTC已同步");

        } else if (deviceEvent instanceof DeviceEvent.TriggerOtaAck) {
            DeviceEvent.TriggerOtaAck event = (DeviceEvent.TriggerOtaAck) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] TriggerOtaAck - OTA触发确认, target={}, successOrNull={}",
                    event.getTarget(), event.getSuccessOrNull());

        } else if (deviceEvent instanceof DeviceEvent.DiskUsage) {
            DeviceEvent.DiskUsage event = (DeviceEvent.DiskUsage) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] DiskUsage - 磁盘使用情况, fileCount={}, diskUsedKB={}, diskTotalKB={}",
                    event.getFileCount(), event.getDiskUsedKB(), event.getDiskTotalKB());
            // 更新磁盘使用情况
            updateDeviceInfo(null, null, event.getDiskUsedKB(), event.getDiskTotalKB(), null);

        } else if (deviceEvent instanceof DeviceEvent.FactoryResetAck) {
            ALog.i("BleMsgManager: [设备事件] FactoryResetAck - 恢复出厂设置确认");

        } else if (deviceEvent instanceof DeviceEvent.WifiSwitchResult) {
            DeviceEvent.WifiSwitchResult event = (DeviceEvent.WifiSwitchResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] WifiSwitchResult - WiFi开关结果, onOffOrNull={}, successOrNull={}",
                    event.getOnOffOrNull(), event.getSuccessOrNull());

        } else if (deviceEvent instanceof DeviceEvent.WifiInfo) {
            DeviceEvent.WifiInfo event = (DeviceEvent.WifiInfo) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] WifiInfo - WiFi信息, info={}", event.getInfo());

        } else if (deviceEvent instanceof DeviceEvent.WorkModeResult) {
            DeviceEvent.WorkModeResult event = (DeviceEvent.WorkModeResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] WorkModeResult - 工作模式结果, mode={}, success={}",
                    event.getMode(), event.getSuccess());

        } else if (deviceEvent instanceof DeviceEvent.OtaPrepareResult) {
            DeviceEvent.OtaPrepareResult event = (DeviceEvent.OtaPrepareResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] OtaPrepareResult - OTA准备结果, ready={}", event.getReady());

        } else if (deviceEvent instanceof DeviceEvent.OtaFileCheckResult) {
            DeviceEvent.OtaFileCheckResult event = (DeviceEvent.OtaFileCheckResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] OtaFileCheckResult - OTA文件检查结果, ok={}", event.getOk());

        } else if (deviceEvent instanceof DeviceEvent.ChannelSwitchResult) {
            DeviceEvent.ChannelSwitchResult event = (DeviceEvent.ChannelSwitchResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] ChannelSwitchResult - 通道切换结果, success={}, channel={}",
                    event.getSuccess(), event.getChannel());

        } else if (deviceEvent instanceof DeviceEvent.LogControlResult) {
            DeviceEvent.LogControlResult event = (DeviceEvent.LogControlResult) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] LogControlResult - 日志控制结果, phase={}, success={}",
                    event.getPhase(), event.getSuccess());

        } else if (deviceEvent instanceof DeviceEvent.FactoryData) {
            DeviceEvent.FactoryData event = (DeviceEvent.FactoryData) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] FactoryData - 工厂数据, typeName={}, reserved50BytesLength={}",
                    event.getTypeName(), event.getReserved50Bytes() != null ? event.getReserved50Bytes().length : 0);

        } else if (deviceEvent instanceof DeviceEvent.AiKeyEvent) {
            DeviceEvent.AiKeyEvent event = (DeviceEvent.AiKeyEvent) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] AiKeyEvent - AI按键事件, pressed={}", event.getPressed());

        } else if (deviceEvent instanceof DeviceEvent.ButtonTagReport) {
            DeviceEvent.ButtonTagReport event = (DeviceEvent.ButtonTagReport) deviceEvent;
            // This branch writes no log line of its own. handleButtonTagReport builds and emits
            // the combined one.
            handleButtonTagReport(event);

        } else if (deviceEvent instanceof DeviceEvent.DeviceInfo) {
            DeviceEvent.DeviceInfo event = (DeviceEvent.DeviceInfo) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] DeviceInfo - 设备信息, info={}", event.getInfo());
            // 更新设备信息（版本、电量、磁盘、USB等）
            if (event.getInfo() != null) {
                // When the info has no storage block, both disk values are passed as null instead
                // of failing.
                updateDeviceInfo(
                        event.getInfo().getRomVersion(),
                        event.getInfo().getBatteryPercent(),
                        event.getInfo().getStorage() != null ? event.getInfo().getStorage().getUsedKb() : null,
                        event.getInfo().getStorage() != null ? event.getInfo().getStorage().getTotalKb() : null,
                        event.getInfo().getUsbEnabled()
                );
            }

        } else if (deviceEvent instanceof DeviceEvent.CommandTimeout) {
            DeviceEvent.CommandTimeout event = (DeviceEvent.CommandTimeout) deviceEvent;
            ALog.i("BleMsgManager: [设备事件] CommandTimeout - 命令超时, command={}", event.getCommand());

        } else {
            // 未知事件类型
            ALog.i("BleMsgManager: [设备事件] Unknown - 未知事件类型, event={}",
                    deviceEvent.getClass().getSimpleName());
        }
    }

    /**
     * 使用单个RecordInfo对象更新录音状态
     *
     * @param recordInfo 录音信息对象，包含文件名、状态、时长等字段
     */
    private static void updateRecordStateFromInfo(RecordInfo recordInfo) {
        // A null info, a null file name or a null state leaves the stored record unchanged. This
        // differs from startListening, which clears the record in those cases.
        if (recordInfo != null) {
            String fileName = recordInfo.getFileName();
            RecordState state = recordInfo.getState();
            Integer duration = recordInfo.getDuration();
            
            if (fileName != null && state != null) {
                // A missing duration is stored as 0, and any other value is scaled by 1000. For
                // example, 12 becomes 12000, stamped with the current time.
                Ble3Info.setRecord(fileName, state, duration != null ? duration * 1000 : 0, DateUtil.getTimeForLong());
            }
        }
    }

    /**
     * 处理按钮标签上报事件
     * <p>
     * 标签格式：序号,类型,时间戳,附加数据，附加数据大于0时为有效标签
     * 有效标签会被保存到数据库
     * <p>
     * 处理流程：
     * 1. 解析标签内容以逗号分隔的4个字段：序号、类型、时间戳、附加数据
     * 2. 按照指定格式打印标签内容
     * 3. 将有效标签保存到数据库中（当前录音文件的TaskRecordEntity的tagInfo字段）
     * <p>
     * 标签内容格式：{序号},{类型},{时间戳},{附加数据}
     * 标签内容示例：150,BUTTON,1760753150,149
     *
     * @param event 按钮标签上报事件对象（包含原始字节数据和标签内容）
     */
    private static void handleButtonTagReport(DeviceEvent.ButtonTagReport event) {
        // Splitting "150,BUTTON,1760753150,149" gives four parts, and 149 is then parsed and
        // saved. Fields after the fourth are ignored.
        String tagContent = event.getContent();
        String[] parts = tagContent.split(",");

        // 构建打印信息
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("BleMsgManager: [设备事件] ButtonTagReport - 按钮标签报告\n");
        logMessage.append("  原始数据长度: ").append(event.getRaw() != null ? event.getRaw().length : 0).append(" 字节\n");
        logMessage.append("  标签内容: ").append(tagContent).append("\n");

        // With fewer than four parts, only the raw length and the content are logged, and nothing
        // is saved.
        if (parts.length >= 4) {
            // 解析 标签内容
            String sequence = parts[0];      // 序号
            String type = parts[1];           // 类型
            String timestamp = parts[2];      // 时间戳
            String additionalData = parts[3]; // 附加数据（必须大于0才有效）

            logMessage.append("  解析结果:\n");
            logMessage.append("    序号: ").append(sequence).append("\n");
            logMessage.append("    类型: ").append(type).append("\n");
            logMessage.append("    时间戳: ").append(timestamp).append("\n");
            logMessage.append("    附加数据: ").append(additionalData);

            // 验证附加数据是否大于0
            try {
                // trim strips surrounding whitespace and control characters, such as a trailing CR
                // or LF, before parsing. Non-numeric text goes to the catch below and nothing is
                // saved.
                int additionalDataValue = Integer.parseInt(additionalData.trim());
                
                // Zero and negative values are logged as invalid and never reach the database.
                if (additionalDataValue > 0) {
                    logMessage.append(" (有效标签值)");
                    // 包含有效标签值的数据保存到数据库
                    saveTagToTaskRecord(additionalDataValue);
                } else {
                    logMessage.append(" (无效：必须大于0)");
                    ALog.w("BleMsgManager: 标签值无效，必须大于0: {}", additionalDataValue);
                }
            } catch (NumberFormatException e) {
                logMessage.append(" (解析失败)");
                ALog.e("BleMsgManager: 无法解析附加数据为整数: {}", additionalData, e);
            }
        }

        // The combined log line is written after the save has been requested, so it does not wait
        // for the repository callbacks.
        ALog.i(logMessage.toString());
    }

    /**
     * 检查是否正在监听
     */
    public static boolean isListening() {
        return isListening;
    }

    /**
     * 保存标签到任务记录
     * 将标签保存到当前录音文件对应的TaskRecordEntity的tagInfo字段中
     *
     * @param additionalData 附加数据（有效标签值，必须大于0）
     */
    private static void saveTagToTaskRecord(int additionalData) {
        // 获取当前录音文件名和设备SN
        VoiceRecordCache.VoiceRecordEntity currentRecord = Ble3Info.getRecord();

        // With no current record or an empty file name, there is nothing to attach the tag to, so
        // it is dropped with a warning.
        if (currentRecord == null || StrUtils.isEmpty(currentRecord.fileName)) {
            ALog.w("BleMsgManager: 无法保存标签，当前没有录音信息");
            return;
        }

        String fileName = currentRecord.fileName;
        // The serial comes from Ble3Info, not from the session used in startListening. The
        // disconnect handler clears it, which drops tags from that point on.
        String deviceSn = Ble3Info.deviceSn;

        if (StrUtils.isEmpty(deviceSn)) {
            ALog.w("BleMsgManager: 无法保存标签，设备SN为空");
            return;
        }

        ALog.i("BleMsgManager: 开始保存标签 - fileName={}, deviceSn={}, tagValue={}", 
                fileName, deviceSn, additionalData);

        // 根据文件名和设备SN查找对应的TaskRecordEntity
        if (Ble3Info.activity == null) {
            // The repository is built from Ble3Info.activity, so a null activity drops the tag
            // without any log line.
            return;
        }
        // A new repository is created for each tag. Lookup and write happen through its callbacks,
        // not in this method.
        final TaskRecordRepository taskRecordRepository = new TaskRecordRepository(Ble3Info.activity);

        // Records are matched on the pair of file name and device serial. With no match a new
        // record is created; with a match the tag is appended to its list.
        taskRecordRepository.getByFileNameAndDeviceSn(fileName, deviceSn, taskRecord -> {
            if (taskRecord == null) {
                ALog.i("BleMsgManager: 未找到对应的任务记录，创建新记录 - fileName={}, deviceSn={}", 
                        fileName, deviceSn);
                // 这里创建一个新的任务记录
                TaskRecordEntity newTaskRecord = new TaskRecordEntity();
                // getCurrentUserId returns an empty string when no user is cached. The step,
                // status and length fields start at 0, 1 and 0.
                newTaskRecord.setUserStaff(getCurrentUserId());
                newTaskRecord.setDeviceSn(deviceSn);
                newTaskRecord.setFileName(fileName);
                newTaskRecord.setCurrentStep(0);
                newTaskRecord.setStepStatus(1);
                newTaskRecord.setCreateTime(System.currentTimeMillis());
                newTaskRecord.setCurrentLen(0);
                newTaskRecord.setTotalLen(0);
                
                // 初始化标签列表
                List<Integer> tagList = new ArrayList<>();
                // A first tag of 149 is stored as the JSON text [149].
                tagList.add(additionalData);
                newTaskRecord.setTagInfo(new Gson().toJson(tagList));
                
                taskRecordRepository.insert(newTaskRecord, id -> {
                    // Only an id greater than zero is logged as success. No retry follows a failed
                    // insert.
                    if (id > 0) {
                        ALog.i("BleMsgManager: 创建任务记录并保存标签成功 - id={}, fileName={}, tagValue={}", 
                                id, fileName, additionalData);
                    } else {
                        ALog.e("BleMsgManager: 创建任务记录失败 - fileName={}, tagValue={}", 
                                fileName, additionalData);
                    }
                });
            } else {
                // 找到已有的任务记录，保存标签信息
                try {
                    // 获取现有标签列表
                    String existingTagInfo = taskRecord.getTagInfo();
                    List<Integer> tagList;
                    
                    // Existing text such as [149] is parsed into a list, and adding 150 writes
                    // back [149,150]. Duplicates are not filtered, so the same value reported
                    // twice is stored twice. An empty field, or JSON that parses to null, starts a
                    // new list.
                    if (!StrUtils.isEmpty(existingTagInfo)) {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Integer>>() {}.getType();
                        tagList = gson.fromJson(existingTagInfo, listType);
                        if (tagList == null) {
                            tagList = new ArrayList<>();
                        }
                    } else {
                        tagList = new ArrayList<>();
                    }
                    
                    // 添加新标签
                    tagList.add(additionalData);
                    
                    // 更新tagInfo字段
                    taskRecord.setTagInfo(new Gson().toJson(tagList));
                    
                    // 保存到数据库
                    taskRecordRepository.update(taskRecord, result -> {
                        // Only a result greater than zero is logged as success. Nothing retries on
                        // failure.
                        if (result > 0) {
                            ALog.i("BleMsgManager: 标签保存成功 - fileName={}, tagValue={}", 
                                    fileName, additionalData);
                        } else {
                            ALog.e("BleMsgManager: 标签保存失败 - fileName={}, tagValue={}", 
                                    fileName, additionalData);
                        }
                    });
                } catch (Exception e) {
                    // Malformed tagInfo JSON ends here, and the tag is not saved.
                    ALog.e("BleMsgManager: 保存标签时发生异常", e);
                }
            }
        });
    }

    /**
     * 获取当前用户ID
     *
     * @return 用户ID
     */
    private static String getCurrentUserId() {
        // getUser is read twice. When no user is cached, the staff field falls back to an empty
        // string.
        if (UserCache.getUser() != null) {
            return UserCache.getUser().getStaff();
        }
        return "";
    }

    /**
     * 测试按钮标签上报（用于调试）
     * 使用默认参数调用测试方法
     */
    public static void testButtonTagReport() {
        // The defaults produce the content "150,BUTTON,1760753150,149", the same as the example in
        // the handler's documentation.
        testButtonTagReport(150, 1760753150L, 149);
    }

    /**
     * 测试按钮标签上报（用于调试）
     * 可以从外部调用此方法来测试解析逻辑
     *
     * @param sequence     序号
     * @param timestamp    时间戳
     * @param additionalData 附加数据
     */
    public static void testButtonTagReport(int sequence, long timestamp, int additionalData) {
        ALog.i("BleMsgManager: ========== 测试按钮标签上报 ==========");
        ALog.i("BleMsgManager: 模拟参数 - 序号:{}, 时间戳:{}, 附加数据:{}", sequence, timestamp, additionalData);

        try {
            // The raw bytes are the UTF-8 content followed by CR (0x0D) and LF (0x0A). For the
            // default content of 25 bytes, the raw array is 27 bytes long.
            String tagContent = String.format("%d,BUTTON,%d,%d", sequence, timestamp, additionalData);
            // 构建完整的原始数据（包括换行符）
            byte[] tagContentBytes = tagContent.getBytes(StandardCharsets.UTF_8);
            byte[] fullRaw = new byte[tagContentBytes.length + 2];
            System.arraycopy(tagContentBytes, 0, fullRaw, 0, tagContentBytes.length);
            fullRaw[tagContentBytes.length] = 0x0D;
            fullRaw[tagContentBytes.length + 1] = 0x0A;

            DeviceEvent.ButtonTagReport testEvent = new DeviceEvent.ButtonTagReport(tagContent, fullRaw);
            // The test event goes through the real dispatcher. A positive additionalData therefore
            // writes a tag to the database when a current record, a serial and an activity are
            // present.
            logDeviceEvent(testEvent);
            ALog.i("BleMsgManager: ========== 测试完成 ==========");
        } catch (Exception e) {
            ALog.e("BleMsgManager: 测试按钮标签上报时出错: {}", e.getMessage(), e);
        }
    }
}
