/*
 * Command failure for the given command, carrying the LOCK_IDELE error code.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

class IdleLockException(cmd: CommandType) : CmdException(cmd, ErrorCode.LOCK_IDELE) {
}
