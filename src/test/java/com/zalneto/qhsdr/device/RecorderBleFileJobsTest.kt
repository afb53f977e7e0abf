/*
 * Drives RecordManager and RecordFileManager against the recorder from RecorderTestBase. Each
 * job's callbacks are checked against both the connected session's state and the recorder's own
 * files. Recording goes through start, pause, resume and stop, and its session id is derived from
 * the recorder's file name. syncAllFilesViaBluetooth hands the file list to its first callback,
 * and that callback returns the items to download, so an empty return makes a run that only lists.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderSDKUtils
import com.zalneto.qhsdr.airecorderk.sdk.RecordInfo
import com.zalneto.qhsdr.airecorderk.sdk.RecordState
import com.zalneto.qhsdr.model.response.SessionListResponse
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Recording, file list, download and delete over BLE, from RecordManager and RecordFileManager. */
class RecorderBleFileJobsTest : RecorderTestBase() {

    @Test
    fun recordingStartPauseResumeStopFollowsTheDevice() {
        val rec = recorder()
        val session = connect()
        var started: Int? = null
        RecordManager.startRecord(rec.serial, { started = it.sessionId }, { throw it })
        val id = await("start") { started }
        // The id is computed from the recorder's recording name, so start has to report the file
        // the device just opened.
        assertEquals(AiRecorderSDKUtils.convertFileName2SessionId(rec.recName), id)
        // Both sides are polled: the session's pushed state and RecordManager's own recording
        // flag.
        until("recording") { session.recordState.value?.state == RecordState.RECORDING && RecordManager.isRecording() }

        RecordManager.pauseRecord(rec.serial, id, {}, { throw it })
        // The pause reply names no file: the session id comes from the device's state push.
        until("paused") { RecordManager.getRecordState().let { it.state == UIRecordState.PAUSED && it.pauseResponse?.sessionId == id } }
        // The paused state keeps the recording's elapsed seconds and its name.
        assertEquals(RecordInfo(RecordState.PAUSED, rec.recSeconds, rec.recName), session.recordState.value)

        RecordManager.resumeRecord(rec.serial, id, {}, { throw it })
        until("resumed") { session.recordState.value?.state == RecordState.RECORDING && RecordManager.isRecording() }

        var stopped: Int? = null
        RecordManager.stopRecord(rec.serial, { stopped = it.sessionId }, { throw it })
        // Stop reports the same session id that start did.
        assertEquals(id, await("stop") { stopped })
        until("stopped") { session.recordState.value?.state == RecordState.IDLE }
        // After stop the session state still names the file, and the recorder lists it among its
        // recordings.
        assertEquals(rec.recName, session.recordState.value?.fileName)
        assertTrue(rec.recName in rec.recordings())
    }

    @Test
    fun fileListOfThreePagesHasEveryFileOnce() {
        // 23 recordings, which the test name expects to span three pages. The sizes are 100 plus
        // the index, so each size belongs to exactly one name.
        val files = (0 until 23).map { recordingName(it) to opus(it, 100 + it) }
        recorder(*files.toTypedArray())
        connect()
        var listed: SessionListResponse? = null
        var done = false
        // Returning emptyList asks for no downloads, so done follows the list alone.
        RecordFileManager.syncAllFilesViaBluetooth({ listed = it; emptyList() }, { throw it }, { done = true })
        until("list") { done }
        val items = listed!!.item
        // Names must come in order and each exactly once, so a repeated or dropped page entry
        // fails here.
        assertEquals(files.map { it.first }, items.map { it.fileName })
        assertEquals(files.map { it.second.size.toLong() }, items.map { it.fileSize })
        assertEquals(23, listed!!.totals)
    }

    @Test
    fun downloadsTwoFilesInARowAndReportsAMissingOne() {
        // Sizes of 5000, 3333 and 700 bytes.
        val files = listOf(recordingName(1) to opus(1, 5_000), recordingName(2) to opus(2, 3_333), recordingName(3) to opus(3, 700))
        val rec = recorder(*files.toTypedArray())
        connect()
        val states = CopyOnWriteArrayList<SyncFileStatus>()
        RecordFileManager.registerFileSyncListener { states += it }
        var done = false
        // The third recording is deleted on the device after the list was read.
        RecordFileManager.syncAllFilesViaBluetooth({ rec.remove(files[2].first); it.item }, { throw it }, { done = true })
        until("BLE sync") { done }
        files.take(2).forEach { (name, bytes) -> assertArrayEquals(bytes, RecordFileManager.finalFileForName(name).readBytes()) }
        // The ids are compared as sets: the two files that downloaded must report COMPLETE with
        // isComplete false. fileInfo is used here only for its sessionId.
        assertEquals(setOf(files[0].first, files[1].first).map { fileInfo(it, 0).sessionId }.toSet(),
            states.filter { it.status == SyncStatus.COMPLETE && !it.isComplete }.map { it.sessionId }.toSet())
        assertTrue(states.any { it.status == SyncStatus.PROGRESS })
        val error = states.single { it.status == SyncStatus.ERROR }
        assertEquals(fileInfo(files[2].first, 0).sessionId, error.sessionId)
        // The missing file reaches the listener as an ERROR with this message text.
        assertEquals("文件不存在", error.errorMsg)
        // The failed download leaves no final file.
        assertFalse(RecordFileManager.finalFileForName(files[2].first).exists())
    }

    @Test
    fun deletesAFile() {
        val files = listOf(recordingName(5) to opus(5, 64), recordingName(6) to opus(6, 64))
        val rec = recorder(*files.toTypedArray())
        connect()
        var deleted = false
        RecordFileManager.deleteFile(fileInfo(files[0].first, 64).sessionId, files[0].first, { deleted = true }, { throw it })
        until("delete") { deleted }
        // Only the first recording is removed, and the second remains on the recorder.
        assertEquals(setOf(files[1].first), rec.recordings().keys)
    }
}
