/*
 * Carries a device MAC address as raw bytes.
 */
package com.zalneto.qhsdr.model.response

data class GeneralInfoResponse(
    var mac: ByteArray
)
