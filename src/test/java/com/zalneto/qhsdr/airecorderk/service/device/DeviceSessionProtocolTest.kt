/*
 * Checks DeviceSession's command frames and how AiRecorderSdk replies are matched to pending
 * commands, all without a GATT connection. written() catches the CommandWrite event each failing
 * write still emits and formats its bytes as spaced hex. Replies are injected by calling the SDK's
 * private onNotification through reflection. reply() and the file-list test pass each resulting
 * event through matchAndPollCommand until the command under test comes back resolved. Every
 * collection is wrapped in withTimeout, so a reply that never matches fails the test instead of
 * hanging it.
 */
package com.zalneto.qhsdr.airecorderk.service.device

import android.bluetooth.BluetoothAdapter
import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderSdk
import com.zalneto.qhsdr.airecorderk.sdk.BleConstants
import com.zalneto.qhsdr.airecorderk.sdk.ChannelMode
import com.zalneto.qhsdr.airecorderk.sdk.DeviceInfoSnapshot
import com.zalneto.qhsdr.airecorderk.sdk.OtaTarget
import com.zalneto.qhsdr.airecorderk.sdk.RecordControl
import com.zalneto.qhsdr.airecorderk.sdk.RecordInfo
import com.zalneto.qhsdr.airecorderk.sdk.RecordMode
import com.zalneto.qhsdr.airecorderk.sdk.RecordState
import com.zalneto.qhsdr.airecorderk.sdk.UploadChannel
import com.zalneto.qhsdr.airecorderk.sdk.WorkMode
import java.util.UUID
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A session over a transport with no GATT: each write fails at once and reports its bytes, which
 * is how the frames are read here; replies are fed to the SDK as device notifications.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSessionProtocolTest {

    private lateinit var session: DeviceSession

    @Before
    fun setUp() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // The descriptor's serial, RP3SN0000000001, is the value later stamped on file-list items
        // as deviceSN.
        session = DeviceSession(
            RuntimeEnvironment.getApplication(), device,
            DeviceDescriptor("00:11:22:33:44:55", "rec", "RP3SN0000000001", "dNCPdSgm")
        )
    }

    @After
    fun tearDown() = session.release()

    /**
     * Turns a space-separated hex string such as "E4 00 00" into bytes. toInt(16) followed by
     * toByte keeps values above 7F, so "C8" becomes -56 and is later read back unsigned as 200.
     */
    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Reads the session's private sdk field by reflection and hands it the frame as a notification
     * on the given characteristic. Replies use the feedback characteristic, the default; download
     * chunks use the audio upload one.
     */
    private fun feed(frame: ByteArray, characteristic: UUID = BleConstants.CHAR_DEVICE_FEEDBACK) {
        val sdk = DeviceSession::class.java.getDeclaredField("sdk").apply { isAccessible = true }.get(session) as AiRecorderSdk
        sdk.onNotification(characteristic, frame)
    }

    /**
     * onSubscription runs the command only once the collector is attached, so the CommandWrite
     * event cannot be emitted before first() listens. Bytes are formatted as uppercase two-digit
     * hex, so 30 becomes 1E.
     */
    private fun written(command: DeviceCommand): String = runBlocking {
        withTimeout(3000) {
            session.events.onSubscription { session.executeCommand(command) }
                .filterIsInstance<DeviceEvent.CommandWrite>().first()
                .data!!.joinToString(" ") { "%02X".format(it) }
        }
    }

    /** The command is executed, its failed write set aside (a written command waits for its reply), then [frame] arrives. */
    private fun reply(command: DeviceCommand, frame: String): DeviceCommandResult = runBlocking {
        // Drops commands left pending by earlier calls, so the injected reply can only match the
        // command issued here.
        session.clearPendingCommands()
        withTimeout(5000) {
            // The reply is fed inside onSubscription, right after the command is executed, so it
            // cannot be emitted before the collector below is listening.
            session.events.onSubscription { session.executeCommand(command); feed(hex(frame)) }
                .filter { it !is DeviceEvent.CommandWrite && !(it is DeviceEvent.Error && it.message == "Write failed") }
                .mapNotNull { event -> session.matchAndPollCommand(event).firstOrNull { it.command == command } }
                .first()
        }
    }

    @Test
    fun eachCommandWritesItsFrame() {
        // The bytes run 00 to 0F, so the OTA prepare frame shows each MD5 byte in order after the
        // target.
        val md5 = ByteArray(16) { it.toByte() }
        // Names go out length-prefixed: a.opus is six bytes, giving 04 06 followed by its ASCII.
        // SyncRtc(0x01020304) is written big-endian as 01 02 03 04. A query and its set share an
        // opcode, and the set appends its value, as in E4 against E4 01.
        val frames = linkedMapOf(
            DeviceCommand.StartRecording(30) to "01 00 1E",
            DeviceCommand.StopRecording to "02 00",
            DeviceCommand.PauseRecording to "02 02",
            DeviceCommand.ResumeRecording to "02 01",
            DeviceCommand.ControlRecording(RecordControl.PAUSE) to "02 02",
            DeviceCommand.RequestFileList(1000) to "03",
            DeviceCommand.RequestFileData("a.opus") to "04 06 61 2E 6F 70 75 73",
            DeviceCommand.DeleteFile("a.opus") to "05 06 61 2E 6F 70 75 73",
            DeviceCommand.RenameFile(2, "b") to "06 02 62",
            DeviceCommand.SendAiKeyEvent(true) to "08 01",
            DeviceCommand.SoftReboot to "09",
            DeviceCommand.SetUploadChannel(UploadChannel.WIFI) to "0A 01",
            DeviceCommand.BindDevice(true) to "0B 01",
            DeviceCommand.BindDevice(false) to "0B 00",
            DeviceCommand.SetRecordMode(RecordMode.STREAMING) to "0D 10",
            DeviceCommand.QueryRecordMode to "0E",
            DeviceCommand.SetRecordGain(3, 4) to "0F 03 04",
            DeviceCommand.QueryRecordGain to "0F",
            DeviceCommand.QueryDeviceInfo to "24",
            DeviceCommand.QueryBattery to "E1",
            DeviceCommand.QueryVersion to "E3",
            DeviceCommand.QueryUdiskMode to "E4",
            DeviceCommand.SetUdiskMode(true) to "E4 01",
            DeviceCommand.SyncRtc(0x01020304) to "E5 01 02 03 04",
            DeviceCommand.TriggerOta(OtaTarget.MAIN, 0, false) to "E6 02",
            DeviceCommand.QueryDiskUsage to "E8",
            DeviceCommand.FactoryReset(false) to "E9 00",
            DeviceCommand.ClearAllRecordings to "E9 FF",
            DeviceCommand.ClearUdiskUserData to "E9 AA",
            DeviceCommand.SetWifiEnabled(true) to "F3 01",
            DeviceCommand.QueryWifiEnabled to "F3",
            DeviceCommand.SetWorkMode(WorkMode.TRANSLATE) to "F5 01",
            DeviceCommand.OtaPrepare(OtaTarget.WIFI, md5) to "F6 04 " + md5.joinToString(" ") { "%02X".format(it) },
            DeviceCommand.OtaFinalize to "F6 02",
            DeviceCommand.QueryBootFileState to "F6 03",
            DeviceCommand.SetChannelMode(ChannelMode.STEREO) to "F7 02",
            DeviceCommand.SetLogEnabled(true) to "F8 00 01",
            DeviceCommand.RequestLogUpload to "F8 01 01",
            DeviceCommand.QueryCoredump to "F8",
            DeviceCommand.QueryFactoryType to "F9 01",
            DeviceCommand.QueryFactoryReserved to "F9 02",
            DeviceCommand.SendOtaChunk(byteArrayOf(7, 8, 9)) to "07 08 09",
        )
        // The command's toString is the assertion message, so a mismatch names the command whose
        // frame differs.
        frames.forEach { (command, frame) -> assertEquals(command.toString(), frame, written(command)) }
    }

    /**
     * E4 00 00 carries success byte 00, so this set resolves as Failure. The same command resolves
     * as Success on E4 01 in repliesResolveTheirCommands.
     */
    @Test
    fun refusedUdiskSetFails() {
        // A set reply carries the success flag, then the state.
        assertTrue(reply(DeviceCommand.SetUdiskMode(true), "E4 00 00") is DeviceCommandResult.Failure)
    }

    @Test
    fun downloadChunksKeepTheirOrderBeforeDone() = runBlocking {
        // There are 200 one-byte chunks, each holding its own index; indexes above 127 wrap to
        // negative bytes. This lets order be checked chunk by chunk.
        val chunks = (0 until 200).map { byteArrayOf(it.toByte()) }
        // The chunks arrive on the audio upload characteristic and 04 02 on feedback.
        // transformWhile emits FileTransferDone and then ends the flow, so toList returns.
        val events = withTimeout(5000) {
            session.fileEvents
                .onSubscription { chunks.forEach { feed(it, BleConstants.CHAR_AUDIO_FILE_UPLOAD) }; feed(hex("04 02")) }
                .transformWhile { emit(it); it !is DeviceEvent.FileTransferDone }
                .toList()
        }
        // Only AudioUploadChunk events are compared, so each chunk must come out in feed order and
        // before the done event ends collection.
        assertEquals(chunks.map { it[0] }, events.filterIsInstance<DeviceEvent.AudioUploadChunk>().map { it.chunk[0] })
    }

    @Test
    fun repliesResolveTheirCommands() {
        val name = "61 2E 6F 70 75 73" // a.opus
        // Each reply must resolve as Success for exactly this command, carrying the given data.
        // The frame doubles as the assertion message.
        fun ok(command: DeviceCommand, frame: String, data: Any? = null) =
            assertEquals(frame, DeviceCommandResult.Success(command, data), reply(command, frame))

        ok(DeviceCommand.StartRecording(0), "01 01 01 $name", RecordInfo(RecordState.RECORDING, 0, "a.opus"))
        // 00 3C is read as a two-byte big-endian 60, the recorded seconds.
        ok(DeviceCommand.StopRecording, "02 00 01 00 3C $name", RecordInfo(RecordState.IDLE, 60, "a.opus", RecordControl.STOP))
        ok(DeviceCommand.PauseRecording, "02 02 01", RecordInfo(RecordState.PAUSED, 0, "", RecordControl.PAUSE))
        ok(DeviceCommand.DeleteFile("a.opus"), "05 01")
        ok(DeviceCommand.SoftReboot, "09 01")
        ok(DeviceCommand.SendAiKeyEvent(true), "08 01", true)
        ok(DeviceCommand.SetUploadChannel(UploadChannel.WIFI), "0A 01 01")
        ok(DeviceCommand.QueryRecordMode, "0E 01 10", RecordMode.STREAMING.code)
        // Each gain takes two bytes here: 00 05 and 00 06 give 5 and 6.
        ok(DeviceCommand.QueryRecordGain, "0F 00 05 00 06", DeviceEvent.GainQueryResult(5, 6))
        // C8 is read unsigned, giving 200 rather than -56.
        ok(DeviceCommand.QueryBattery, "E1 C8", 200)
        // The version bytes are ASCII text: 31 2E 32 reads as "1.2".
        ok(DeviceCommand.QueryVersion, "E3 31 2E 32", "1.2")
        ok(DeviceCommand.SetUdiskMode(true), "E4 01")
        ok(DeviceCommand.TriggerOta(OtaTarget.MCU, 3000, true), "E6 01 01")
        ok(DeviceCommand.FactoryReset(true), "E9 01")
        ok(DeviceCommand.SetWifiEnabled(true), "F3 01 01")
        ok(DeviceCommand.QueryWifiEnabled, "F3 00", 0.toByte())
        ok(DeviceCommand.OtaPrepare(OtaTarget.MCU, ByteArray(16)), "F6 00 01")
        ok(DeviceCommand.OtaFinalize, "F6 02")
        ok(DeviceCommand.RequestLogUpload, "F8 01 01")
        // 0x24: flags, state, battery, charging, gains, then "used/total" KB as text.
        ok(
            DeviceCommand.QueryDeviceInfo, "24 01 00 01 50 01 08 09 31 30 32 34 2F 32 30 34 38",
            DeviceInfoSnapshot(
                true, false, RecordState.RECORDING, 0x50, 1,
                com.zalneto.qhsdr.airecorderk.sdk.MicGainStatus(8, 9),
                com.zalneto.qhsdr.airecorderk.sdk.DeviceStorageStatus(1024L, 2048L, "1024/2048"),
                null, "1024"
            )
        )

        // Failures: a set needs an explicit ok, OTA prepare a result 01 after its target, finalize sub 02.
        assertTrue(reply(DeviceCommand.SetWifiEnabled(false), "F3 00 00") is DeviceCommandResult.Failure)
        // F6 01 00 echoes target byte 01 and then 00, so the prepare fails.
        assertTrue(reply(DeviceCommand.OtaPrepare(OtaTarget.MAIN, ByteArray(16)), "F6 01 00") is DeviceCommandResult.Failure)
        assertTrue(reply(DeviceCommand.OtaFinalize, "F6 03") is DeviceCommandResult.Failure)
        // E6 01 carries the target but no result byte, and that alone makes the trigger fail.
        assertTrue(reply(DeviceCommand.TriggerOta(OtaTarget.MCU, 3000, true), "E6 01") is DeviceCommandResult.Failure)
        // A stop reply does not complete a pending pause: that one ends at its timeout.
        val pause = reply(DeviceCommand.PauseRecording, "02 00 01 00 01") as DeviceCommandResult.Failure
        // A reply that never matches leaves the outcome to the command's own timer. That timer
        // fires within reply()'s 5 s limit and is reported as FailureType.TIMEOUT.
        assertEquals(DeviceCommandResult.FailureType.TIMEOUT, pause.type)
    }

    @Test
    fun fileListPagesKeepTheRequestUntilItTimesOut() = runBlocking {
        // The 500 does not appear in the written frame; eachCommandWritesItsFrame shows
        // RequestFileList writes 03 alone.
        val request = DeviceCommand.RequestFileList(500)
        session.clearPendingCommands()
        // Two items, then one: 20240101_120000.opus of 4096 bytes, b.opus of 10.
        val page1 = "03 02 01 00 07 14 32 30 32 34 30 31 30 31 5F 31 32 30 30 30 30 2E 6F 70 75 73 00 00 10 00 " +
            "01 00 07 06 62 2E 6F 70 75 73 00 00 00 0A"
        // Traced: 03 is the opcode and 01 the item count. The item itself is 01, a two-byte index
        // 00 07, name length 06, the name c.opus, and a four-byte big-endian size 00 00 00 01. The
        // same layout makes 00 00 10 00 in page1 equal 4096.
        val page2 = "03 01 01 00 07 06 63 2E 6F 70 75 73 00 00 00 01"
        // take(3) gathers two Success pages followed by the Failure the timer produces. Each
        // page's items sit in a DeviceEvent.FileListPage inside its Success.
        val results = withTimeout(5000) {
            session.events
                .onSubscription { session.executeCommand(request); feed(hex(page1)); feed(hex(page2)) }
                .filter { it !is DeviceEvent.CommandWrite && !(it is DeviceEvent.Error && it.message == "Write failed") }
                .mapNotNull { event -> session.matchAndPollCommand(event).firstOrNull { it.command == request } }
                .take(3).toList()
        }
        val pages = results.take(2).map { ((it as DeviceCommandResult.Success).data as DeviceEvent.FileListPage).page }
        assertEquals(listOf("20240101_120000.opus", "b.opus"), pages[0].map { it.name })
        assertEquals(listOf(4096L, 10L), pages[0].map { it.sizeBytes })
        assertEquals("RP3SN0000000001", pages[0][0].deviceSN)
        assertEquals(listOf("c.opus"), pages[1].map { it.name })
        // After the last page the request is still pending; its timer, restarted by each page, ends it.
        assertEquals(DeviceCommandResult.FailureType.TIMEOUT, (results[2] as DeviceCommandResult.Failure).type)
    }
}
