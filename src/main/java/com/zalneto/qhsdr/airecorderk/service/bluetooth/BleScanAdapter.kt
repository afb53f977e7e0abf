/*
 * Runs a Bluetooth LE scan and keeps only advertisers whose raw advertising bytes carry an
 * accepted 8-character client ID. Matching devices are published as Event values on a shared flow.
 * start and stop flip the scanning flag atomically, then post the real scanner call to the
 * main-looper handler. scanCallback parses each result with parseFromRaw, checks it with
 * isValidDevice and emits DeviceFound. parseClientId and parseSerial are standalone helpers that
 * read the same 24-character client ID and serial layout from parsed manufacturer data, then fall
 * back to the raw bytes.
 */
package com.zalneto.qhsdr.airecorderk.service.bluetooth

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray

import com.qihoo.smartvox.device.util.logD
import com.zalneto.qhsdr.airecorderk.service.device.DeviceDescriptor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class BleScanAdapter(context: Context) {

    /**
     * Failed is emitted both when Bluetooth is unavailable at start and when the system reports a
     * scan error.
     */
    sealed class Event {
        data class DeviceFound(
            val descriptor: DeviceDescriptor,
            val rssi: Int?,
            val payload: Payload,
        ) : Event()

        data class Stopped(val reason: String?) : Event()
        data class Failed(val message: String) : Event()
    }

    /**
     * manufacturerData holds arrays copied by toMap, keyed by company ID; rawBytes is the unparsed
     * record and may be null.
     */
    data class Payload(
        val manufacturerData: Map<Int, ByteArray>,
        val rawBytes: ByteArray?,
    )

    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    private val bluetoothAdapter = bluetoothManager?.adapter
    /**
     * Read from the adapter on each use instead of being cached; a null scanner makes the scan
     * calls below no-ops.
     */
    private val scanner: BluetoothLeScanner?
        get() = bluetoothAdapter?.bluetoothLeScanner

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cleared by stop, by a throwing startScan or by onScanFailed; compareAndSet on it stops
     * repeated start or stop calls from posting twice.
     */
    private val scanning = AtomicBoolean(false)

    /**
     * There is no replay, and 64 extra slots use DROP_OLDEST, so tryEmit never fails. Slow
     * collectors lose the oldest events, and events emitted with no collector are discarded.
     */
    private val _events = MutableSharedFlow<Event>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<Event> = _events

    /**
     * isValidDevice accepts a device only when its parsed client ID equals this value or
     * MY_FACTORY_ID exactly.
     */
    private val DEFAULT_FACTORY_ID = "dNCPdSgm";
    private val MY_FACTORY_ID = "SZDJiang";

    /**
     * Readiness is checked before the flag, so each call while Bluetooth is off emits Failed and
     * leaves scanning false.
     */
    fun start() {
        if (!ensureBluetoothReady()) {
            _events.tryEmit(Event.Failed("bluetooth not available"))
            return
        }
        if (!scanning.compareAndSet(false, true)) return

        handler.post {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()
            try {
                // No filters are passed, so every advertiser reaches scanCallback and all
                // filtering happens in onScanResult.
                scanner?.startScan(null, settings, scanCallback)
            } catch (t: Throwable) {
                scanning.set(false)
                _events.tryEmit(Event.Failed(t.message ?: "scan failed"))
            }
        }
    }

    fun stop(reason: String? = null) {
        // After onScanFailed has cleared the flag, stop returns early and emits no Stopped event.
        if (!scanning.compareAndSet(true, false)) return
        handler.post { stopInternal(reason) }
    }

    val isScanning: Boolean
        get() = scanning.get()

    private val scanCallback = object : ScanCallback() {
        // A result is dropped if parseFromRaw returns null, or there is no address, no usable
        // name, or a rejected client ID.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // 解析广播数据包
            val (clientId, serialNumber, deviceName, color) = parseFromRaw(result) ?: return
			val address = result.device?.address
			if (address == null) {
				return
			}
			
            // A non-empty name from the third advertising structure wins; otherwise the system
            // name, then the scan record's name. With none of these, the result is dropped.
            val nameFromSrv = result.scanRecord?.deviceName
			val name = result.device?.name ?: nameFromSrv

			// 如果 deviceName 有值，使用它；否则使用 system name 或 nameFromSrv
			val finalName = if (deviceName.isNotEmpty()) deviceName else name ?: return
			
			// 验证工厂signature
			val valid = isValidDevice(clientId, serialNumber, finalName)
			if (!valid) {
				return
			}

            val descriptor = DeviceDescriptor(address, name = finalName, serialNumber = serialNumber, factoryId = clientId, rssi = result.rssi, color = color)
            logD("搜索到设备: clientId=$clientId, sn=$serialNumber, third=$deviceName, color=$color, finalName=$finalName, rssi=${result.rssi}")
            val scanRecord = result.scanRecord
            // An absent manufacturer-data block gives an empty map, not null.
            val mfrMap = scanRecord
                ?.manufacturerSpecificData
                ?.let { toMap(it) }
                ?: emptyMap()
            val payload = Payload(
                manufacturerData = mfrMap,
                rawBytes = scanRecord?.bytes
            )
            _events.tryEmit(Event.DeviceFound(descriptor, result.rssi, payload))
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets a later start begin a new scan without calling stop first.
            scanning.set(false)
            _events.tryEmit(Event.Failed("errorCode=$errorCode"))
        }
    }

    private fun stopInternal(reason: String?) {
        // Exceptions from stopScan are swallowed, so Stopped is still emitted.
        runCatching { scanner?.stopScan(scanCallback) }
        _events.tryEmit(Event.Stopped(reason))
    }

    private fun ensureBluetoothReady(): Boolean {
        val adapter = bluetoothAdapter ?: return false
        return adapter.isEnabled
    }

    // 验证工厂 ID
    private fun isValidDevice( factoryId: String, deviceSN: String, deviceName: String ): Boolean {
        logD("isValidDevice: clientID:${factoryId}, deviceSN:${deviceSN}, deviceName:${deviceName}")
        // The result depends on factoryId alone; the other two arguments only feed the log line.
        return (factoryId == DEFAULT_FACTORY_ID || factoryId == MY_FACTORY_ID)
    }

    /**
     * Rebuilds the company-ID bytes low byte first: 0x1234 gives [0x34, 0x12].
     */
    private fun littleEndianCompanyIdBytes(companyId: Int): ByteArray =
        byteArrayOf(
            (companyId and 0xFF).toByte(),              // 低字节
            ((companyId ushr 8) and 0xFF).toByte()      // 高字节
        )

    // 带 companyId 的拼接
    private fun extractClientIdAndSnWithCompanyId(
        msdCompanyId: Int,
        msdPayload: ByteArray
    ): Pair<String, String>? {
        // 组成：companyId(2字节) + payload
        val full = littleEndianCompanyIdBytes(msdCompanyId) + msdPayload
        // Trailing NUL padding is trimmed. The two company-ID bytes become the first two
        // characters of the client ID.
        val s = String(full, Charsets.US_ASCII).trimEnd('\u0000')
        // Fewer than 24 characters can't hold the 8-character client ID and 16-character serial;
        // characters past 24 are ignored.
        if (s.length < 24) return null
        return try {
            val clientId = s.substring(0, 8)
            val sn = s.substring(8, 24) // 16 位
            clientId to sn
        } catch (_: Throwable) {
            null
        }
    }

    // 公开方法：只需要 ScanResult（不带 length）
    fun parseClientId(result: ScanResult): String? {
        val record = result.scanRecord ?: return null
        val arr = record.manufacturerSpecificData ?: return null
        // Without any manufacturer data this returns null, and the raw fallback below is never
        // tried.
        if (arr.size() == 0) return null

        // 收集所有候选，选最完整（长度最长/内容最多）的那条
        val candidates = buildList<Triple<Int, ByteArray, Int>> {
            // Each entry is scored by the trimmed length of the same string that
            // extractClientIdAndSnWithCompanyId builds.
            for (i in 0 until arr.size()) {
                val companyId = arr.keyAt(i)
                val payload = arr.valueAt(i) ?: continue
                // 计算完整性：companyId 小端两字节 + payload
                val full = littleEndianCompanyIdBytes(companyId) + payload
                val s = String(full, Charsets.US_ASCII).trimEnd('\u0000')
                val len = s.length
                add(Triple(companyId, payload, len))
            }
        }.sortedByDescending { it.third } // 最完整的优先

        // sortedByDescending is stable, so ties keep the SparseArray's ascending company-ID order;
        // the first entry that splits successfully wins.
        for ((companyId, payload, _) in candidates) {
            val cs = extractClientIdAndSnWithCompanyId(companyId, payload)
            if (cs != null) {
                return cs.first
            }
        }

        // 兜底从 raw 再解析一次
        val fromRaw = parseFromRaw(result)
        if (fromRaw != null) {
            val (clientId, serialNumber) = fromRaw
            return clientId          // <-- 返回 clientId
        }

        return null
    }

    // 公开方法：只需要 ScanResult
    fun parseSerial(result: ScanResult): String? {
        // Same candidate search as parseClientId, but it returns the 16-character serial.
        val record = result.scanRecord ?: return null
        val arr = record.manufacturerSpecificData ?: return null
        if (arr.size() == 0) return null

        // 收集所有候选，选最完整（长度最长/内容最多）的那条
        val candidates = buildList<Triple<Int, ByteArray, Int>> {
            for (i in 0 until arr.size()) {
                val companyId = arr.keyAt(i)
                val payload = arr.valueAt(i) ?: continue
                // 计算完整性：companyId 小端两字节 + payload
                val full = littleEndianCompanyIdBytes(companyId) + payload
                val s = String(full, Charsets.US_ASCII).trimEnd('\u0000')
                val len = s.length
                add(Triple(companyId, payload, len))
            }
        }.sortedByDescending { it.third } // 最完整的优先

        for ((companyId, payload, _) in candidates) {
            val cs = extractClientIdAndSnWithCompanyId(companyId, payload)
            if (cs != null) {
                return cs.second
            }
        }

        // 兜底从 raw 再解析一次
        val fromRaw = parseFromRaw(result)
        if (fromRaw != null) {
            val (clientId, serialNumber, deviceName) = fromRaw
            return serialNumber          // <-- 返回 serialNumber
        }

        return null
    }

    /**
     * Walks the record as length-type-data structures in a fixed order: flags, manufacturer data,
     * a colour structure, then a name structure. Missing trailing structures give an empty name
     * and colour 0.
     */
    private fun parseFromRaw(result: ScanResult): Quadruple<String, String, String, Int>? {
        val bytes = result.scanRecord?.bytes ?: return null
        if (bytes.size < 4) return null
        // 要求以 flags AD（02 01 06）开头
        if (bytes[0].toInt() != 0x02 || bytes[1].toInt() != 0x01 || bytes[2].toInt() != 0x06) return null

        // 才开始找 Manufacturer Specific（类型 0xFF）
        return try {
            // The length byte at index 3 counts the type byte plus the data.
            var i = 3
            val advLen = (bytes[i++].toInt() and 0xFF)
            val typeByte = (bytes[i++].toInt() and 0xFF)
            if (typeByte != 0xFF) return null

            // Data starts at index 5, so advLen 25 gives data bytes 5..28 and advEnd 29, which is
            // also the next structure's length byte.
            val advEnd = i + advLen - 1   // 数据开始 → 该 AD 数据末尾
            if (advEnd > bytes.size) return null

            // The data keeps the two company-ID bytes in front, matching what
            // extractClientIdAndSnWithCompanyId rebuilds.
            val msd = bytes.copyOfRange(i, advEnd)
            val full = String(msd, Charsets.US_ASCII).trimEnd('\u0000')

            // 分割规则：clientId(8字节) + 序列号(16字节)
            if (full.length < 24) return null
            val clientId = full.substring(0, 8)           // 前8字节为clientId
            val sn = full.substring(8, 24)                 // 后16字节为序列号


            var pos = advEnd
            var colorByte = 0
            var deviceName = ""

            // 解析第二个数据包（包含颜色字节）
            if (pos >= bytes.size) return Quadruple(clientId, sn, "", 0)
            // After the length, the type byte is skipped. For example, length 10 at index 29 puts
            // the data at 31..39, giving secondEnd 40.
            val secondLen = (bytes[pos++].toInt() and 0xFF)
            if (pos >= bytes.size) return Quadruple(clientId, sn, "", 0)
            pos++ // 跳过类型字节
            val secondEnd = pos - 1 + secondLen

            if (secondLen > 0 && secondEnd <= bytes.size) {
                // 提取第二个数据包的内容
                val secondPacketData = bytes.copyOfRange(pos, secondEnd)

                // Byte 8 is read as an ASCII character, so '2' gives 2; anything but a digit from
                // 1 to 3 gives 0.
                if (secondPacketData.size > 8) {
                    // 解析颜色（只允许 1、2、3）
                    colorByte = secondPacketData[8].toInt().toChar().toString().toIntOrNull() ?: 0
                    if (colorByte !in 1..3) colorByte = 0
                }
                // pos moves on only when the second structure fits inside the record.
                pos = secondEnd
            }

            // 解析第三个数据包（deviceName，跳过前两个字节：长度和类型）
            if (pos >= bytes.size) return Quadruple(clientId, sn, "", colorByte)
            val thirdLen = (bytes[pos++].toInt() and 0xFF)
            if (pos >= bytes.size) return Quadruple(clientId, sn, "", colorByte)
            pos++ // 跳过类型字节
            val thirdEnd = pos - 1 + thirdLen

            // A zero length or an overrunning structure leaves the name empty instead of failing.
            if (thirdLen > 0 && thirdEnd <= bytes.size) {
                val thirdPacketData = bytes.copyOfRange(pos, thirdEnd)
                deviceName = String(thirdPacketData, Charsets.US_ASCII).trimEnd('\u0000')
            }

            // 仅针对特定序列号进行详细调试
            if (sn == "RP301010B0016309" || sn == "RP30101090000089") {

                // 打印完整的广播数据包（十六进制）
                val hexDump = bytes.joinToString(" ") { "%02X".format(it) }
                // This logging runs only for the two serials tested above and doesn't change the
                // returned value.
                Log.d("BleScanAdapter", "========== Android 扫描设备 ==========")
                Log.d("BleScanAdapter", "完整广播数据 (${bytes.size} 字节): $hexDump")
                Log.d("BleScanAdapter", "clientId: $clientId, sn: $sn")

                // 打印序列号详细信息
                val charInfo = sn.mapIndexed { index, c -> "[$index]='$c'" }.joinToString(", ")
                Log.d("BleScanAdapter", "序列号字符: $charInfo")

                // 重新定位到第二个数据包，查找颜色字节
                val debugPos = advEnd
                if (debugPos < bytes.size) {
                    val debugLen = (bytes[debugPos].toInt() and 0xFF)
                    val debugStart = debugPos + 2
                    // debugStart skips the length and type bytes, so debugEnd matches secondEnd
                    // from the parse.
                    val debugEnd = debugLen + debugStart - 1

                    if (debugLen > 0 && debugEnd <= bytes.size) {
                        val packetData = bytes.copyOfRange(debugStart, debugEnd)
                        val packetHex = packetData.joinToString(" ") { "%02X".format(it) }
                        val packetAscii = String(packetData, Charsets.US_ASCII).replace('\u0000', '.')
                        Log.d("BleScanAdapter", "第二个数据包内容: $packetHex")
                        Log.d("BleScanAdapter", "第二个数据包 ASCII: $packetAscii")

                        // 检查颜色字节（索引8）
                        if (packetData.size > 8) {
                            val colorByteValue = packetData[8]
                            Log.d("BleScanAdapter", "颜色字节 [索引8]: '${colorByteValue.toInt().toChar()}' (0x${String.format("%02X", colorByteValue)})")
                        }
                    }
                }
                Log.d("BleScanAdapter", "最终颜色值: $colorByte")
                Log.d("BleScanAdapter", "========== 解析完成 ==========")
            }

            Quadruple(clientId, sn, deviceName, colorByte)
        } catch (_: Exception) {
            // Any bad index or range turns into null. For example, advLen 0 puts advEnd before the
            // data start, and copyOfRange throws.
            null
        }
    }

    // —— 工具：拷贝 manufacturerSpecificData 为 Map<Int, ByteArray>（copy防外部修改）
    private fun toMap(sparse: SparseArray<ByteArray?>): Map<Int, ByteArray> {
        // LinkedHashMap keeps the SparseArray's key order; null values are skipped.
        val out = LinkedHashMap<Int, ByteArray>()
        for (idx in 0 until sparse.size()) {
            val key = sparse.keyAt(idx)
            val v = sparse.valueAt(idx) ?: continue
            // Each array is copied, so changes to the map's arrays don't reach the scan record's
            // arrays.
            out[key] = v.copyOf()
        }
        return out
    }

    /**
     * The destructuring in onScanResult, parseClientId and parseSerial relies on this field order:
     * client ID, serial, name, colour.
     */
    private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
}
