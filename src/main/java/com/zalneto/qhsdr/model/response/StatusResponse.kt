package com.zalneto.qhsdr.model.response

/**
 * Every field defaults to 0, so an unfilled instance reads as idle, disconnected, privacy off and
 * unlocked.
 */
data class StatusResponse(

    var state: Int = 0,//上传状态(0 空闲 1:录制未暂停 2:录制暂停 3:播放未暂停 4:播放暂停 5:卡满 6:文件传输未暂停 7:文件传输暂停 8:卡丢失)
    var udisk: Int = 0,//u盘状态(0未连接 1已连接 2受限 3拓展盘正在读取文件 4拓展盘无读取文件)
    var privacy: Int = 0,//隐私(0 关 1开)
    var keyState: Int = 0,//自定义按键状态(0:关闭 1:录制未暂停 2:录制暂停)
    var micMode: Int = 0,//推送mic 模式(0 mic模式 1 mic+direct)，-1为阻止推送
    var usbmsCtl: Int = 0//usbms 控制状态(1:锁定 0:解锁)

)
