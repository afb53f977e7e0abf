/*
 * Device file failure whose exception code is always FILE_ERROR's; the constructor argument
 * appears only in the message.
 */
package com.zalneto.qhsdr.device.exception

class DeviceFileErrorException(code: Int) : SVException(ErrorCode.FILE_ERROR.code, "Device file error: code $code") {
}
