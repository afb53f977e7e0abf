/*
 * Carries a message and an optional cause, passing both to Exception.
 */
package com.zalneto.qhsdr.device

class OtaException(message:String, cause: Throwable? = null): Exception( message,cause)
