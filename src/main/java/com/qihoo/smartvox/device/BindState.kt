package com.qihoo.smartvox.device

/**
 * 绑定状态
 */
enum class BindState(val value: Int) {
    ERROR(-1),              // 错误
    UNBIND(0),              // 未绑定
    CHECKING(1),            // 绑定查询中
    BINDING(2),             // 绑定中
    BOUND(3),               // 已绑定
    /**
     * INITED uses 9999, outside the -1..3 range of the other states.
     */
    INITED(9999),
    ;

}
