package com.zalneto.qhsdr.constant

/**
 * Each value is the wire code and must stay unique, because fromValue returns the first match in
 * declaration order.
 */
enum class CommandType(val value: Int) {
    // 系统指令
    HANDSHAKE(0x01),           // 握手
    SSN(0x02),                 // 获取签名
    STATUS(0x03),              // 获取状态
    TIME(0x04),                // 获取/设置时间
    UNBIND(0x05),              // 解除绑定
    SYSTEM_SPACE(0x06),        // 系统空间信息
    RESET_PASSWORD(0x07),      // 修改密码
    GENERAL_SETTINGS(0x08),    // 通用设置
    BATTERY(0x09),             // 电池信息
    WIFI_OPEN(0x0A),           // 开启WiFi热点
    SCENE_CHANGE_NOTICE(0x0B), // 场景切换通知/开启USB工作状态
    ENABLE_USB(0x0C),          // 启用USB功能
    READ_INFORMATION(0x0D),    // 读取设备信息
    WIFI_ROUTER_CONFIG(0x0E),  // WiFi路由器配置
    WIFI_ROUTER_QUERY(0x0F),   // WiFi路由器查询

    // 录音控制命令
    RECORDING_START_FROM_APP(0x14), // APP启动录音
    /**
     * Codes are not in numeric order, since 0x18 sits between 0x14 and 0x15. Look up by value,
     * never by ordinal.
     */
    RECORDING_START_FROM_DEVICE(0x18), // 硬件启动录音
    RECORDING_PAUSE(0x15),     // 录音暂停
    RECORDING_RESUME(0x16),    // 录音继续
    RECORDING_END(0x17),       // 录音结束
    SESSION_LIST(0x1A),        // 获取会话列表
    FILE_HEADER(0x1C),         // 文件头信息

    // 文件传输命令
    SEND_STOP_TRANSFORM_FILE(0x1D), // 发送停止传输文件
    SEND_FILE_DELETE_OR_RECEIVE_STOP_REC(0x1E),   // 停止录音
    RECEIVE_FILE_DELETE(0x1F), // 删除文件

    RECORDING_LIGHT_1(0x21), // 灯光控制: Lc_front Lc_back
    RECORDING_LIGHT_2(0x22), // 灯光控制: Null Lc_back
    RECORDING_MARK(0x23),      // 录音标记

    // OTA升级命令
    OTA_NOTIFICATION(0x32),    // OTA升级通知
    OTA_COMPLETE(0x33),        // OTA升级完成
    OTA_REQUEST(0x34),         // OTA升级请求

    TRACKING_DATA(0x3D),       // 实时Tracking数据

    // 特殊命令
    FACTORY_RESET(0x66),           // 恢复出厂设置
    PRIVACY_SETTINGS(0x67),        // 隐私设置
    FILE_CLEAR(0x68),          // 清空文件
    HEARTBEAT(0x6e)           // 心跳包
    ;

    companion object {
        /**
         * 根据命令值获取对应的命令类型
         */
        fun fromValue(value: Int): CommandType? {
            // Linear scan over all constants. Any unknown code returns null, so callers must
            // handle unrecognised values.
            return values().find { it.value == value }
        }
    }
}
