package com.zalneto.qhsdr.airecorderk

import com.qihoo.smartvox.device.util.logD
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandResult
import com.zalneto.qhsdr.airecorderk.service.record.RecorderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

object CommandUtils {

    /**
     * Submits a command and launches collection of its results.
     * 提交命令并收集结果。
     *
     * @return The collection job, or `null` if the command could not be submitted. / 收集任务；命令提交失败时为 null。
     */
    fun submitAndLog(
        scope: CoroutineScope,
        service: RecorderService,
        sessionSerialNumber: String,
        command: DeviceCommand,
        onResult: (DeviceCommandResult) -> Unit = {}
    ): Job? {
        // A file list request keeps streaming results until the job is cancelled
        val streamUntilCancelled = command is DeviceCommand.RequestFileList
        // Collection is launched before submitting so that a rejected submission can cancel it;
        // undispatched, it has subscribed (the flow has no replay) before the command goes out.
        val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Results are matched by equality, so two equal commands in flight each see the
            // other's results.
            service.commandResults().filter { it.command == command }.collect {
                logD("commandResults: $it")
                when (it) {
                    is DeviceCommandResult.Failure -> {
                        cancel()
                    }
                    is DeviceCommandResult.Submitted -> {
                    }
                    is DeviceCommandResult.Success -> {
                        if (!streamUntilCancelled) {
                            cancel()
                        }
                    }
                }
                // cancel() only marks the job cancelled, so onResult still receives the Failure or
                // the final Success; collection stops at the next emission.
                onResult(it)
            }
        }
        if (!service.submitCommand(sessionSerialNumber, command)) {
            job.cancel()
            return null
        }
        return job
    }
}
