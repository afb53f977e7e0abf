package com.zalneto.qhsdr.stub

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the BLE / Wi-Fi voice recorder, which can't be had here: the device beside the app,
 * for tests only (src/main never sees it). It holds the recordings a test gives it (name -> bytes),
 * a clock, battery, U-disk, bind, hotspot, recording and OTA state, and answers each frame the app
 * writes from that state and the request, in the frame layout AiRecorderSdk parses (opcode first,
 * big-endian numbers, length-prefixed names). [RecorderGattLink] carries it over Robolectric's
 * Bluetooth shadows, [RecorderHotspot] over loopback sockets and the Wi-Fi / connectivity shadows.
 * All device work runs on its own thread, as on a real device.
 */
class RecorderStandIn(
    val serial: String,
    val name: String,
    val color: Int,
    recordings: Map<String, ByteArray> = emptyMap(),
    val address: String = "C0:FE:E0:00:00:01",
) : AutoCloseable {

    companion object {
        const val CLIENT_ID = "dNCPdSgm"
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val FEEDBACK = char(2)
        val COMMAND = char(3)
        val AUDIO = char(4)
        val OTA = char(5)
        val FILE_UPLOAD = char(6)
        private fun char(n: Int) = UUID.fromString("6e40000$n-b5a3-f393-e0a9-e50e24dcca9e")
        const val CAPACITY_KB = 31_116_288L
        const val OPUS_BYTES_PER_SECOND = 4000
        const val OTA_MIN_BATTERY = 30
        private val NAMES = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneId.of("Asia/Shanghai"))

        /** The stand-in now on the air (the last made, or the last to switch its hotspot on), for the connectivity shadow. */
        @Volatile
        var current: RecorderStandIn? = null
            private set

        /** The n-th recorder of a run, with a serial, name, colour and address of its own. */
        @JvmStatic
        fun numbered(n: Int, recordings: Map<String, ByteArray>) =
            RecorderStandIn("RP3SN%011d".format(n), "AiRec$n", n % 3 + 1, recordings, "C0:FE:E0:00:00:%02X".format(n))

        /**
         * The hotspot's address (recorder.wifi.host): a loopback address of this JVM's own (127.x.y.z from
         * the process id), so runs side by side do not meet on its fixed ports.
         */
        @JvmStatic
        fun ownLoopback() {
            val pid = ProcessHandle.current().pid()
            System.setProperty("recorder.wifi.host", "127.${pid shr 16 and 255}.${pid shr 8 and 255}.${pid and 255}")
        }

        /** A recording's bytes, [size] of them, differing by [seed]. */
        @JvmStatic
        fun opus(seed: Int, size: Int) = ByteArray(size) { (it * 31 + seed * 7 + it / 251).toByte() }

        /** The name the recorder gives the [i]-th recording of 14 Sept 2025, from 08:00:00. */
        @JvmStatic
        fun recordingName(i: Int) = "20250914_08%02d%02d.opus".format(i / 60, i % 60)
    }

    internal val worker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "recorder-$serial").apply { isDaemon = true } }
    internal val link = RecorderGattLink(this)
    internal val hotspot = RecorderHotspot(this)

    private val files = LinkedHashMap(recordings)
    /** Every frame the app wrote to the command characteristic, in hex, in arrival order. */
    val heard = CopyOnWriteArrayList<String>()

    @Volatile var battery = 86
    @Volatile var charging = 0
    /** Main and MCU microphone gains. */
    val micGains = intArrayOf(8, 8)
    /** Takes writes but answers none, as a hung device does. */
    @Volatile var silent = false
    @Volatile var bound = false
        private set
    @Volatile var udisk = false
        private set
    /** Data the user keeps on the U-disk besides the recordings. */
    @Volatile var udiskUserKb = 2048L
        private set
    @Volatile var version = "V2.4.0"
    val ssid get() = "wisdom_" + serial.takeLast(6)

    // The RTC runs from its factory setting until the app sets it.
    private var rtcBase = 1_704_038_400L
    private var rtcSetAt = System.currentTimeMillis()
    val rtc: Long get() = rtcBase + (System.currentTimeMillis() - rtcSetAt) / 1000

    /** 0 idle, 1 recording, 2 paused. */
    @Volatile var recState = 0
        private set
    @Volatile var recName = ""
        private set
    private var recMillis = 0L
    private var runSince = 0L
    val recSeconds get() = ((recMillis + if (recState == 1) System.currentTimeMillis() - runSince else 0) / 1000).toInt()

    private var otaTarget = 0
    private var otaMd5: ByteArray? = null
    private val otaImage = ByteArrayOutputStream()
    private val checkedImages = mutableMapOf<Int, ByteArray>()
    /** Firmware images installed by an upgrade trigger, by target (1 MCU, 2 MAIN, 3 Wi-Fi). */
    val installed = mutableMapOf<Int, ByteArray>()
    val otaBytes get() = synchronized(otaImage) { otaImage.size() }

    /** What the microphones hear, streamed live on 0004 between 0x30 and 0x31: a tone of this many Hz (0 is silence). */
    @Volatile var heardToneHz = 440
    /** Live audio: 16 kHz stereo Opus, one 80-byte packet (CBR 32 kbit/s) each 20 ms. */
    private var stream: ScheduledFuture<*>? = null
    private var streamed = 0L
    /** Packets streamed so far. */
    val streamedPackets get() = streamed / 320
    private val encoder by lazy { OpusEncoder(16000, 2, OpusApplication.OPUS_APPLICATION_AUDIO).apply { bitrate = 32000; useVBR = false } }

    private fun streamPacket() {
        val pcm = ShortArray(640) { i ->
            val t = (streamed + i / 2) / 16000.0
            (if (heardToneHz > 0) 8000 * Math.sin(2 * Math.PI * heardToneHz * t) else 0.0).toInt().toShort()
        }
        streamed += 320
        val out = ByteArray(200)
        link.notify(AUDIO, out.copyOf(encoder.encode(pcm, 0, 320, out, 0, out.size)))
    }

    init {
        current = this
    }

    fun recordings(): Map<String, ByteArray> = synchronized(files) { LinkedHashMap(files) }

    /** The recording is gone from the device, as if deleted on it. */
    fun remove(name: String) = synchronized(files) { files.remove(name) }

    val usedKb get() = synchronized(files) { files.values.sumOf { (it.size + 1023L) / 1024 } } + udiskUserKb

    /** Starts advertising; see [RecorderGattLink.advertise]. */
    fun advertise() = link.advertise()

    // ---- frames from the app ----

    internal fun onWrite(uuid: UUID, value: ByteArray) = worker.execute {
        when (uuid) {
            COMMAND -> onCommand(value)
            OTA -> if (otaMd5 != null) synchronized(otaImage) { otaImage.write(value) }
        }
    }

    private fun onCommand(f: ByteArray) {
        heard += f.joinToString(" ") { "%02X".format(it) }
        if (silent || f.isEmpty()) return
        val p = f.copyOfRange(1, f.size)
        when (f[0].toInt() and 0xFF) {
            0x01 -> startRecording()
            0x02 -> controlRecording(p[0].toInt())
            0x03 -> listFiles()
            0x04 -> sendFile(text(p))
            0x05 -> feedback(0x05, if (remove(text(p)) != null) 1 else 0)
            0x0B -> bound = p.getOrNull(0)?.toInt() == 1
            0x24 -> feedback(0x24, if (hotspot.up) 1 else 0, if (udisk) 1 else 0, recState, battery, charging, micGains[0], micGains[1], "$usedKb/$CAPACITY_KB")
            0xE1 -> feedback(0xE1, battery)
            0xE3 -> feedback(0xE3, version)
            0xE4 -> if (p.isEmpty()) feedback(0xE4, if (udisk) 1 else 0) else {
                udisk = p[0].toInt() == 1
                feedback(0xE4, 1, if (udisk) 1 else 0)
            }
            0xE5 -> {
                rtcBase = p.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
                rtcSetAt = System.currentTimeMillis()
            }
            0xE6 -> {
                val target = p[0].toInt()
                val image = checkedImages.remove(target)
                if (image != null) installed[target] = image
                feedback(0xE6, target, if (image != null) 1 else 0)
            }
            0xE8 -> {
                // Total and available KB, and the number of recordings.
                val usage = "$CAPACITY_KB/${CAPACITY_KB - usedKb}"
                feedback(0xE8, usage.length, synchronized(files) { files.size }, usage)
            }
            0xE9 -> if (p.getOrNull(0) == 0xAA.toByte()) udiskUserKb = 0 else {
                // Factory settings back (U-disk off, gains 8); FF also clears the recordings.
                if (p.getOrNull(0) == 0xFF.toByte()) synchronized(files) { files.clear() }
                udisk = false
                micGains.fill(8)
                feedback(0xE9)
            }
            0xF3 -> if (p.isEmpty()) feedback(0xF3, if (hotspot.up) 1 else 0) else {
                val on = p[0].toInt() == 1
                val turnedOn = on && !hotspot.up
                if (on) { hotspot.start(); current = this } else hotspot.stop()
                feedback(0xF3, if (on) 1 else 0, 1)
                if (turnedOn) "ssid:$ssid".let { feedback(0xF4, it.length, it) }
            }
            0xF6 -> ota(p)
            0x30 -> if (stream == null) stream = worker.scheduleAtFixedRate(::streamPacket, 0, 20, TimeUnit.MILLISECONDS)
            0x31 -> stream = stream?.let { it.cancel(false); null }
        }
    }

    private fun startRecording() {
        if (recState != 0) return feedback(0x01, 0, recState, recName)
        recName = NAMES.format(Instant.ofEpochSecond(rtc)) + ".opus"
        recMillis = 0
        runSince = System.currentTimeMillis()
        recState = 1
        feedback(0x01, 1, recState, recName)
        pushRecordState()
    }

    /** control: 0 stop, 1 resume, 2 pause. */
    private fun controlRecording(control: Int) {
        val now = System.currentTimeMillis()
        when {
            control == 0 && recState != 0 -> {
                val seconds = recSeconds
                recState = 0
                synchronized(files) { files[recName] = ByteArray(seconds * OPUS_BYTES_PER_SECOND) }
                feedback(0x02, 0, 1, seconds shr 8, seconds, recName)
            }
            control == 2 && recState == 1 -> {
                recMillis += now - runSince
                recState = 2
                feedback(0x02, 2, 1)
            }
            control == 1 && recState == 2 -> {
                runSince = now
                recState = 1
                feedback(0x02, 1, 1)
            }
            else -> return feedback(0x02, control, 0)
        }
        pushRecordState()
    }

    private fun pushRecordState() = recSeconds.let { feedback(0x00, recState, it shr 8, it, recName) }

    /** Pages of at most ten, each [count {type, index u16, name length, name, size u32}...]; a short page ends the list. */
    private fun listFiles() {
        val all = recordings().entries.toList()
        var from = 0
        do {
            val page = all.drop(from).take(10)
            val body = ByteArrayOutputStream().apply { write(page.size) }
            page.forEachIndexed { i, (name, bytes) ->
                val n = name.toByteArray()
                val index = from + i + 1
                body.write(byteArrayOf(1, (index shr 8).toByte(), index.toByte(), n.size.toByte()))
                body.write(n)
                body.write(u32(bytes.size.toLong()))
            }
            feedback(0x03, body.toByteArray())
            from += 10
        } while (page.size == 10)
    }

    /** The file's bytes go out on the upload characteristic, then [04 02]; [04 00] when there is no such file. */
    private fun sendFile(name: String) {
        val data = recordings()[name] ?: return feedback(0x04, 0)
        val chunk = link.mtu - 3
        for (off in data.indices step chunk) link.notify(FILE_UPLOAD, data.copyOfRange(off, minOf(data.size, off + chunk)))
        feedback(0x04, 2)
    }

    private fun ota(p: ByteArray) {
        when {
            // Prepare: target (0 MCU, 1 MAIN, 4 Wi-Fi) and the image's MD5; the answer echoes the target, then 1 when ready.
            p.size == 17 -> {
                val ready = battery >= OTA_MIN_BATTERY && recState == 0
                if (ready) {
                    otaTarget = when (p[0].toInt()) { 0 -> 1; 1 -> 2; else -> 3 }
                    otaMd5 = p.copyOfRange(1, 17)
                    synchronized(otaImage) { otaImage.reset() }
                }
                feedback(0xF6, p[0].toInt(), if (ready) 1 else 0)
            }
            p.getOrNull(0)?.toInt() == 2 -> {
                val image = synchronized(otaImage) { otaImage.toByteArray() }
                val ok = otaMd5?.contentEquals(MessageDigest.getInstance("MD5").digest(image)) == true
                if (ok) checkedImages[otaTarget] = image
                otaMd5 = null
                feedback(0xF6, if (ok) 2 else 3)
            }
        }
    }

    // ---- keys on the device ----

    /** The record key: starts a recording when idle and stops it otherwise, as commands 0x01 and 0x02 do. */
    fun pressRecordKey() = worker.execute { if (recState == 0) startRecording() else controlRecording(0) }

    private var tagReports = 0

    /**
     * The tag key: reports "seq,BUTTON,rtc,second\r\n" (the second of the recording it marks) in the
     * FF AA frame, its length LSB first. Returns that second.
     */
    fun pressTagKey(): Int = worker.submit(Callable {
        val second = recSeconds
        val tag = "${++tagReports},BUTTON,$rtc,$second\r\n".toByteArray()
        feedback(0xFF, 0xAA, tag.size, tag.size shr 8, tag)
        second
    }).get()

    /** The link drops from the recorder's side (out of range, switched off). */
    fun dropLink() = link.drop()

    // ---- frames to the app ----

    private fun feedback(op: Int, vararg parts: Any) {
        val out = ByteArrayOutputStream().apply { write(op) }
        parts.forEach {
            when (it) {
                is Int -> out.write(it)
                is String -> out.write(it.toByteArray())
                is ByteArray -> out.write(it)
            }
        }
        link.notify(FEEDBACK, out.toByteArray())
    }

    private fun text(p: ByteArray) = String(p, 1, p[0].toInt() and 0xFF)

    private fun u32(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    override fun close() {
        // The app lets go of the link on its own BLE worker after the test's last call; that worker
        // meeting the next test's start deadlocks Robolectric (its RuntimeEnvironment lock against
        // BluetoothAdapter's class lock), so the device stays until the link is down (5 s at most).
        val deadline = System.currentTimeMillis() + 5_000
        while (link.connected && System.currentTimeMillis() < deadline) Thread.sleep(10)
        hotspot.stop()
        worker.shutdownNow()
        if (current === this) current = null
    }
}
