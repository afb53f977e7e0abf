/*
 * Sets up and tears down the device layer once per init and disconnect cycle. It holds the
 * application context and the log switch that the logging helpers read.
 */
package com.qihoo.smartvox.device

import android.content.Context
import com.qihoo.smartvox.device.util.SPUtil
import com.zalneto.logger2.LogUtils
import com.zalneto.qhsdr.airecorderk.service.record.RecorderService
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.device.DeviceSettingsManager
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.RecordManager

/**
 * 智能语点专用设备管理类
 */
object SmartVox {

    fun init(context: Context) {
        // The context is stored before the guard, so a repeated init still replaces appContext
        // while skipping the setup below.
        appContext = context.applicationContext
        if (isInit) {
            return
        }
        isInit = true
        LogUtils.init(appContext)
        SPUtil.init(context)

        val recorderService = RecorderService(appContext)

        RecorderServiceBridge.bind(recorderService)
        DeviceBindManager.init()
    }

    fun disconnect() {
        if (!isInit) {
            return
        }
        // Clearing the flag first lets a later init run the full setup again.
        isInit = false

        DeviceBindManager.release()
        DeviceSettingsManager.clear()
        RecordManager.clear()
        RecordFileManager.clear()
    }

    fun enableLog(enable: Boolean) {
        logEnable = enable
    }

    var logEnable = false
    @Volatile
    private var isInit = false
    lateinit var appContext : Context

}
