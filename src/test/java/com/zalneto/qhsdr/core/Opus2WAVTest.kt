/*
 * Encodes a 440 Hz tone into 25 Opus packets of fixed size with Concentus and writes them back to
 * back with no container. The test then checks that Opus2WAV.opus2PCM decodes each packet to 320
 * 16-bit samples at the expected level. It also checks that pcm2WAV puts a 44-byte RIFF header in
 * front of those bytes.
 */
package com.zalneto.qhsdr.core

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The device's recordings: headerless 160-byte Opus packets, 20 ms each, 16 kHz mono. */
class Opus2WAVTest {

    @Test
    fun opusPacketsBecomeWav() {
        val dir = Files.createTempDirectory("opus").toFile()
        val encoder = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
        encoder.bitrate = 64000 // 160 bytes per 20 ms
        // Without VBR the encoder keeps every packet at the requested 160 bytes, which the assert
        // below checks for each packet.
        encoder.useVBR = false
        val opus = File(dir, "a.opus")
        val packets = 25
        opus.outputStream().use { out ->
            for (p in 0 until packets) {
                // 320 samples make 20 ms at 16 kHz. The phase continues across packets through p *
                // 320 + i, and the amplitude is 8000.
                val pcm = ShortArray(320) { i -> (8000 * sin(2 * PI * 440 * (p * 320 + i) / 16000)).toInt().toShort() }
                val packet = ByteArray(160)
                assertEquals(160, encoder.encode(pcm, 0, 320, packet, 0, 160))
                out.write(packet)
            }
        }

        val pcm = File(dir, "a.pcm")
        Opus2WAV.opus2PCM(opus.path, pcm.path)
        // 25 packets × 320 samples × 2 bytes = 16000 bytes of PCM.
        assertEquals(packets * 320 * 2L, pcm.length())
        val samples = ByteBuffer.wrap(pcm.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var peak = 0
        // The first five frames, 1600 samples, are skipped before the peak is measured. The range
        // 4000 to 12000 brackets the amplitude of 8000.
        for (i in 320 * 5 until samples.limit()) peak = maxOf(peak, kotlin.math.abs(samples.get(i).toInt()))
        assertTrue("decoded tone peak $peak", peak in 4000..12000)

        val wav = File(dir, "a.wav")
        Opus2WAV.pcm2WAV(pcm, wav)
        val header = ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
        // In the standard 44-byte WAV header, offset 4 holds the data length plus 36, offset 24
        // the sample rate, and offset 40 the data length.
        assertEquals(pcm.length() + 36, header.getInt(4).toLong())
        assertEquals(16000, header.getInt(24))
        assertEquals(pcm.length(), header.getInt(40).toLong())
        assertEquals(pcm.length() + 44, wav.length())
    }
}
