/*
 * Command failure for the given command, carrying the POSTER_LOCKED error code.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

class PosterLockException(cmd: CommandType) : CmdException(cmd, ErrorCode.POSTER_LOCKED) {
}
