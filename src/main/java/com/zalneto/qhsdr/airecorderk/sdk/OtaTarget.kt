/*
 * Maps OTA target bytes 0x01 to 0x03 to enum values; from returns null for any other code.
 */
package com.zalneto.qhsdr.airecorderk.sdk

enum class OtaTarget(val code: Byte) {
    MCU(0x01),
    MAIN(0x02),
    WIFI(0x03);

    companion object {
        fun from(code: Byte): OtaTarget? = entries.find { it.code == code }
    }
}
