/*
 * Runs OTAModule and OpusDecoderModule from JS against the recorder from RecorderTestBase. A local
 * HttpServer on a system-chosen port serves one firmware image, and the tests pass its MD5 hex
 * along. The OTA flow is download with an MD5 check, then transfer to the recorder with stage
 * events, then trigger. The decoder test encodes three Opus frames with Concentus and checks that
 * the module decodes them back to PCM in which the tone is present.
 */
package com.fenrivia.chinawisdom.jsi

import android.util.Base64
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.fenrivia.chinawisdom.stub.rn.JsSide
import com.sun.net.httpserver.HttpServer
import com.zalneto.qhsdr.device.RecorderTestBase
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** OTAModule (download with MD5, transfer to the recorder, trigger) and OpusDecoderModule, called from JS. */
class OtaOpusModulesTest : RecorderTestBase() {

    private val js by lazy { JsSide((app as ReactApplication).reactNativeHost) }
    /**
     * Byte i is 17·i+3 truncated to a byte, giving 3, 20, 37 and so on.
     */
    private val image = ByteArray(2345) { (it * 17 + 3).toByte() }
    /**
     * Lowercase hex of the digest, two digits per byte, 32 characters in all.
     */
    private val md5 = MessageDigest.getInstance("MD5").digest(image).joinToString("") { "%02x".format(it) }

    /** The firmware server: serves the images it holds by path, 404 otherwise. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val images = mapOf("/fw/main.bin" to image)
        createContext("/") { ex ->
            val body = images[ex.requestURI.path]
            // A length of -1 tells HttpServer that no body follows, which suits the 404; a 200
            // sends the exact image length.
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    /**
     * Port 0 at creation lets the system pick a free port, which is read back here.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    private fun map(r: JsSide.Reply) = r.value as ReadableMap

    @Test
    fun downloadsChecksTransfersAndTriggersTheUpgrade() {
        val rec = recorder()
        connect()
        val got = js.call("OTAModule", "downloadOtaFile", """["$base/fw/main.bin","$md5","MAIN"]""")
        val path = map(got).getString("localPath")!!
        // The downloaded file matches the served image byte for byte.
        assertArrayEquals(image, File(path).readBytes())

        val sent = js.call("OTAModule", "transferOtaFile", """["${rec.serial}","$path","MAIN","$md5"]""")
        assertTrue(sent.toString(), sent.resolved)
        assertEquals("MAIN", map(sent).getString("target"))
        // The recorder's installed entry at index 2 holds the bytes it received for MAIN.
        assertArrayEquals(image, rec.installed[2])
        val stages = js.events().filter { it.name.startsWith("OTA") }.map { (it.data as ReadableMap).getString("stage") }
        // "transferring" may appear several times, so it is filtered out before the order of the
        // other stages is compared, and its presence is checked separately.
        assertEquals(listOf("preparing", "completed", "triggering", "triggered"), stages.filter { it != "transferring" })
        assertTrue(stages.contains("transferring"))
    }

    @Test
    fun downloadRejectsAMissingFileAndAWrongMd5() {
        recorder()
        val missing = js.call("OTAModule", "downloadOtaFile", """["$base/fw/none.bin","$md5","MAIN"]""")
        assertEquals("DOWNLOAD_ERROR", missing.code)
        // Thirty-two zeros have the length of an MD5 hex but do not match, so the download rejects
        // with the same code as a 404.
        val wrong = js.call("OTAModule", "downloadOtaFile", """["$base/fw/main.bin","${"0".repeat(32)}","MAIN"]""")
        assertEquals("DOWNLOAD_ERROR", wrong.code)
    }

    @Test
    fun transferAndTriggerRejectBadArguments() {
        val rec = recorder()
        // DSP is rejected as a target; MCU is accepted, but a missing path then rejects with
        // FILE_NOT_FOUND.
        assertEquals("INVALID_TARGET", js.call("OTAModule", "transferOtaFile", """["${rec.serial}","/x","DSP","$md5"]""").code)
        assertEquals("FILE_NOT_FOUND", js.call("OTAModule", "transferOtaFile", """["${rec.serial}","/nope.bin","MCU","$md5"]""").code)
        // An empty target list rejects with NO_TARGETS.
        assertEquals("NO_TARGETS", js.call("OTAModule", "triggerUpgrade", """["${rec.serial}",[]]""").code)
    }

    @Test
    fun triggerRejectsWhenTheDeviceRefusesTheUpgrade() {
        val rec = recorder()
        connect()
        // No MCU image was sent and checked, so the recorder refuses the trigger.
        assertEquals("UPGRADE_ERROR", js.call("OTAModule", "triggerUpgrade", """["${rec.serial}",["MCU"]]""").code)
    }

    @Test
    fun opusDecoderDecodesWhatConcentusEncoded() {
        recorder()
        // 20 ms of a 440 Hz tone at 16 kHz mono, CBR 64 kbit/s: 160-byte packets, as the module splits them.
        val enc = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO).apply { bitrate = 64000; useVBR = false }
        val packets = (0 until 3).map { f ->
            val pcm = ShortArray(320) { (8000 * Math.sin(2 * Math.PI * 440 * (f * 320 + it) / 16000)).toInt().toShort() }
            val out = ByteArray(400)
            // encode returns the number of bytes written, and copyOf trims the 400-byte buffer to
            // that length.
            out.copyOf(enc.encode(pcm, 0, 320, out, 0, out.size))
        }
        assertTrue(packets.all { it.size == 160 })
        val id = map(js.call("OpusDecoderModule", "createDecoder", "[16000,1]")).getString("decoderId")!!
        // The three packets are joined into one 480-byte blob, which the module splits back into
        // 160-byte packets.
        val opus = Base64.encodeToString(packets.reduce { a, b -> a + b }, Base64.NO_WRAP)
        val decoded = map(js.call("OpusDecoderModule", "decode", """["$id","$opus"]"""))
        // 3 frames × 320 samples = 960.
        assertEquals(960, decoded.getInt("sampleCount"))
        val pcm = ByteBuffer.wrap(Base64.decode(decoded.getString("pcm"), Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Samples 640 to 959 form the third frame; its peak must exceed 2000, against an input
        // amplitude of 8000.
        assertTrue((640 until 960).maxOf { Math.abs(pcm.get(it).toInt()) } > 2000)

        assertEquals(true, map(js.call("OpusDecoderModule", "destroyDecoder", """["$id"]""")).getBoolean("success"))
        // After destroy the id is gone, so decode rejects with DECODER_NOT_FOUND.
        assertEquals("DECODER_NOT_FOUND", js.call("OpusDecoderModule", "decode", """["$id","$opus"]""").code)
    }
}
