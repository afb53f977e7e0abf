/*
 * Holds an immutable, serializable record of a device's address, name, serial number, factory id,
 * signal strength and color. The with helpers return adjusted copies and leave the original
 * unchanged.
 */
package com.zalneto.qhsdr.airecorderk.service.device

import java.io.Serializable

data class DeviceDescriptor(
    val address: String,
    val name: String?,
    val serialNumber: String,
    val factoryId: String,
    val rssi: Int? = null,
    val color: Int = 0,
) : Serializable {
    fun withSerial(serial: String): DeviceDescriptor = copy(serialNumber = serial)
    fun withRssi(rssi: Int?): DeviceDescriptor = copy(rssi = rssi)
    fun withColor(color: Int): DeviceDescriptor = copy(color = color)
}
