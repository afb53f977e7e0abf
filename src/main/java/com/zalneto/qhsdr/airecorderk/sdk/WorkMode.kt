/*
 * Maps work modes to byte codes; lookup returns null when no code matches.
 */
package com.zalneto.qhsdr.airecorderk.sdk

/** 设备模式：录音 / 翻译 */
enum class WorkMode(val code: Byte) {
    RECORD(0x00),
    TRANSLATE(0x01);

    companion object {
        fun from(code: Byte): WorkMode? = values().firstOrNull { it.code == code }
    }
}
