/*
 * Defines the protocol constants shared by the transport: the service and characteristic UUIDs
 * that BleTransport resolves after discovery, and one-byte opcodes that go first in command
 * payloads. BleTransport reads the first payload byte against noResponseOpcodes to pick the write
 * type. It also uses CMD_OTA_SEND_FILE_DATA as a prefix when it reports OTA write results.
 */
package com.zalneto.qhsdr.airecorderk.sdk

import java.util.UUID

object BleConstants {
    /**
     * BleTransport requires the command and feedback characteristics under this service. The other
     * four are optional. It enables notifications on feedback, recording, audio upload and log
     * upload, and it writes to the command and OTA characteristics.
     */
    val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    val CHAR_DEVICE_FEEDBACK: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val CHAR_APP_COMMAND: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    val CHAR_RECORDING_DATA: UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e")
    val CHAR_OTA_FILE: UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e")
    val CHAR_AUDIO_FILE_UPLOAD: UUID = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca9e")
    val CHAR_LOG_UPLOAD: UUID = UUID.fromString("6e400007-b5a3-f393-e0a9-e50e24dcca9e")

    const val CMD_NOTIFY_RECORD_STATE: Byte = 0x00
    const val CMD_START_RECORD: Byte = 0x01
    const val CMD_RECORD_CONTROL: Byte = 0x02
    const val CMD_LIST_FILES: Byte = 0x03
    const val CMD_FETCH_FILE: Byte = 0x04
    const val CMD_DELETE_FILE: Byte = 0x05
    const val CMD_RENAME_FILE: Byte = 0x06
    /**
     * Kotlin Byte is signed, so any value above 0x7F needs toByte(). For example, 0xF3 is stored
     * as -13.
     */
    const val CMD_WIFI_SWITCH: Byte = 0xF3.toByte()
    const val CMD_AI_KEY_EVENT: Byte = 0x08.toByte()

    const val CMD_BIND: Byte = 0x0B.toByte()
    const val CMD_SYNC_RTC: Byte = 0xE5.toByte()
    const val CMD_TRIGGER_OTA: Byte = 0xE6.toByte()
    const val CMD_DEVICE_INFO: Byte = 0x24.toByte()
    const val CMD_SET_RECORD_MODE: Byte = 0x0D.toByte()
    const val CMD_QUERY_RECORD_MODE: Byte = 0x0E.toByte()

    // ===== 协议文档：运维/配置类 =====
    const val CMD_SOFT_REBOOT: Byte = 0x09.toByte()
    const val CMD_SET_UPLOAD_CHANNEL: Byte = 0x0A.toByte()
    const val CMD_OTA_FILE: Byte = 0xF6.toByte()
    const val CMD_OTA_SEND_FILE_DATA: Byte = 0xFF.toByte()
    const val CMD_QUERY_DISK: Byte = 0xE8.toByte()
    const val CMD_FACTORY_RESET: Byte = 0xE9.toByte()
    const val CMD_WORK_MODE: Byte = 0xF5.toByte()
    const val CMD_LOG_CONTROL: Byte = 0xF8.toByte()
    const val CMD_FACTORY_DATA: Byte = 0xF9.toByte()
    const val CMD_CHANNEL_MODE: Byte = 0xF7.toByte()

    // ===== 协议文档：UDisk运维 =====
    const val CMD_UDISK: Byte = 0xE4.toByte()
    const val OP_QUERY_VERSION: Byte = 0xE3.toByte()
    /**
     * This is an alias, so both names compare equal as opcodes.
     */
    const val CMD_QUERY_VERSION: Byte = OP_QUERY_VERSION
    const val CMD_QUERY_BATTERY: Byte = 0xE1.toByte()

    // ===== 收音控制 =====
    const val CMD_SET_GAIN: Byte = 0x0F.toByte()
    /**
     * This has the same value as CMD_SET_GAIN, so the opcode byte alone cannot tell the two apart.
     */
    const val CMD_QUERY_GAIN: Byte = 0x0F.toByte()

    // ===== 负载字段 =====
    const val PAYLOAD_CLEAR_UDISK_FILES: Byte = 0xAA.toByte()

    /**
     * If a payload's first byte is in this set and it is written to the command characteristic, it
     * goes out without response and completes as soon as it is submitted. On the OTA
     * characteristic, every write still waits for a response.
     */
    val noResponseOpcodes: Set<Byte> = setOf(
        CMD_BIND,
        CMD_SYNC_RTC
    )
}
