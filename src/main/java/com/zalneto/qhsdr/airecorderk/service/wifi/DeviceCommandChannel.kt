/*
 * Keeps one TCP connection to a device for ASCII control frames. open connects, optionally bound
 * to a given Network, and starts a background loop that parses incoming frames and publishes them
 * on a shared flow. sendFrame writes commands, and callers then wait for a reply with awaitOpcode
 * or awaitAck; these read the replay first, which sendFrame clears, so only frames after the
 * latest send count. Transfer acks found in data frames go to waiters in registration order, or
 * are queued until expectTransferAck asks. mutex guards the connection fields and ackMutex guards
 * the two ack queues.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import android.net.Network
import com.qihoo.smartvox.device.util.logD
import com.qihoo.smartvox.device.util.logI
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * scope owns the read loop, so cancelling scope also stops reading.
 */
class DeviceCommandChannel(
    private val host: String,
    private val port: Int,
    private val scope: CoroutineScope
) {
    /**
     * socket, writer and reader are set by open and cleared by close, always while holding mutex.
     */
    private var socket: Socket? = null
    private var writer: BufferedWriter? = null
    private var reader: BufferedReader? = null
    /**
     * A live socket is only reused by open while this loop is still active.
     */
    private var readJob: Job? = null
    private val mutex = Mutex()
    /**
     * Replay of 16 lets a late collector, including the zero-timeout checks below, see the frames
     * received since the last send. DROP_OLDEST keeps emit from suspending, so a slow collector
     * never stalls the read loop.
     */
    private val _frames = MutableSharedFlow<AiRecorderWifiProtocol.ControlFrame>(replay = 16, extraBufferCapacity = 128, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val frames = _frames.asSharedFlow()
    /**
     * Separate from mutex, so matching acks in the read loop never waits behind a send or open
     * that holds mutex.
     */
    private val ackMutex = Mutex()
    /** Pending transfer ack waiters. */
    private val pendingTransferAcks = mutableListOf<CompletableDeferred<AiRecorderWifiProtocol.TransferAck>>()
    /** Queue of TransferAck frames that arrived before any waiter was registered. */
    private val bufferedTransferAcks = ArrayDeque<AiRecorderWifiProtocol.TransferAck>()

    /**
     * Tries up to four connects (maxRetries plus one) and throws the last failure if all fail.
     */
    suspend fun open(timeoutMs: Int, network: Network? = null) {
        mutex.withLock {
            // Socket.isConnected stays true after the link dies, so the reader check is what
            // detects a dead connection.
            if (socket?.isConnected == true && readJob?.isActive == true) return
            socket?.let { runCatching { it.close() } }
            
            withContext(Dispatchers.IO) {
                val maxRetries = 3
                var lastException: Exception? = null
                
                // return@withContext ends the retries on the first success.
                repeat(maxRetries + 1) { attempt ->
                    try {
                        logD("DeviceCommandChannel: attempting to connect to $host:$port (attempt ${attempt + 1})...")
                        val newSocket = Socket()
                        // AP connect: bind socket to the WiFi network so traffic goes through it
                        if (network != null) {
                            logD("DeviceCommandChannel: Binding socket to network $network")
                            network.bindSocket(newSocket)
                        }
                        // timeoutMs bounds each attempt separately; by Socket semantics 0 means
                        // wait without limit.
                        newSocket.connect(InetSocketAddress(host, port), timeoutMs)
                        // Disables Nagle's algorithm so short command lines are sent without
                        // waiting to be coalesced.
                        newSocket.tcpNoDelay = true
                        socket = newSocket
                        logD("DeviceCommandChannel: socket connected to $host:$port, local=${newSocket.localAddress}:${newSocket.localPort}")
                        writer = BufferedWriter(
                            OutputStreamWriter(
                                newSocket.getOutputStream(),
                                StandardCharsets.US_ASCII
                            )
                        )
                        reader = BufferedReader(
                            InputStreamReader(
                                newSocket.getInputStream(),
                                StandardCharsets.US_ASCII
                            )
                        )
                        // Must run after reader is assigned, because startReader captures the
                        // current reader.
                        startReader()
                        logD("DeviceCommandChannel: socket connected successfully on attempt ${attempt + 1}")
                        return@withContext
                    } catch (e: Exception) {
                        lastException = e
                        logD("DeviceCommandChannel: socket connection failed on attempt ${attempt + 1}: ${e.message}")
                        // No cleanup or delay after the final attempt. Delays grow as 1000, 2000,
                        // then 3000 ms, so waits alone add up to 6 s.
                        if (attempt < maxRetries) {
                            socket?.let { runCatching { it.close() } }
                            socket = null
                            writer = null
                            reader = null
                            delay((attempt + 1) * 1000L)
                        }
                    }
                }
                throw lastException ?: Exception("Failed to connect after $maxRetries retries")
            }
        }
    }

    /**
     * Cancelling the old job does not interrupt a blocking read; closing the socket in close or
     * open makes that read throw instead.
     */
    private fun startReader() {
        readJob?.cancel()
        val bufferedReader = reader ?: return
        readJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Any exception from reading ends the loop after publishing Disconnected, so
                // collectors learn the link is gone.
                val frame = runCatching { AiRecorderWifiProtocol.readControlFrame(bufferedReader) }.getOrElse {
                    _frames.emit(AiRecorderWifiProtocol.ControlFrame.Disconnected)
                    return@launch
                }
                if (frame != null) {
                    // Ack matching runs before emit, so a transfer-ack waiter is completed before
                    // flow collectors see the frame.
                    if (frame is AiRecorderWifiProtocol.ControlFrame.Data) {
                        handleTransferAckFrame(frame)
                    }
                    _frames.emit(frame)
                    logI("DeviceCommandChannel: [RECEIVE] control frame: $frame")
                } else {
                    // No frame read yet, wait briefly before retry
                    delay(10)
                }
            }
        }
    }

    suspend fun sendAsciiCommand(cmd: Byte, payload: ByteArray) {
        // Masking with 0xFF prints negative bytes as two hex digits, e.g. -1 becomes FF.
        val cmdHex = "%02X".format(cmd.toInt() and 0xFF)
        val payloadHex = payload.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
        socket?.isConnected
        socket?.isClosed
        logI("DeviceCommandChannel: [SEND] cmd=0x$cmdHex, payload=[$payloadHex], host=$host:$port")
        
        val command = AiRecorderWifiProtocol.buildAsciiCommand(cmd, payload)
        // Newlines are shown as <LF> so the whole frame stays on one log line.
        logI("DeviceCommandChannel: [SEND] frame=\"${command.replace("\n", "<LF>")}\"")
        sendFrame(command)
        logI("DeviceCommandChannel: [SEND] SENT to $host:$port")
    }

    /**
     * Throws IllegalStateException until open succeeds. Holding mutex keeps writes from
     * interleaving with each other or with open and close.
     */
    suspend fun sendFrame(frame: String) {
        mutex.withLock {
            val currentWriter = writer ?: throw IllegalStateException("command channel not open")
            // Frames from before this command are not its reply: the waits below must not take them.
            _frames.resetReplayCache()
            // Writing after the reset matters: a fast reply arriving during the write stays in the
            // replay for the waits.
            withContext(Dispatchers.IO) {
                currentWriter.write(frame)
                currentWriter.flush()
            }
        }
    }

    /**
     * Returns the matched bytes from a Data frame, or null if none arrives in time.
     */
    suspend fun awaitOpcode(opcode: Int, timeoutMs: Long): List<Int>? {
        if (timeoutMs <= 0L) {
            // With no wait, the newest matching frame in the replay is returned, or null if none
            // matches.
            return frames.replayCache
                .asSequence()
                .filterIsInstance<AiRecorderWifiProtocol.ControlFrame.Data>()
                .mapNotNull { AiRecorderWifiProtocol.bytesMatching(it, opcode) }
                .lastOrNull()
        }
        // Replayed frames are seen first, so a match received since the last send returns at once.
        return withTimeoutOrNull(timeoutMs) {
            // A collector gets the replay oldest first, so this returns the earliest match since
            // the last send. The zero-timeout path above returns the latest one instead.
            frames
                .filterIsInstance<AiRecorderWifiProtocol.ControlFrame.Data>()
                .mapNotNull { AiRecorderWifiProtocol.bytesMatching(it, opcode) }
                .first()
        }
    }

    /**
     * Wait for an Ack control frame from the device. With a non-positive timeout
     * only the replay cache is checked.
     */
    suspend fun awaitAck(timeoutMs: Long): Boolean {
        if (timeoutMs <= 0L) {
            return frames.replayCache.any { it is AiRecorderWifiProtocol.ControlFrame.Ack }
        }
        // As with awaitOpcode, an Ack received since the last send satisfies this at once.
        val result = withTimeoutOrNull(timeoutMs) {
            frames.filterIsInstance<AiRecorderWifiProtocol.ControlFrame.Ack>().first()
        }
        // null here means the timeout expired before any Ack frame arrived.
        return result != null
    }

    /**
     * Wait for a transfer ack frame.
     *
     * If a TransferAck arrived before this call, a deferred already completed with
     * the oldest buffered ack is returned. Otherwise, a CompletableDeferred is
     * registered and returned. Call [clearTransferAck] with the deferred returned
     * here to clean up if the waiter is no longer needed.
     */
    suspend fun expectTransferAck(): CompletableDeferred<AiRecorderWifiProtocol.TransferAck> = ackMutex.withLock {
        // Check buffer first — a TransferAck may have already arrived.
        if (bufferedTransferAcks.isNotEmpty()) {
            // FIFO: two acks buffered as A then B are handed out as A, then B.
            val buffered = bufferedTransferAcks.removeFirst()
            logD("DeviceCommandChannel: replaying buffered transfer ack tokens=${buffered.rawTokens}")
            return@withLock CompletableDeferred<AiRecorderWifiProtocol.TransferAck>().apply { complete(buffered) }
        }
        // handleTransferAckFrame completes pending waiters in the order they were added here.
        CompletableDeferred<AiRecorderWifiProtocol.TransferAck>()
            .also {
                pendingTransferAcks += it
                logD("DeviceCommandChannel: queued transfer ack waiter, pending=${pendingTransferAcks.size}")
            }
    }

    /** Remove a completed/abandoned TransferAck waiter. */
    suspend fun clearTransferAck(deferred: CompletableDeferred<AiRecorderWifiProtocol.TransferAck>) {
        val removed = ackMutex.withLock {
            pendingTransferAcks.remove(deferred).also { wasRemoved ->
                if (wasRemoved) {
                    logD("DeviceCommandChannel: cleared transfer ack waiter, remaining=${pendingTransferAcks.size}")
                }
            }
        }
        // A waiter already taken by handleTransferAckFrame is no longer listed, so removed is
        // false and it is left to be completed rather than cancelled.
        if (removed && !deferred.isCompleted) {
            deferred.cancel()
        }
    }

    /** Clear all buffered transfer acks. */
    suspend fun clearBufferedAcks() {
        // Afterwards, the next expectTransferAck registers a fresh waiter instead of getting an
        // older ack at once.
        ackMutex.withLock {
            if (bufferedTransferAcks.isNotEmpty()) {
                val count = bufferedTransferAcks.size
                bufferedTransferAcks.clear()
                logD("DeviceCommandChannel: cleared $count buffered transfer acks")
            }
        }
    }

    /**
     * Each close is wrapped on its own, so one failure does not skip the rest. The nulled fields
     * make sendFrame throw until open runs again.
     */
    suspend fun close() {
        mutex.withLock {
            readJob?.cancel()
            readJob = null
            writer?.let { runCatching { it.close() } }
            reader?.let { runCatching { it.close() } }
            socket?.let { runCatching { it.close() } }
            writer = null
            reader = null
            socket = null
        }
    }

    /**
     * Data frames that parseTransferAck rejects are only logged here and are still published by
     * the caller.
     */
    private suspend fun handleTransferAckFrame(frame: AiRecorderWifiProtocol.ControlFrame.Data) {
        val ack = AiRecorderWifiProtocol.parseTransferAck(frame.bytes) ?: run {
            logD("DeviceCommandChannel: data frame not transfer ack raw=${frame.raw} tokens=${frame.bytes}")
            return
        }
        // Example: with one waiter pending and two acks arriving, the first ack completes the
        // waiter, the second is buffered, and the next expectTransferAck returns it already
        // completed.
        val waiter = ackMutex.withLock {
            if (pendingTransferAcks.isNotEmpty()) {
                logD("DeviceCommandChannel: completing transfer ack waiter tokens=${ack.rawTokens}")
                pendingTransferAcks.removeAt(0)
            } else {
                bufferedTransferAcks.addLast(ack)
                logD("DeviceCommandChannel: buffered transfer ack tokens=${ack.rawTokens}")
                null
            }
        }
        // Completion happens outside ackMutex, so code resumed by the waiter can take the lock
        // again without waiting on this call.
        if (waiter != null && !waiter.isCompleted) {
            waiter.complete(ack)
        }
    }
}
