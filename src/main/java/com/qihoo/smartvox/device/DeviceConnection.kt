package com.qihoo.smartvox.device

/**
 * 设备连接数据
 * @property state 当前连接状态
 * @property deviceSN 当前连接的设备 sn
 */
data class DeviceConnection(val state: DeviceConnectionState, val deviceSN: String? = null)
