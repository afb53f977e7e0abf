package com.zalneto.qhsdr.airecorderk.service.device

/**
 * 连接状态：
 * DISCONNECTED：未连接
 * CONNECTING：连接中
 * CONNECTED：已连接
 * READY：业务已初始化完成
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    READY,
    /**
     * Reordering these entries would change each state's ordinal value.
     */
    INITED,
}
