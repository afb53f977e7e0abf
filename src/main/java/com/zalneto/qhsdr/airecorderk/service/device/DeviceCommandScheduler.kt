/*
 * Queues device commands and runs them one at a time against a DeviceSession, reporting each
 * outcome on a shared flow. submit pushes commands into an unbounded channel, and a single worker
 * coroutine started at construction takes them in order, runs each on the main dispatcher and
 * emits Submitted or Failure. cancelAll drains both the channel and the session's pending queue,
 * reporting each command as a cancelled Failure. shutdown does the same before stopping the worker
 * and closing the channel.
 */
package com.zalneto.qhsdr.airecorderk.service.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class DeviceCommandScheduler(
    private val session: DeviceSession,
    private val scope: CoroutineScope,
) {
    /**
     * Unbounded, so trySend fails only once the channel is closed.
     */
    private val commands = Channel<DeviceCommand>(Channel.UNLIMITED)

    private val _results = MutableSharedFlow<DeviceCommandResult>(
        replay = 0,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
    /**
     * There is no replay, so collectors see only results emitted after they subscribe; up to 128
     * undelivered results are buffered before emit suspends.
     */
    val results: SharedFlow<DeviceCommandResult> = _results.asSharedFlow()

    private var workerJob: Job? = null

    init {
        startWorker()
    }

    private suspend fun emitResult(result: DeviceCommandResult) {
        _results.emit(result)
    }

    /**
     * Does not suspend, so the plain function cancelAll can call it; it returns without waiting
     * for buffer space.
     */
    private fun emitResultSync(result: DeviceCommandResult) {
        _results.tryEmit(result)
    }

    private fun startWorker() {
        workerJob?.cancel()
        workerJob = scope.launch(Dispatchers.IO) {
            for (cmd in commands) {
                try {
                    // 在主线程执行命令
                    withContext(Dispatchers.Main.immediate) {
                        session.executeCommand(cmd)
                        // 立即发布Submitted结果
                        scope.launch(Dispatchers.IO) { emitResult(DeviceCommandResult.Submitted(cmd)) }
                    }
                } catch (t: Throwable) {
                    emitResult(DeviceCommandResult.Failure(cmd, t.message ?: "command error", t))
                }
            }
        }
    }


    fun submit(command: DeviceCommand) {
        val sendResult = commands.trySend(command)
        // A failed send not caused by closing is retried with a suspending send; on a closed
        // channel the command is dropped without any result.
        if (sendResult.isFailure && !sendResult.isClosed) {
            scope.launch { commands.send(command) }
        }
    }

    fun cancelAll() {
        // 清空队列（使 submit 的命令不再被处理）
        while (true) {
            val queued = commands.tryReceive().getOrNull() ?: break
            emitResultSync(DeviceCommandResult.Failure(queued, "cancelled", cancelledBecauseShutdown = true))
        }
        // 同时清理 session 内部的 pending queue
        while (true) {
            val pending = session.pollPendingCommand() ?: break
            emitResultSync(DeviceCommandResult.Failure(pending, "cancelled", cancelledBecauseShutdown = true))
        }
    }

    fun shutdown() {
        // 丢弃队列并关闭命令通道
        cancelAll()
        workerJob?.cancel()
        workerJob = null
        // Closing after cancelAll means every queued command is reported first; later submits then
        // find the channel closed.
        commands.close()
    }
}
