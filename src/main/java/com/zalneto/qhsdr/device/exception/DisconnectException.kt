/*
 * Command failure caused by a disconnection, carrying the DISCONNECT error code.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

class DisconnectException(cmd: CommandType) : CmdException(cmd, ErrorCode.DISCONNECT) {
}
