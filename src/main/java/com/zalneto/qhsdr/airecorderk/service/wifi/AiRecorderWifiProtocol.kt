/*
 * Builds command frames for a recorder as lowercase, space-separated hex text ending in a newline,
 * sends them through a DeviceCommandChannel, and reads replies as text. Replies are read one
 * character at a time from a BufferedReader into a buffer. parseFrameFromBuffer then turns that
 * buffer into a textual Ack, a Data frame of decoded byte values, or Disconnected at end of
 * stream. The delete and transfer helpers look for an opcode in those integer token lists and take
 * the value right after it as a status.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import java.io.BufferedReader
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Utility functions for the AiRecorder WiFi control protocol.
 */
object AiRecorderWifiProtocol {

    /** The device hotspot's address; the system property recorder.wifi.host points it elsewhere. */
    val HOST: String get() = System.getProperty("recorder.wifi.host") ?: "192.168.43.1"
    const val DATA_PORT = 3005
    const val CONTROL_PORT = 3006

    /**
     * This is the same byte that requestFile sends, and the transfer-acknowledgement parsers
     * search replies for it.
     */
    private const val TRANSFER_OPCODE = 0x04
    private const val CONTROL_RESPONSE_TIMEOUT_MS = 8_000L
    private const val CONTROL_ACK_TIMEOUT_MS = 3_000L
    /**
     * isTransferCompleteFrame treats only this status as a finished transfer; any other status, or
     * none, counts as not complete.
     */
    const val TRANSFER_SUCCESS_STATUS = 0x02

    suspend fun requestFile(
        channel: DeviceCommandChannel,
        fileName: String,
    ): Response {
        // Send the file request command.
        val command = buildAsciiCommand(0x04, fileName)
        com.qihoo.smartvox.device.util.logI("AiRecorderWifiProtocol: [REQUEST] sending file request for $fileName (WiFi mode)")
        // The caller must start reading file data right after this send, because the Response
        // returned below carries no real status or size.
        channel.sendFrame(command)
        com.qihoo.smartvox.device.util.logI("AiRecorderWifiProtocol: [REQUEST] command sent, proceeding to data read loop immediately")

        // No response or ACK is awaited here; a placeholder response is returned.
        return Response(status = 1, size = -1, deleteAfter = false)
    }

    /**
     * Returns the status byte that follows the first 0x05 in the reply, for example 0 for a reply
     * of 05 00. It returns 1 if no ACK arrives within 3 s, if no 0x05 frame arrives within 8 s, or
     * if nothing follows the opcode.
     */
    suspend fun requestDelete(
        channel: DeviceCommandChannel,
        fileName: String,
    ): Int {
        // Delete command allows the device to remove the source file.
        val command = buildAsciiCommand(0x05, fileName)
        channel.sendFrame(command)

        if (!channel.awaitAck(CONTROL_ACK_TIMEOUT_MS)) {
            return 1
        }

        val frame = channel.awaitOpcode(0x05, CONTROL_RESPONSE_TIMEOUT_MS)
            ?: return 1

        val opcodeIndex = frame.indexOf(0x05)
        return frame.getOrNull(opcodeIndex + 1) ?: 1
    }

    suspend fun awaitTransferCompletion(
        channel: DeviceCommandChannel,
        timeoutMs: Long,
    ): TransferAck {
        // A missing frame gives received=false. A frame that arrived but cannot be parsed still
        // gives received=true, with a null status and the raw tokens kept for inspection.
        val frame = channel.awaitOpcode(TRANSFER_OPCODE, timeoutMs)
            ?: return TransferAck(received = false, status = null)
        return parseTransferAck(frame) ?: TransferAck(received = true, status = null, rawTokens = frame)
    }

    /**
     * Prefixes the UTF-8 bytes with a one-byte length, so a value is limited to 255 bytes and a
     * longer one fails the require with IllegalArgumentException. Example: cmd 0x04 with "a.wav"
     * gives "04 05 61 2e 77 61 76\n".
     */
    fun buildAsciiCommand(cmd: Byte, value: String): String {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        require(bytes.size <= 0xFF) { "payload too large" }
        val payload = ByteArray(bytes.size + 1)
        payload[0] = bytes.size.toByte()
        bytes.copyInto(payload, 1)
        return buildAsciiCommand(cmd, payload)
    }

    fun buildAsciiCommand(cmd: Byte, payload: ByteArray): String {
        val frame = ByteArray(payload.size + 1)
        frame[0] = cmd
        payload.copyInto(frame, 1)
        // Masking with 0xFF makes a negative byte such as -1 print as "ff" rather than as a
        // sign-extended value.
        val hex = frame.joinToString(separator = " ") { String.format("%02x", it.toInt() and 0xFF) }
        com.qihoo.smartvox.device.util.logI("AiRecorderWifiProtocol: [FRAME] cmd:0x${String.format("%02x", cmd.toInt() and 0xFF)}, hex result: $hex")
        return hex + "\n"
    }

    @Throws(IOException::class)
    fun readControlFrame(reader: BufferedReader, expectedOpcode: Int? = null): ControlFrame? {
        // Passing -1 turns off the deadline. The reader is polled every 5 ms until a frame, end of
        // stream or an interrupt.
        return readControlFrameInternal(reader, expectedOpcode, -1)
    }

    @Throws(IOException::class)
    fun readControlFrameWithTimeout(
        reader: BufferedReader,
        expectedOpcode: Int? = null,
        timeoutMs: Long,
    ): ControlFrame? {
        // A timeout of 0 polls once and returns null at once if nothing is ready or no whole frame
        // is buffered; a negative value behaves like readControlFrame.
        return readControlFrameInternal(reader, expectedOpcode, timeoutMs)
    }

    /**
     * The frame's byte-pair decoding is used if it holds the opcode. If not, every hex digit of
     * the raw text is read as its own value: raw "42" decodes to [0x42] with no 0x04, but per
     * digit it gives [4, 2], which matches opcode 4.
     */
    fun bytesMatching(frame: ControlFrame.Data, opcode: Int): List<Int>? {
        val expected = opcode and 0xFF
        if (expected in frame.bytes) return frame.bytes

        val normalized = buildString {
            for (ch in frame.raw) {
                if (ch.isHexChar()) append(ch)
            }
        }
        if (normalized.isEmpty()) return null
        val values = normalized.mapNotNull { ch -> ch.digitToIntOrNull(16) }
        return if (expected in values) values else null
    }

    fun isTransferCompleteFrame(tokens: List<Int>): Boolean {
        val ack = parseTransferAck(tokens) ?: return false
        return ack.status == TRANSFER_SUCCESS_STATUS
    }

    data class TransferAck(
        val received: Boolean,
        val status: Int?,
        val rawTokens: List<Int> = emptyList(),
    )

    data class Response(
        val status: Int,
        val size: Long,
        val deleteAfter: Boolean,
    )

    sealed class ControlFrame {
        data class Ack(val raw: String) : ControlFrame()
        data class Data(val raw: String, val bytes: List<Int>) : ControlFrame()
        object Disconnected : ControlFrame() {
            override fun toString(): String = "Disconnected"
        }
    }

    /**
     * Accepts two shapes. The first is the opcode as a token with the status after it: [0x04,
     * 0x02] gives status 2, and [0x04] alone gives a null status. The second is a single token
     * packing the opcode in its high nibble and the status in its low nibble: 0x42 gives opcode 4
     * and status 2. Empty or unmatched input gives null.
     */
    fun parseTransferAck(tokens: List<Int>): TransferAck? {
        if (tokens.isEmpty()) return null
        val opcodeIndex = tokens.indexOf(TRANSFER_OPCODE)
        if (opcodeIndex != -1) {
            val status = tokens.getOrNull(opcodeIndex + 1)
            return TransferAck(received = true, status = status, rawTokens = tokens)
        }

        if (tokens.size == 1) {
            val token = tokens.first()
            val status = token and 0x0F
            val opcode = (token shr 4) and 0x0F
            if (opcode == TRANSFER_OPCODE) {
                return TransferAck(received = true, status = status, rawTokens = tokens)
            }
        }
        return null
    }

    /**
     * Layout after the opcode: a status byte, four big-endian size bytes, then a flag that is 0x01
     * when deleteAfter is set. A frame shorter than that gives size -1, and a frame without the
     * opcode gives status 1.
     */
    private fun parseFetchResponse(frame: List<Int>): Response {
        val opcodeIndex = frame.indexOf(TRANSFER_OPCODE)
        if (opcodeIndex == -1) {
            return Response(status = 1, size = -1, deleteAfter = false)
        }
        val status = frame.getOrNull(opcodeIndex + 1) ?: 1
        val size = if (frame.size >= opcodeIndex + 6) {
            val b0 = frame[opcodeIndex + 2]
            val b1 = frame[opcodeIndex + 3]
            val b2 = frame[opcodeIndex + 4]
            val b3 = frame[opcodeIndex + 5]
            combineUint32(b0, b1, b2, b3)
        } else {
            -1L
        }
        val deleteAfter = frame.getOrNull(opcodeIndex + 6) == 0x01
        return Response(status = status, size = size, deleteAfter = deleteAfter)
    }

    @Throws(IOException::class)
    private fun readControlFrameInternal(
        reader: BufferedReader,
        expectedOpcode: Int?,
        timeoutMs: Long,
    ): ControlFrame? {
        val buffer = StringBuilder()
        val useTimeout = timeoutMs > 0
        // With no timeout the deadline is Long.MAX_VALUE, so only end of stream, a parsed frame or
        // an interrupt ends the loop.
        val deadline = if (useTimeout) System.currentTimeMillis() + timeoutMs else Long.MAX_VALUE

        // Polling mode returns before touching the reader, so a call with nothing buffered never
        // waits.
        if (timeoutMs == 0L && !reader.ready()) {
            return null
        }

        while (true) {
            if (useTimeout && System.currentTimeMillis() >= deadline) {
                return null
            }

            // Check if data is available
            if (!reader.ready()) {
                // Try to parse what we have in the buffer
                val parsed = parseFrameFromBuffer(buffer, expectedOpcode, allowIncomplete = true)
                // A Data frame is only returned early when it contains the expected opcode.
                // Otherwise its bytes stay in the buffer and reading continues, since
                // parseFrameFromBuffer with allowIncomplete keeps non-matching data.
                if (parsed != null &&
                    (parsed !is ControlFrame.Data || expectedOpcode == null || (expectedOpcode and 0xFF) in parsed.bytes)
                ) {
                    return parsed
                }

                // No data ready and buffer is incomplete.
                // If timeout is 0 (immediate/polling), return null
                if (timeoutMs == 0L) {
                    return null
                }

                // Wait for data but check deadline
                val remaining = if (useTimeout) deadline - System.currentTimeMillis() else 5L
                if (remaining <= 0) return null

                val sleepTime = minOf(remaining, 5L)
                try {
                    Thread.sleep(sleepTime)
                } catch (e: InterruptedException) {
                    // The interrupt flag is restored so callers further up can still see the
                    // interruption after this null return.
                    Thread.currentThread().interrupt()
                    return null
                }
                continue
            }

            // Data is ready, read it
            val value = reader.read()
            if (value == -1) {
                val pending = parseFrameFromBuffer(buffer, expectedOpcode, allowIncomplete = false)
                // At end of stream any buffered frame is returned first; only an empty or unusable
                // buffer reports Disconnected.
                return pending ?: ControlFrame.Disconnected
            }

            val ch = value.toChar()
            if (!ch.isWhitespace()) {
                val hex = String.format("%02x", value)
                com.qihoo.smartvox.device.util.logI("AiRecorderWifiProtocol: [CONTROL RAW] char='$ch' (0x$hex)")
            }
            when {
                // A line end finalizes the buffer. A frame that is unusable or lacks the expected
                // opcode is discarded by parseFrameFromBuffer and reading goes on.
                ch == '\n' || ch == '\r' -> {
                    val parsed = parseFrameFromBuffer(buffer, expectedOpcode, allowIncomplete = false)
                    if (parsed != null) return parsed
                }

                ch.isWhitespace() -> {
                    val parsed = parseFrameFromBuffer(buffer, expectedOpcode, allowIncomplete = false)
                    if (parsed != null) return parsed
                }

                // An x drops what came before it, so in a "0x04" token the leading 0 is cleared
                // and only 04 is kept.
                ch == 'x' || ch == 'X' -> buffer.clear()

                ch.isHexChar() -> {
                    buffer.append(ch)
                    // Check for completion if no more data immediately available
                    if (!reader.ready()) {
                        val parsed = parseFrameFromBuffer(buffer, expectedOpcode, allowIncomplete = true)
                        if (parsed != null &&
                            (parsed !is ControlFrame.Data || expectedOpcode == null || (expectedOpcode and 0xFF) in parsed.bytes)
                        ) {
                            return parsed
                        }
                    }
                }

                // Letters of a textual acknowledgement ("ACK", "OK") are kept for the word check.
                ch.uppercaseChar() == 'K' || ch.uppercaseChar() == 'O' -> buffer.append(ch)

                else -> buffer.clear()
            }
        }
    }

    private fun parseFrameFromBuffer(
        buffer: StringBuilder,
        expectedOpcode: Int?,
        allowIncomplete: Boolean,
    ): ControlFrame? {
        if (buffer.isEmpty()) {
            return null
        }
        val raw = buffer.toString()
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            if (!allowIncomplete) buffer.clear()
            return null
        }

        val normalized = trimmed.uppercase(Locale.ROOT)
        // The check ignores case, so "ack", "Ack" and "ok" all become Ack. The Ack keeps the
        // trimmed original text.
        if (normalized == "ACK" || normalized == "OK") {
            buffer.clear()
            return ControlFrame.Ack(trimmed)
        }
        // A partial "ACK" may still be arriving, so it is not read as hex yet.
        if (allowIncomplete && "ACK".startsWith(normalized)) {
            return null
        }

        val hexBuilder = StringBuilder()
        for (ch in trimmed) {
            if (ch.isHexChar()) {
                hexBuilder.append(ch)
            }
        }

        if (hexBuilder.isEmpty()) {
            if (!allowIncomplete) buffer.clear()
            return null
        }

        val hex = hexBuilder.toString()
        // An odd count of digits means the last pair may still be arriving. A final parse instead
        // decodes the odd digit on its own.
        if (allowIncomplete && hex.length % 2 != 0) {
            // Incomplete data, return null to keep reading
            return null
        }

        val bytes = decodeHexDigits(hex, expectedOpcode)
        // Partial parses accept any decoded bytes, and the caller checks the opcode. Final parses
        // keep data only when no opcode is expected or the opcode is present.
        if (bytes != null && (expectedOpcode == null || (expectedOpcode and 0xFF) in bytes || allowIncomplete)) {
            buffer.clear()
            return ControlFrame.Data(trimmed, bytes)
        }

        if (!allowIncomplete) buffer.clear()
        return null
    }

    private fun decodeHexDigits(digits: String, expectedOpcode: Int?): List<Int>? {
        if (digits.isEmpty()) return null

        val bytes = mutableListOf<Int>()
        var idx = 0
        while (idx + 1 < digits.length) {
            val value = digits.substring(idx, idx + 2).toIntOrNull(16) ?: break
            bytes.add(value)
            idx += 2
        }
        // A trailing odd digit becomes a value by itself, so "042" decodes to [0x04, 0x2].
        if (idx < digits.length) {
            val value = digits.substring(idx, idx + 1).toIntOrNull(16) ?: return null
            bytes.add(value)
        }

        if (expectedOpcode != null && (expectedOpcode and 0xFF) !in bytes) {
            // This fallback reads each digit as one value. It is used only when the byte pairs
            // miss the opcode and the digits contain it.
            val altBytes = digits.mapNotNull { it.digitToIntOrNull(16) }
            if (altBytes.isNotEmpty() && (expectedOpcode and 0xFF) in altBytes) {
                return altBytes
            }
        }

        return if (bytes.isNotEmpty()) bytes else null
    }

    /**
     * Big-endian: bytes 00 01 00 00 give 65536. Masking each input to 8 bits and working in Long
     * keeps values above 2^31 positive.
     */
    private fun combineUint32(b0: Int, b1: Int, b2: Int, b3: Int): Long {
        return ((b0.toLong() and 0xFF) shl 24) or
                ((b1.toLong() and 0xFF) shl 16) or
                ((b2.toLong() and 0xFF) shl 8) or
                (b3.toLong() and 0xFF)
    }

    /**
     * Only ASCII digits and the letters A–F in either case count, so the K and O of ACK/OK are
     * kept out of hex decoding.
     */
    private fun Char.isHexChar(): Boolean {
        return (this in '0'..'9') || (this in 'A'..'F') || (this in 'a'..'f')
    }
}
