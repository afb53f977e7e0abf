/*
 * Base class for command failures: it keeps the CommandType and takes its numeric code and message
 * text from an ErrorCode.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

open class CmdException(val cmd: CommandType, code: ErrorCode) : SVException(code.code, "SmartVoxException: cmd $cmd, code ${code.code}, ${code.msg}") {
}
