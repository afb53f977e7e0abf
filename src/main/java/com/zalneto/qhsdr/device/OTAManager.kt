/*
 * Drives a firmware update for a recorder device over its command session. transferFiles works
 * through the files in order: it sends a prepare command with the file's MD5, streams the file in
 * fixed-size chunks, then sends a finalize command. triggerUpgrade then sends one trigger command
 * per target. Every command goes through awaitCommand, which submits it through CommandUtils on
 * the manager's scope and suspends until the first Success or Failure callback or the timeout.
 * Steps run strictly one after another, so any failure stops the remaining files or targets, and
 * progress goes to an optional Listener with zero-based indices.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.airecorderk.CommandUtils
import com.zalneto.qhsdr.airecorderk.sdk.OtaTarget
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandResult
import com.zalneto.qhsdr.airecorderk.service.device.DeviceEvent
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.airecorderk.service.record.RecorderService
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/**
 * The scope hosts the submitted command jobs, and its SupervisorJob keeps one failing job from
 * cancelling the others. serviceProvider is called again on every public call, so a service that
 * becomes available later is picked up.
 */
class OTAManager(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val serviceProvider: () -> RecorderService? = { RecorderServiceBridge.currentService() }
) {

    // Every method has an empty default body, so implementers override only what they need.
    // Progress calls made inside the chunk loop run on Dispatchers.IO.
    interface Listener {
        fun onPrepareStart(target: OtaTarget, fileIndex: Int, totalFiles: Int) {}
        fun onPrepareSuccess(target: OtaTarget, fileIndex: Int, totalFiles: Int) {}
        fun onTransferProgress(
            target: OtaTarget,
            bytesSent: Long,
            totalBytes: Long,
            fileIndex: Int,
            totalFiles: Int
        ) {}

        fun onFinalizeStart(target: OtaTarget, fileIndex: Int, totalFiles: Int) {}
        fun onFinalizeResult(target: OtaTarget, success: Boolean, fileIndex: Int, totalFiles: Int) {}
        fun onUpgradeTrigger(target: OtaTarget, position: Int, totalTargets: Int) {}
        fun onUpgradeResult(target: OtaTarget, success: Boolean, position: Int, totalTargets: Int) {}
    }

    // An open, empty implementation that callers can subclass to override selected callbacks.
    open class SimpleListener : Listener

    // md5 must be 32 hex characters after trimming, which parseMd5 enforces before the prepare
    // command is sent.
    data class OtaFile(
        val target: OtaTarget,
        val file: File,
        val md5: String
    )

    suspend fun transferFiles(
        deviceSn: String,
        files: List<OtaFile>,
        listener: Listener? = null,
        chunkDelayMillis: Long = DEFAULT_CHUNK_DELAY_MS,
        chunkCommandTimeoutMillis: Long = DEFAULT_COMMAND_TIMEOUT_MS,
        prepareTimeoutMillis: Long = DEFAULT_PREPARE_TIMEOUT_MS,
        finalizeTimeoutMillis: Long = DEFAULT_FINALIZE_TIMEOUT_MS,
        fileCheckTimeoutMillis: Long = DEFAULT_FILE_CHECK_TIMEOUT_MS
    ) {
        /**
         * An empty list returns before the service lookup, so nothing is thrown even when no
         * service exists.
         */
        if (files.isEmpty()) return
        val service = serviceProvider() ?: throw OtaException("RecorderService unavailable")
        val session = service.getSession(deviceSn)
            ?: throw OtaException("Device session not found for $deviceSn")
        /**
         * Readiness is checked once before the loop and not again between files.
         */
        if (!session.isReady) throw OtaException("Device session is not ready")

        files.forEachIndexed { index, ota ->
            listener?.onPrepareStart(ota.target, index, files.size)
            // A malformed hash throws here, after onPrepareStart but before any command is sent
            // for this file.
            val md5Bytes = parseMd5(ota.md5)
            // A prepare failure or timeout propagates straight out, and no listener call reports
            // it.
            awaitCommand(
                service = service,
                deviceSn = deviceSn,
                command = DeviceCommand.OtaPrepare(
                    target = ota.target,
                    md5 = md5Bytes
                ),
                timeoutMillis = prepareTimeoutMillis
            )
            listener?.onPrepareSuccess(ota.target, index, files.size)
            transferFileChunks(
                service = service,
                deviceSn = deviceSn,
                otaFile = ota,
                fileIndex = index,
                totalFiles = files.size,
                listener = listener,
                chunkDelayMillis = chunkDelayMillis,
                chunkCommandTimeoutMillis = chunkCommandTimeoutMillis
            )
            listener?.onFinalizeStart(ota.target, index, files.size)
            // runCatching also catches the timeout, so a failed or late finalize reply becomes
            // success = false and reaches the listener before the throw.
            val finalizeResult = runCatching {
                awaitCommand(
                    service = service,
                    deviceSn = deviceSn,
                    command = DeviceCommand.OtaFinalize,
                    timeoutMillis = finalizeTimeoutMillis
                )
            }
            val success = finalizeResult.isSuccess
            listener?.onFinalizeResult(ota.target, success, index, files.size)
            if (!success) {
                // The original finalize error is dropped. Callers see only this OtaException, and
                // later files are never processed.
                throw OtaException("MD5 校验失败 (${ota.target})")
            }
        }
    }

    suspend fun triggerUpgrade(
        deviceSn: String,
        targets: List<OtaTarget>,
        listener: Listener? = null,
        upgradeTimeoutMillis: Long = DEFAULT_UPGRADE_TIMEOUT_MS
    ) {
        if (targets.isEmpty()) return
        // Unlike transferFiles, no session lookup or readiness check happens here; submission
        // problems surface through awaitCommand instead.
        val service = serviceProvider() ?: throw OtaException("RecorderService unavailable")
        targets.forEachIndexed { index, target ->
            listener?.onUpgradeTrigger(target, index, targets.size)
            // A timeout is caught here as well, so the listener always hears the outcome before
            // any rethrow.
            val commandResult = runCatching {
                awaitCommand(
                    service = service,
                    deviceSn = deviceSn,
                    command = if (target == OtaTarget.MAIN) {
                        // MAIN is triggered with no timeout and no reply awaited. Every other target
                        // waits 30_000 ms for its reply.
                        DeviceCommand.TriggerOta(
                            target = target,
                            timeoutMillis = 0,
                            hasResponse = false
                        )
                    } else {
                        DeviceCommand.TriggerOta(
                            target = target,
                            timeoutMillis = 30_000,
                            hasResponse = true
                        )
                    },
                    timeoutMillis = upgradeTimeoutMillis
                )
            }
            listener?.onUpgradeResult(target, commandResult.isSuccess, index, targets.size)
            if (commandResult.isFailure) {
                // Rethrows the original exception, so a timeout surfaces as
                // TimeoutCancellationException. The fallback message applies only if the Result
                // carried no exception.
                throw commandResult.exceptionOrNull() ?: OtaException("触发 OTA 失败 ($target)")
            }
        }
    }

    private suspend fun transferFileChunks(
        service: RecorderService,
        deviceSn: String,
        otaFile: OtaFile,
        fileIndex: Int,
        totalFiles: Int,
        listener: Listener?,
        chunkDelayMillis: Long,
        chunkCommandTimeoutMillis: Long
    ) {
        // The size is read once before streaming and serves as totalBytes in every progress call
        // for this file.
        val fileSize = otaFile.file.length()
        withContext(Dispatchers.IO) {
            var bytesSent = 0L
            FileInputStream(otaFile.file).use { input ->
                val buffer = ByteArray(CHUNK_SIZE)
                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    // A copy is needed because the next read reuses the buffer. A full read copies
                    // all 500 bytes and a short read copies only the bytes read. For example, a
                    // 1,234-byte file typically goes out as 500, 500 and 234 bytes, with progress
                    // reported at 500, 1000 and 1234.
                    val payload = if (read == buffer.size) buffer.copyOf() else buffer.copyOf(read)
                    // Each chunk waits for its reply before the next read, so at most one chunk is
                    // in flight, and a failed chunk aborts the whole transfer.
                    awaitCommand(
                        service = service,
                        deviceSn = deviceSn,
                        command = DeviceCommand.SendOtaChunk(payload),
                        timeoutMillis = chunkCommandTimeoutMillis
                    )
                    bytesSent += read
                    listener?.onTransferProgress(
                        target = otaFile.target,
                        bytesSent = bytesSent,
                        totalBytes = fileSize,
                        fileIndex = fileIndex,
                        totalFiles = totalFiles
                    )
                    // Paces consecutive chunks. A zero or negative value sends them back to back.
                    if (chunkDelayMillis > 0) {
                        delay(chunkDelayMillis)
                    }
                }
            }
        }
        // The final progress call always reports fileSize of fileSize, so an empty file still
        // produces one call, with 0 of 0.
        listener?.onTransferProgress(
            target = otaFile.target,
            bytesSent = fileSize,
            totalBytes = fileSize,
            fileIndex = fileIndex,
            totalFiles = totalFiles
        )
    }

    // Returns only on Success. A Failure becomes a Throwable carrying its reason and cause, a null
    // job becomes an OtaException, and exceeding timeoutMillis throws TimeoutCancellationException
    // after cancelling the submitted job.
    private suspend fun awaitCommand(
        service: RecorderService,
        deviceSn: String,
        command: DeviceCommand,
        timeoutMillis: Long
    ): DeviceCommandResult.Success {
        return withTimeout(timeoutMillis) { suspendCancellableCoroutine { continuation ->
            // Wraps the CommandUtils callback into a suspending call; only the first final result resumes
            val callbackCompleted = AtomicBoolean(false)
            // Assigned only after submitAndLog returns, so a result delivered before then finds it
            // null and skips the cancel.
            var submittedJob: Job? = null
            val job = CommandUtils.submitAndLog(
                scope = scope,
                service = service,
                sessionSerialNumber = deviceSn,
                command = command
            ) { result ->
                when (result) {
                    is DeviceCommandResult.Submitted -> {
                        // Ignore.
                    }

                    is DeviceCommandResult.Success -> {
                        // compareAndSet lets exactly one final result resume the continuation. A
                        // second resume would throw.
                        if (callbackCompleted.compareAndSet(false, true)) {
                            submittedJob?.cancel()
                            continuation.resume(result)
                        }
                    }

                    is DeviceCommandResult.Failure -> {
                        if (callbackCompleted.compareAndSet(false, true)) {
                            submittedJob?.cancel()
                            continuation.resumeWithException(Throwable(result.reason, result.cause))
                        }
                    }
                }
            }
            if (job == null) {
                // Marking completion first stops a later callback from resuming the continuation
                // that is resumed with the exception here.
                callbackCompleted.set(true)
                continuation.resumeWithException(OtaException("submit command failed: $command"))
            } else {
                submittedJob = job
                // Cancel the submitted job when the caller is cancelled
                continuation.invokeOnCancellation { job.cancel() }
            }
        } }
    }

    private suspend fun awaitFileCheck(session: DeviceSession, timeoutMillis: Long): Boolean {
        // Waits for the first file check event; any failure or timeout counts as false
        return try {
            withTimeout(timeoutMillis) {
                session.events
                    .filterIsInstance<DeviceEvent.OtaFileCheckResult>()
                    .first()
                    .ok
            }
        } catch (throwable: Throwable) {
            false
        }
    }

    private fun parseMd5(md5: String): ByteArray {
        // Surrounding whitespace is trimmed, then exactly 32 characters are required. Each pair
        // becomes one byte, so "0a" gives 10 and "ff" gives 255, stored as -1. A non-hex pair
        // makes toInt throw NumberFormatException.
        val clean = md5.trim()
        if (clean.length != 32) throw IllegalArgumentException("MD5 格式错误")
        val bytes = ByteArray(16)
        for (i in 0 until 32 step 2) {
            val segment = clean.substring(i, i + 2)
            bytes[i / 2] = segment.toInt(16).toByte()
        }
        return bytes
    }

    companion object {
        /**
         * The chunk payload size in bytes, which sets the buffer used by transferFileChunks.
         */
        private const val CHUNK_SIZE = 500
        /**
         * These delay and timeout values are in milliseconds and serve only as parameter defaults.
         */
        private const val DEFAULT_CHUNK_DELAY_MS = 10L
        private const val DEFAULT_COMMAND_TIMEOUT_MS = 5_000L
        private const val DEFAULT_PREPARE_TIMEOUT_MS = 5_000L
        private const val DEFAULT_FINALIZE_TIMEOUT_MS = 5_000L
        private const val DEFAULT_FILE_CHECK_TIMEOUT_MS = 60_000L
        private const val DEFAULT_UPGRADE_TIMEOUT_MS = 90_000L
    }
}
