package com.zalneto.qhsdr.stub

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

/**
 * The recorder's BLE side, over Robolectric's Bluetooth shadows. Every 100 ms while unconnected it
 * advertises as BleScanAdapter parses: flags; manufacturer data holding client id and serial; a
 * second one with the colour digit at data byte 8; the name. It takes the app's connectGatt through
 * ShadowBluetoothDevice's connection interceptor and then answers as the remote GATT server: the
 * service 6e400001 with characteristics 0002-0007 (CCCDs on the notifying ones), CCCD writes, the
 * MTU exchange (up to [MAX_MTU]) and a write response for each write request. Written values go to
 * [RecorderStandIn]; its notifications go back, one per connection event, on subscribed
 * characteristics only.
 */
internal class RecorderGattLink(private val device: RecorderStandIn) {

    companion object {
        const val MAX_MTU = 517
        const val CONNECTION_INTERVAL_US = 7500L
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val service = BluetoothGattService(RecorderStandIn.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        for (n in 2..7) {
            val uuid = UUID.fromString("6e40000$n-b5a3-f393-e0a9-e50e24dcca9e")
            val writable = n == 3 || n == 5
            val props = if (writable) {
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            } else BluetoothGattCharacteristic.PROPERTY_NOTIFY
            addCharacteristic(BluetoothGattCharacteristic(uuid, props, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                if (!writable) addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
    }

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var app: BluetoothGattCallback? = null
    private val subscribed = java.util.concurrent.ConcurrentHashMap.newKeySet<UUID>()
    @Volatile var mtu = 23
        private set
    @Volatile var connected = false
        private set
    /** Connections the app has opened so far. */
    @Volatile var connections = 0
        private set

    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    fun advertise() {
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val remote = adapter.getRemoteDevice(device.address)
        Shadow.extract<ShadowBluetoothDevice>(remote).setGattConnectionInterceptor { attach(it) }
        val record = ByteArrayOutputStream().apply {
            write(byteArrayOf(2, 1, 6))
            ad(0xFF, (RecorderStandIn.CLIENT_ID + device.serial).toByteArray(Charsets.US_ASCII))
            ad(0xFF, (RecorderStandIn.CLIENT_ID + device.color).toByteArray(Charsets.US_ASCII))
            ad(0x09, device.name.toByteArray(Charsets.US_ASCII))
        }.toByteArray()
        // The RSSI and timestamp are fixed when advertise() runs, so every result repeats them,
        // where each real result carries the time it was heard.
        val result = ScanResult(remote, ScanRecord.parseFromBytes(record), -52, SystemClock.elapsedRealtimeNanos())
        // Every 100 ms while no app holds the link, heard by the scans running then, on the main thread
        // (on the adapter's LE scanner of the moment: turning Bluetooth on gives the adapter a new one).
        val main = Handler(Looper.getMainLooper())
        device.worker.scheduleWithFixedDelay({
            if (!connected) main.post {
                // Every registered scan callback hears the result, whatever filters its scan set,
                // where an Android scan with filters hears only matching advertisements.
                Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            }
        }, 0, 100, TimeUnit.MILLISECONDS)
    }

    private fun ByteArrayOutputStream.ad(type: Int, data: ByteArray) {
        write(data.size + 1)
        write(type)
        write(data)
    }

    private fun attach(g: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(g)
        app = shadow.gattCallback
        gatt = g
        shadow.setGattCallback(Air())
        shadow.addDiscoverableService(service)
        service.characteristics.filter { it.descriptors.isNotEmpty() }.forEach { shadow.allowCharacteristicNotification(it) }
        // The link comes up a moment after the request, as over the air.
        device.worker.schedule(Runnable { shadow.notifyConnection(device.address) }, 20, TimeUnit.MILLISECONDS)
    }

    fun notify(uuid: UUID, value: ByteArray) {
        val g = gatt ?: return
        if (!connected || uuid !in subscribed) return
        check(value.size <= mtu - 3) { "notification of ${value.size} bytes over MTU $mtu" }
        app?.onCharacteristicChanged(g, service.getCharacteristic(uuid), value)
        // One notification per connection event.
        TimeUnit.MICROSECONDS.sleep(CONNECTION_INTERVAL_US)
    }

    fun drop() {
        gatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(device.address) }
    }

    /** Sits between the app's callback and the shadow: what the remote end sees and answers. */
    private inner class Air : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            connected = newState == BluetoothProfile.STATE_CONNECTED
            if (connected) connections++ else subscribed.clear()
            app?.onConnectionStateChange(g, status, newState)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            app?.onServicesDiscovered(g, status)
        }

        override fun onMtuChanged(g: BluetoothGatt, requested: Int, status: Int) {
            mtu = minOf(requested, MAX_MTU)
            app?.onMtuChanged(g, mtu, status)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val uuid = d.characteristic.uuid
            if (d.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) subscribed -= uuid else subscribed += uuid
            app?.onDescriptorWrite(g, d, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value.copyOf()
            // A write command gets no write response.
            if (c.writeType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) app?.onCharacteristicWrite(g, c, status)
            device.onWrite(c.uuid, value)
        }
    }
}
