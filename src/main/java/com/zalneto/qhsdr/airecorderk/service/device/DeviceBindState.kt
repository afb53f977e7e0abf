package com.zalneto.qhsdr.airecorderk.service.device

enum class DeviceBindState {
    UNBIND,      // 未绑定
    UNBINDING,   // 解绑进行中
    BINDING,     // 绑定进行中
    BOUND ,       // 已绑定
    /**
     * INITED has no comment of its own; reordering entries shifts their ordinals.
     */
    INITED
}
