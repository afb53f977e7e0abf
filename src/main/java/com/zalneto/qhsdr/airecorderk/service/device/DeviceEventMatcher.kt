/*
 * Decides whether a device event answers the command last sent, and turns the pair into a
 * completed result or null. matchEventToCommand dispatches on the event subtype to one private
 * matcher per event kind. Each matcher first checks that the command is a type that event answers,
 * and where relevant that the file name, index or control value agrees. It then builds a Success
 * or Failure through the shared success and failure helpers. Null means this event does not
 * resolve this command. The object keeps no state, so the caller supplies the last command on
 * every call.
 */
package com.zalneto.qhsdr.airecorderk.service.device

import com.qihoo.smartvox.device.util.logD

internal object DeviceEventMatcher {
    fun matchEventToCommand(event: DeviceEvent, lastCommand: DeviceCommand?): DeviceCommandResult? {
        // Without a pending command nothing can match, so events are dropped before dispatch.
        // Event kinds with no branch fall to else and also give null.
        if (lastCommand == null) return null
        return when (event) {
            is DeviceEvent.StartRecordResult -> matchStartRecord(event, lastCommand)
            is DeviceEvent.RecordControlResult -> matchRecordControl(event, lastCommand)
            is DeviceEvent.FileListPage -> matchFileList(event, lastCommand)
            is DeviceEvent.FileTransferDone -> matchFileTransferDone(event, lastCommand)
            is DeviceEvent.FileDeleteResult -> matchFileDelete(event, lastCommand)
            is DeviceEvent.FileRenameResult -> matchFileRename(event, lastCommand)
            is DeviceEvent.UploadChannelResult -> matchUploadChannel(event, lastCommand)
            is DeviceEvent.RecordModeSwitchResult -> matchRecordModeSwitch(event, lastCommand)
            is DeviceEvent.RecordModeQueryResult -> matchRecordModeQuery(event, lastCommand)
            is DeviceEvent.GainSetResult -> matchGainSet(event, lastCommand)
            is DeviceEvent.GainQueryResult -> matchGainQuery(event, lastCommand)
            is DeviceEvent.TriggerOtaAck -> matchOtaAck(event, lastCommand)
            is DeviceEvent.UdiskResult -> matchUdisk(event, lastCommand)
            is DeviceEvent.WifiSwitchResult -> matchWifiSwitch(event, lastCommand)
            is DeviceEvent.WorkModeResult -> matchWorkMode(event, lastCommand)
            is DeviceEvent.OtaPrepareResult -> matchOtaPrepare(event, lastCommand)
            is DeviceEvent.OtaFileCheckResult -> matchOtaFileCheck(event, lastCommand)
            is DeviceEvent.ChannelSwitchResult -> matchChannelSwitch(event, lastCommand)
            is DeviceEvent.LogControlResult -> matchLogControl(event, lastCommand)
            is DeviceEvent.AiKeyEvent -> matchAiKeyEvent(event, lastCommand)
            is DeviceEvent.DeviceInfo -> matchDeviceInfo(event, lastCommand)
            is DeviceEvent.BatteryPercent -> matchBattery(event, lastCommand)
            is DeviceEvent.Version -> matchVersion(event, lastCommand)
            is DeviceEvent.DiskUsage -> matchDiskUsage(event, lastCommand)
            // These three are compared by equality rather than by type check. Their matchers take
            // only the command, because nothing from the event is read.
            DeviceEvent.RtcSynced -> matchRtcSynced(lastCommand)
            DeviceEvent.FactoryResetAck -> matchFactoryReset(lastCommand)
            DeviceEvent.SoftRebootAck -> matchSoftReboot(lastCommand)
            is DeviceEvent.CommandWrite -> matchCommandWrite(event, lastCommand)
            is DeviceEvent.CommandTimeout -> matchCommandTimeout(event, lastCommand)
            is DeviceEvent.FactoryData -> matchFactoryData(event, lastCommand)
            is DeviceEvent.Error -> matchError(event, lastCommand)
            else -> null
        }
    }

    /**
     * A failed start still carries the reported record info as dataPayload, so the device's state
     * travels with the failure.
     */
    private fun matchStartRecord(e: DeviceEvent.StartRecordResult, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.StartRecording)?.let { cmd -> if (e.success) success(cmd, e.info) else failure(cmd, "start record failed state=${e.info.state}", dataPayload = e.info) }

    /**
     * Works out which control value the reply must echo for this command. Any other command type
     * returns null at once.
     */
    private fun matchRecordControl(e: DeviceEvent.RecordControlResult, c: DeviceCommand): DeviceCommandResult? {
        // Example: for PauseRecording the expected value is PAUSE. A reply reporting STOP then
        // fails the check below and returns null, so the pause stays unresolved.
        val expected = when {
            c is DeviceCommand.ControlRecording -> c.control
            c == DeviceCommand.StopRecording -> com.zalneto.qhsdr.airecorderk.sdk.RecordControl.STOP
            c == DeviceCommand.PauseRecording -> com.zalneto.qhsdr.airecorderk.sdk.RecordControl.PAUSE
            c == DeviceCommand.ResumeRecording -> com.zalneto.qhsdr.airecorderk.sdk.RecordControl.RESUME
            else -> return null
        }
        // A reply for a different control action is not treated as this command's answer, even
        // when the command type fits.
        if (e.info.control != expected) return null
        return if (e.success) success(c, e.info) else failure(c, "record control failed", dataPayload = e.info)
    }

    /**
     * Only an acknowledgement of the write itself is handled here. The write is tied to the
     * command by comparing the first element of the written data with c.cmd.
     */
    private fun matchCommandWrite(e: DeviceEvent.CommandWrite, c: DeviceCommand): DeviceCommandResult? {
        if ((e.data?.get(0) == c.cmd)) {
            // A failed write fails the command at once, whether or not a response was expected.
            if (!e.success) {
                return failure(c, "command write failed")
            }

            // if command has no response, success immediately, else wait response command
            return if (!c.hasResponse) success(c) else null
        }
        // A write of some other command is logged and ignored, leaving the current command
        // pending.
        logD("matchCommandWrite: target command:$c, event Command:${e.data?.get(0)}")
        return null
    }

    /**
     * Uses the same first-element rule as matchCommandWrite. The device's message is folded into
     * the failure reason.
     */
    private fun matchError(e: DeviceEvent.Error, c: DeviceCommand): DeviceCommandResult? =
        if ((e.data?.get(0) == c.cmd)) failure(c, "command: ${c.cmd} failed for reason: ${e.message}")
        else {
            logD("matchError: target command:$c, event Command:${e.data?.get(0)}")
            null
        }

    /**
     * Any file list page completes a RequestFileList, with the whole page event as the result
     * data. No page number is checked.
     */
    private fun matchFileList(e: DeviceEvent.FileListPage, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.RequestFileList)?.let { cmd -> success(cmd, e) }

    /**
     * The file name must match. A transfer-done event for another file leaves this request
     * pending.
     */
    private fun matchFileTransferDone(e: DeviceEvent.FileTransferDone, c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.RequestFileData ?: return null
        if (cmd.fileName != e.fileName) return null
        return if (e.success) success(cmd) else failure(cmd, "file transfer failed")
    }

    /**
     * Deletion is matched on file name, like transfers.
     */
    private fun matchFileDelete(e: DeviceEvent.FileDeleteResult, c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.DeleteFile ?: return null
        if (cmd.fileName != e.fileName) return null
        return if (e.success) success(cmd) else failure(cmd, "delete failed")
    }

    /**
     * Rename replies are matched by index, not by name.
     */
    private fun matchFileRename(e: DeviceEvent.FileRenameResult, c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.RenameFile ?: return null
        if (cmd.index != e.index) return null
        return if (e.success) success(cmd) else failure(cmd, "rename failed")
    }

    private fun matchUploadChannel(e: DeviceEvent.UploadChannelResult, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.SetUploadChannel)?.let { cmd -> if (e.success) success(cmd) else failure(cmd, "set upload channel failed") }

    private fun matchRecordModeSwitch(e: DeviceEvent.RecordModeSwitchResult, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.SetRecordMode)?.let { cmd -> if (e.success) success(cmd) else failure(cmd, "set record mode failed") }

    /**
     * On success the reported mode is returned as the result data.
     */
    private fun matchRecordModeQuery(e: DeviceEvent.RecordModeQueryResult, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.QueryRecordMode)?.let { cmd -> if (e.success) success(cmd, e.mode) else failure(cmd, "query record mode failed") }

    private fun matchGainSet(e: DeviceEvent.GainSetResult, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.SetRecordGain)?.let { cmd -> if (e.success) success(cmd) else failure(cmd, "set gain failed") }

    private fun matchGainQuery(e: DeviceEvent.GainQueryResult, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.QueryRecordGain)?.let { success(it, e) }

    /**
     * successOrNull is compared with true, so a null value counts as failure, not as success.
     */
    private fun matchOtaAck(e: DeviceEvent.TriggerOtaAck, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.TriggerOta)?.let { cmd ->
            if (e.successOrNull == true) success(cmd) else failure(cmd, "trigger ota failed")
        }

    /**
     * A set completes as success or failure by the reply's success flag. A query returns the
     * reported state as its data.
     */
    private fun matchUdisk(e: DeviceEvent.UdiskResult, c: DeviceCommand): DeviceCommandResult? {
        (c as? DeviceCommand.SetUdiskMode)?.let { return if (e.success) success(it) else failure(it, "set udisk mode failed") }
        // The query result data is e.on.
        return (c as? DeviceCommand.QueryUdiskMode)?.let { success(it, e.on) }
    }

    /**
     * Set and query share this reply. As with OTA, a null successOrNull fails a set.
     */
    private fun matchWifiSwitch(e: DeviceEvent.WifiSwitchResult, c: DeviceCommand): DeviceCommandResult? {
        (c as? DeviceCommand.SetWifiEnabled)?.let { cmd ->
            return if (e.successOrNull == true) success(cmd) else failure(cmd, "wifi switch failed")
        }
        // onOffOrNull is passed through as data, so a query can complete successfully with null
        // data.
        return (c as? DeviceCommand.QueryWifiEnabled)?.let { success(it, e.onOffOrNull) }
    }

    private fun matchWorkMode(e: DeviceEvent.WorkModeResult, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.SetWorkMode)?.let { cmd -> if (e.success) success(cmd) else failure(cmd, "set work mode failed") }

    /**
     * The readiness flag decides success here, not a success flag.
     */
    private fun matchOtaPrepare(e: DeviceEvent.OtaPrepareResult, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.OtaPrepare)?.let { cmd -> if (e.ready) success(cmd) else failure(cmd, "ota prepare failed") }

    private fun matchOtaFileCheck(e: DeviceEvent.OtaFileCheckResult, c: DeviceCommand): DeviceCommandResult? {
        // Both OtaFinalize and QueryBootFileState are answered by a file check reply, and both
        // complete on e.ok.
        val cmd = (c as? DeviceCommand.OtaFinalize) ?: (c as? DeviceCommand.QueryBootFileState) ?: return null
        return if (e.ok) success(cmd) else failure(cmd, "ota file check failed")
    }

    private fun matchChannelSwitch(e: DeviceEvent.ChannelSwitchResult, c: DeviceCommand): DeviceCommandResult? =
        (c as? DeviceCommand.SetChannelMode)?.let { cmd -> if (e.success) success(cmd) else failure(cmd, "set channel mode failed") }

    /**
     * The phase string selects which command type the reply belongs to. An unrecognised phase
     * gives null, whatever the command.
     */
    private fun matchLogControl(e: DeviceEvent.LogControlResult, c: DeviceCommand): DeviceCommandResult? =
        when (e.phase) {
            "toggle" -> (c as? DeviceCommand.SetLogEnabled)?.let { cmd -> if (e.success) success(cmd) else failure(cmd, "toggle log failed") }
            "upload" -> (c as? DeviceCommand.RequestLogUpload)?.let { cmd -> if (e.success) success(cmd) else failure(cmd, "log upload failed") }
            "coredump", "coredump-finished" -> (c as? DeviceCommand.QueryCoredump)?.let { cmd -> if (e.success) success(cmd) else failure(cmd, "coredump failed") }
            else -> null
        }

    /**
     * Both factory query commands accept any FactoryData event and return the event itself as
     * data. Nothing ties the data to the specific query.
     */
    private fun matchFactoryData(e: DeviceEvent.FactoryData, c: DeviceCommand): DeviceCommandResult? {
        if (c == DeviceCommand.QueryFactoryType || c == DeviceCommand.QueryFactoryReserved) return success(c, e)
        return null
    }

    private fun matchCommandTimeout(e: DeviceEvent.CommandTimeout, c: DeviceCommand): DeviceCommandResult? {
        // A timeout resolves only the command it names, compared by equality. A stale timeout for
        // an earlier command is ignored.
        if (e.command != c) return null
        // Marked TIMEOUT rather than GENERIC with no payload, so callers can tell a silent device
        // from a rejected command. The seconds figure is timeoutMillis divided by 1000.
        return failure(c, "command timeout for ${c.timeoutMillis / 1000} sencods", dataPayload = null, type = DeviceCommandResult.FailureType.TIMEOUT)
    }

    private fun matchSoftReboot(c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.SoftReboot ?: return null; return success(cmd)
    }

    /**
     * The pressed state from the event becomes the result data.
     */
    private fun matchAiKeyEvent(e: DeviceEvent.AiKeyEvent, c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.SendAiKeyEvent ?: return null
        return success(cmd, e.pressed)
    }

    private fun matchDeviceInfo(e: DeviceEvent.DeviceInfo, c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.QueryDeviceInfo ?: return null
        return success(cmd, e.info)
    }

    /**
     * The battery percent, version and disk usage matchers all follow the same
     * cast-then-return-data pattern.
     */
    private fun matchBattery(e: DeviceEvent.BatteryPercent, c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.QueryBattery ?: return null; return success(cmd, e.percent)
    }

    private fun matchVersion(e: DeviceEvent.Version, c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.QueryVersion ?: return null; return success(cmd, e.version)
    }

    private fun matchDiskUsage(e: DeviceEvent.DiskUsage, c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.QueryDiskUsage ?: return null; return success(cmd, e)
    }

    private fun matchRtcSynced(c: DeviceCommand): DeviceCommandResult? {
        val cmd = c as? DeviceCommand.SyncRtc ?: return null
        return success(cmd)
    }

    private fun matchFactoryReset(c: DeviceCommand): DeviceCommandResult? {
        // ClearAllRecordings is the same 0xE9 request (factoryReset(true)) and gets the same ack.
        if (c !is DeviceCommand.FactoryReset && c !is DeviceCommand.ClearAllRecordings) return null
        // Success carries the command actually sent, so the result shows whether a reset or a
        // clear was issued.
        return success(c)
    }

    /**
     * Data defaults to null for commands whose reply carries nothing beyond a success flag.
     */
    private fun success(command: DeviceCommand, data: Any? = null) = DeviceCommandResult.Success(command, data)

    /**
     * Every failure built here passes null and false as the third and fourth Failure arguments.
     * Only reason, payload and type vary. Type defaults to GENERIC; only the timeout path sets it
     * to TIMEOUT.
     */
    private fun failure(
        command: DeviceCommand,
        reason: String,
        dataPayload: Any? = null,
        type: DeviceCommandResult.FailureType = DeviceCommandResult.FailureType.GENERIC
    ) = DeviceCommandResult.Failure(command, reason, null, false, dataPayload, type)
}
