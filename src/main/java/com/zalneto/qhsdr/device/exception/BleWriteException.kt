/*
 * Signals a command whose Bluetooth LE write failed, tagged with the BLE_WRITE_ERROR code.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

class BleWriteException(cmd: CommandType) : CmdException(cmd, ErrorCode.BLE_WRITE_ERROR) {
}
