/*
 * Root exception of this package: it keeps a numeric code and puts that code at the front of the
 * message.
 */
package com.zalneto.qhsdr.device.exception

open class SVException(val code: Int, msg: String) : Exception("SmartVoxException: code $code, $msg") {
}
