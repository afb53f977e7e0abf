/*
 * Runs Wi-Fi downloads from the recorder as a series of suspend calls. openDataSocket comes first,
 * then downloadSingle for each file, and cancel or release to stop. downloadFiles passes the list
 * and this manager to downloadFilesFlow. Requests and transfer acks go through
 * DeviceCommandChannel, file bytes go through dataSocket, and progress leaves as FileSyncEvents on
 * events. The open socket, the upload-switch flag and the cancel flag are shared by these calls,
 * and cancel may arrive from another thread while a download is reading.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import android.content.Context
import android.net.Network
import com.qihoo.smartvox.device.util.logI
import com.zalneto.qhsdr.airecorderk.SafeStreamFileSaver
import com.zalneto.qhsdr.device.SyncTask
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the data socket (port 3005) and downloads files over it, one at a time.
 *
 * Per file: "04 len name" goes out on the control channel (3006); the device then writes the
 * file's raw bytes, with no header, on the data socket, which stays open from file to file, and
 * reports the end with a transfer ack ("04 02" = done) on the control channel. At most the
 * expected size (the file list's size) is read for a file, so the next file's bytes are never
 * taken. Bytes go to "<name>.part" through [SafeStreamFileSaver], renamed to "<name>" when done.
 * The fetch names no offset, so the device always sends from byte 0: a resumed task
 * (curLength > 0) keeps its .part and skips that many incoming bytes.
 */
class WifiFileSyncManager(
    val context: Context,
    private val commandChannel: DeviceCommandChannel,
    private val scope: CoroutineScope,
) {

    /**
     * Times are in milliseconds. Reads time out every 200 ms so the loop can check stop, cancel
     * and the ack. A file fails after 15 s with no bytes, and the ack is awaited for 5 s after the
     * last byte.
     */
    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000
        const val CONNECT_RETRIES = 3
        const val READ_POLL_MS = 200
        const val DATA_IDLE_TIMEOUT_MS = 15_000L
        const val ACK_TIMEOUT_MS = 5_000L
        const val BUFFER_SIZE = 16 * 1024
    }

    /**
     * downloadSingle emits FileStarted, Progress through ProgressThrottler, Warning and
     * FileCompleted. Its failures come back as a DownloadResult instead of an event.
     */
    sealed class FileSyncEvent {
        data class FileStarted(val task: SyncTask, val expected: Long) : FileSyncEvent()
        data class Progress(val task: SyncTask, val bytes: Long, val expected: Long) : FileSyncEvent()
        data class FileCompleted(val task: SyncTask) : FileSyncEvent()
        data class Warning(val message: String) : FileSyncEvent()
        data class Error(val task: SyncTask, val reason: String) : FileSyncEvent()
        data class WorkflowFailed(val reason: String) : FileSyncEvent()
        data class Completed(val files: List<SyncTask>) : FileSyncEvent()
    }

    /** fatal ends the whole run: the data socket is gone. */
    data class DownloadResult(val success: Boolean, val reason: String? = null, val fatal: Boolean = false)

    /**
     * With no replay, a collector gets only events emitted after it subscribes. When 256 events
     * are waiting for a slow collector the oldest are dropped, so emit never suspends or fails.
     */
    private val _events = MutableSharedFlow<FileSyncEvent>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<FileSyncEvent> = _events.asSharedFlow()

    @Volatile
    private var dataSocket: Socket? = null
    /**
     * Whether 0A 01 has gone out on the current data socket. It is cleared for each new socket and
     * by release.
     */
    private val channelSwitchSent = AtomicBoolean(false)
    /**
     * Only openDataSocket clears this, and only when it makes a new socket.
     */
    private val cancelled = AtomicBoolean(false)

    fun emit(event: FileSyncEvent) {
        _events.tryEmit(event)
    }

    /** Connects to the device's data port, bound to [network] when given; an open socket is kept. */
    suspend fun openDataSocket(network: Network? = null) = withContext(Dispatchers.IO) {
        dataSocket?.let { if (it.isConnected && !it.isClosed) return@withContext }
        cancelled.set(false)
        var last: Exception? = null
        // Up to three attempts, pausing 1 s after the first failure and 2 s after the second. The
        // last error is then thrown.
        repeat(CONNECT_RETRIES) { attempt ->
            val socket = Socket()
            try {
                network?.bindSocket(socket)
                socket.connect(InetSocketAddress(AiRecorderWifiProtocol.HOST, AiRecorderWifiProtocol.DATA_PORT), CONNECT_TIMEOUT_MS)
                socket.soTimeout = READ_POLL_MS
                dataSocket = socket
                // A new data connection needs its own 0A 01.
                channelSwitchSent.set(false)
                logI("WifiFileSyncManager: data socket connected on attempt ${attempt + 1}")
                return@withContext
            } catch (e: Exception) {
                last = e
                runCatching { socket.close() }
                logI("WifiFileSyncManager: data socket attempt ${attempt + 1} failed: ${e.message}")
                if (attempt < CONNECT_RETRIES - 1) delay((attempt + 1) * 1000L)
            }
        }
        throw last ?: IOException("data socket not opened")
    }

    fun isChannelSwitchCommandSent(): Boolean = channelSwitchSent.get()

    /** "0A 01" on the control channel: the device uploads over Wi-Fi from now on. */
    suspend fun sendUploadChannelSwitch() {
        commandChannel.sendAsciiCommand(0x0A, byteArrayOf(0x01))
        // Set only after the send returns, so a failed send leaves it false and the next resumed
        // file tries again.
        channelSwitchSent.set(true)
    }

    suspend fun downloadFiles(files: List<SyncTask>, outputDir: File, stopSignal: AtomicBoolean) =
        downloadFilesFlow(files, this, outputDir, stopSignal)

    suspend fun downloadSingle(
        task: SyncTask,
        dir: File,
        index: Int,
        total: Int,
        stopSignal: AtomicBoolean,
    ): DownloadResult = withContext(Dispatchers.IO) {
        // A missing name fails just this file. A missing socket is fatal, since no later file
        // could be read either.
        val name = task.fileInfo.fileName
            ?: return@withContext fail(task, "no file name", fatal = false)
        val socket = dataSocket?.takeIf { it.isConnected && !it.isClosed }
            ?: return@withContext fail(task, "data socket not open", fatal = true)
        val expected = task.fileInfo.fileSize
        logI("WifiFileSyncManager: [${index + 1}/$total] $name expected=$expected resumeFrom=${task.curLength}")

        if (task.curLength > 0 && !channelSwitchSent.get()) {
            sendUploadChannelSwitch()
        }
        val saver = SafeStreamFileSaver(dir, name, mainDispatcher = Dispatchers.IO)
        // Resumes only when the task asks to and the saved part is no longer than the file:
        // curLength 5000, resumeOffset 4096 and expected 10000 give skip 4096. Otherwise skip is
        // whatever prepareForRemoteStart(0) returns.
        val skip = if (task.curLength > 0 && saver.resumeOffset <= expected) {
            saver.resumeOffset
        } else {
            saver.prepareForRemoteStart(0)
        }
        task.curLength = skip
        emit(FileSyncEvent.FileStarted(task, expected))
        val throttler = ProgressThrottler(task, expected, emitFn = ::emit)
        throttler.emitInitialProgress()

        // Stale acks are dropped and the waiter is registered before the request goes out. This
        // way an earlier file's ack is not taken, and a quick ack for this file is not missed.
        commandChannel.clearBufferedAcks()
        val ackWaiter = commandChannel.expectTransferAck()
        try {
            try {
                AiRecorderWifiProtocol.requestFile(commandChannel, name)
            } catch (e: Exception) {
                saver.close()
                return@withContext fail(task, "request failed: ${e.message}", fatal = true)
            }

            val input = socket.getInputStream()
            val buf = ByteArray(BUFFER_SIZE)
            var received = 0L
            var idleSince = System.currentTimeMillis()
            // With a size of 0 or less the loop has no byte target. It ends only on the ack, a
            // failure or a stop.
            while (expected <= 0 || received < expected) {
                if (stopSignal.get() || cancelled.get()) {
                    saver.close()
                    return@withContext fail(task, "cancelled", fatal = false)
                }
                // Reads are capped at the bytes still due: with expected 20000, the second read
                // asks for 20000 - 16384 = 3616.
                val want = if (expected > 0) minOf(buf.size.toLong(), expected - received).toInt() else buf.size
                val n = try {
                    input.read(buf, 0, want)
                } catch (e: SocketTimeoutException) {
                    // The device reported the end and nothing more is coming.
                    if (ackWaiter.isCompleted) break
                    // idleSince moves on with every read that returns data, so only 15 s of
                    // silence fails the file.
                    if (System.currentTimeMillis() - idleSince > DATA_IDLE_TIMEOUT_MS) {
                        saver.close()
                        return@withContext fail(task, "no data for ${DATA_IDLE_TIMEOUT_MS / 1000} s", fatal = false)
                    }
                    continue
                } catch (e: IOException) {
                    saver.close()
                    return@withContext fail(task, "data socket: ${e.message}", fatal = true)
                }
                if (n < 0) {
                    saver.close()
                    return@withContext fail(task, "data socket closed", fatal = true)
                }
                idleSince = System.currentTimeMillis()
                // Bytes already in the .part are read but not saved. With skip 4096 and a first
                // read of 16384, from is 4096 and 12288 bytes are appended; once received is past
                // skip, from is 0.
                val from = if (received < skip) minOf(n.toLong(), skip - received).toInt() else 0
                if (n > from) saver.append(buf, from, n - from)
                received += n
                throttler.onProgress(received)
            }

            val ack = withTimeoutOrNull(ACK_TIMEOUT_MS) { awaitTransferAck(ackWaiter) }
            val complete = expected > 0 && received >= expected
            // A success ack needs every expected byte, or an unknown size. All bytes with no ack
            // passes with a Warning. Anything else fails this file only, such as a success ack
            // after 3000 of 5000 bytes.
            when {
                ack?.status == AiRecorderWifiProtocol.TRANSFER_SUCCESS_STATUS && (complete || expected <= 0) -> Unit
                ack == null && complete -> emit(FileSyncEvent.Warning("no transfer ack for $name"))
                else -> {
                    saver.close()
                    return@withContext fail(task, "transfer status ${ack?.status} after $received of $expected bytes", fatal = false)
                }
            }
            saver.complete()
            throttler.flushFinal(received)
            task.isComplete = true
            task.isError = false
            emit(FileSyncEvent.FileCompleted(task))
            DownloadResult(success = true)
        } finally {
            // Runs on every path out, failures included, so this file's waiter is removed before
            // the next file registers its own.
            commandChannel.clearTransferAck(ackWaiter)
        }
    }

    private fun fail(task: SyncTask, reason: String, fatal: Boolean): DownloadResult {
        task.isError = true
        task.errorMsg = reason
        return DownloadResult(success = false, reason = reason, fatal = fatal)
    }

    /** Stops a running download and closes the data socket. */
    fun cancel() {
        // Closing the socket makes a blocked read throw, which returns a fatal result. Between
        // reads, the loop sees the flag and returns cancelled.
        cancelled.set(true)
        dataSocket?.let { runCatching { it.close() } }
        dataSocket = null
    }

    fun release() {
        cancel()
        // Unlike cancel, release also clears the switch flag, so the next socket sends it again.
        channelSwitchSent.set(false)
    }
}
