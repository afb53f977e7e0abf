/*
 * Connection states of a device, each paired with an integer code.
 */
package com.qihoo.smartvox.device

/**
 * 设备连接状态
 */
enum class DeviceConnectionState(val value: Int) {

    DISCONNECTED(0),        // 未连接
    CONNECTING(1),          // 连接中
    CONNECTED(2),           // 已连接
    READY(3),               // 连接可用，可以收发消息
    ERROR(-1),              // 连接错误
    ;

    companion object {
        /**
         * Codes matching no entry, such as 7, yield ERROR.
         */
        fun fromValue(v: Int) = entries.firstOrNull { it.value == v } ?: ERROR
    }

}
