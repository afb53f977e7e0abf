/*
 * Runs Wi-Fi transfers against the recorder that recorder() sets up, with
 * ShadowHotspotConnectivity letting the app join its hotspot. The tests cover a full
 * RecordFileManager sync of several files, channel-mode fetches that resume from a partial file or
 * queue behind one another, and a cancel during a transfer. A last test sends delete replies over
 * DeviceCommandChannel, served by a local socket. Flows of WifiSyncState are gathered by collect()
 * on an IO coroutine while until() polls for the state a test waits on. Some service calls are
 * made through offMain.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.airecorderk.CommandUtils
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.airecorderk.service.wifi.AiRecorderWifiProtocol
import com.zalneto.qhsdr.airecorderk.service.wifi.DeviceCommandChannel
import com.zalneto.qhsdr.airecorderk.service.wifi.WifiSyncState
import com.zalneto.qhsdr.stub.ShadowHotspotConnectivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Wi-Fi sync over the recorder's hotspot: RecordFileManager's sync, the channel mode, a cancel, and the control channel's replies. */
@Config(shadows = [ShadowHotspotConnectivity::class])
class RecorderWifiJobsTest : RecorderTestBase() {

    /**
     * The collector runs on an IO thread while the test thread reads the list, which a
     * CopyOnWriteArrayList allows without locking. The list is returned at once and fills as
     * states arrive.
     */
    private fun collect(states: Flow<WifiSyncState>) = CopyOnWriteArrayList<WifiSyncState>().also { seen ->
        @Suppress("OPT_IN_USAGE")
        GlobalScope.launch(Dispatchers.IO) { states.collect { seen += it } }
    }

    @Test
    fun syncsSeveralFilesOverTheHotspotWithProgress() {
        // Three recordings: 27,777, 35,554 and 43,331 bytes, that is 20,000 plus 7,777 per index.
        val files = (1..3).map { recordingName(it) to opus(it, 20_000 + it * 7_777) }
        val rec = recorder(*files.toTypedArray())
        connect()
        // The tasks the BLE file list left, as the sync screen hands them over.
        RecordFileManager.syncingFileList.clear()
        // syncingFileList is shared on the RecordFileManager object, so it is cleared first. It
        // then gets one SyncTask per file in the given order, the order the COMPLETE events must
        // follow.
        files.forEach { (name, bytes) -> RecordFileManager.syncingFileList += SyncTask(fileInfo(name, bytes.size)) }
        val states = CopyOnWriteArrayList<SyncFileStatus>()
        RecordFileManager.registerFileSyncListener { states += it }
        var done = false
        // The error callback rethrows whatever it gets, and the completion callback sets done for
        // until().
        RecordFileManager.startWifiSyncService(app, "sync", "", 0, { throw it }, { done = true })
        // The last file's COMPLETE may come just after onComplete: the two run on separate collectors.
        until("Wi-Fi sync", 20_000) { done && states.count { it.status == SyncStatus.COMPLETE } == files.size }

        // Each synced file, found through finalFileForName, must hold exactly the bytes the
        // recorder had.
        files.forEach { (name, bytes) -> assertArrayEquals(bytes, RecordFileManager.finalFileForName(name).readBytes()) }
        val total = files.sumOf { it.second.size.toLong() }
        val completed = states.filter { it.status == SyncStatus.COMPLETE }
        // The session ids come from fileInfo with size 0 yet match the synced ones, so the id here
        // does not depend on the size.
        assertEquals(files.map { fileInfo(it.first, 0).sessionId }, completed.map { it.sessionId })
        // Both the last COMPLETE's overallCur and its overallTotal equal the summed sizes: 106,662
        // bytes for the three files.
        assertEquals(total, completed.last().overallCur)
        assertEquals(total, completed.last().overallTotal)
        assertTrue(states.any { it.status == SyncStatus.START || it.status == SyncStatus.PROGRESS })
        // The hotspot is still up once the sync is done.
        assertTrue(rec.hotspot.up)
    }

    @Test
    fun channelModeFetchesOneFileFromAResumeOffset() {
        val (name, bytes) = recordingName(7) to opus(7, 50_000)
        val rec = recorder(name to bytes)
        connect()
        // The hotspot is switched on over BLE, and the test waits for the recorder to report it up
        // before opening the channel.
        CommandUtils.submitAndLog(MainScope(), service, rec.serial, DeviceCommand.SetWifiEnabled(true))
        until("hotspot") { rec.hotspot.up }
        val dir = File(app.filesDir, "channel").apply { mkdirs() }
        // A partial file holding the first 12,345 bytes is written as name.part in the target
        // directory.
        File(dir, "$name.part").writeBytes(bytes.copyOf(12_345))

        assertTrue(offMain { service.connectWifiChannel(rec.serial) }.getOrThrow())
        // 12,345 is passed as the resume offset. So the first Downloading state reports 12,345
        // bytes, and the finished file must still equal all 50,000.
        val seen = collect(offMain { service.requestFileViaChannel(rec.serial, name, bytes.size.toLong(), 12_345, dir) }.getOrThrow()!!)
        until("channel fetch", 10_000) { seen.any { it is WifiSyncState.Completed } }
        assertArrayEquals(bytes, File(dir, name).readBytes())
        assertEquals(12_345L, (seen.first { it is WifiSyncState.Downloading } as WifiSyncState.Downloading).bytes)
    }

    @Test
    fun cancelStopsASyncThatJoinedTheHotspot() {
        // The file is 1.5 MB, large enough for the cancel to arrive while bytes are still going
        // out.
        val (name, bytes) = recordingName(9) to opus(9, 1_500_000)
        val rec = recorder(name to bytes)
        connect()
        val dir = File(app.filesDir, "cancel")
        // Hotspot preparation by the SDK: switched on over BLE, joined through the Wi-Fi shadows.
        val seen = collect(service.startWifiSync(rec.serial, listOf(SyncTask(fileInfo(name, bytes.size))), null, dir, false)!!)
        // Waits until some bytes have been sent, which means the hotspot was joined and the
        // transfer has begun.
        until("transfer", 20_000) { rec.hotspot.sent > 0 }
        assertTrue(seen.any { it is WifiSyncState.HotspotConnected })
        service.cancelWifiSync(rec.serial)
        // The cancel must both emit Cancelled and make the recorder's side see an abort. Then
        // fewer bytes than the file's size were sent, and no finished file exists in dir.
        until("cancelled") { seen.any { it is WifiSyncState.Cancelled } && rec.hotspot.aborted }
        assertTrue(rec.hotspot.sent < bytes.size)
        assertFalse(File(dir, name).exists())
    }

    @Test
    fun channelModeFetchesASecondRequestQueuedBehindTheFirst() {
        val files = (1..2).map { recordingName(it) to opus(it, 30_000) }
        val rec = recorder(*files.toTypedArray())
        connect()
        CommandUtils.submitAndLog(MainScope(), service, rec.serial, DeviceCommand.SetWifiEnabled(true))
        until("hotspot") { rec.hotspot.up }
        val dir = File(app.filesDir, "queue").apply { mkdirs() }

        assertTrue(offMain { service.connectWifiChannel(rec.serial) }.getOrThrow())
        // The second request comes while the first runs, so both go through the same coordinator.
        val seen = collect(offMain { service.requestFileViaChannel(rec.serial, files[0].first, 30_000, 0, dir) }.getOrThrow()!!)
        // Only the first request's flow is collected, yet both files complete within it: two
        // Completed states appear there.
        offMain { service.requestFileViaChannel(rec.serial, files[1].first, 30_000, 0, dir) }.getOrThrow()!!
        until("both fetched", 15_000) { seen.count { it is WifiSyncState.Completed } == 2 }
        files.forEach { (name, bytes) -> assertArrayEquals(bytes, File(dir, name).readBytes()) }
    }

    @Test
    fun aSecondDeleteOverTheControlChannelGetsItsOwnReply() = runBlocking {
        // Port 0 takes any free port on the protocol's host, with a backlog of 1. The server
        // thread reads one request line before each answer and one more line before closing.
        ServerSocket(0, 1, InetAddress.getByName(AiRecorderWifiProtocol.HOST)).use { server ->
            // The recorder acknowledges each delete, then answers 00 (deleted) to the first and 01 to the second.
            thread(isDaemon = true) {
                server.accept().use { s ->
                    val lines = s.getInputStream().bufferedReader()
                    // Each answer is "ok" followed by the code, written only after its request
                    // line has been read. So the second answer cannot arrive before the second
                    // delete is sent.
                    listOf("0500", "0501").forEach { lines.readLine(); s.getOutputStream().write("ok\n$it\n".toByteArray()) }
                    lines.readLine()
                }
            }
            val scope = CoroutineScope(Dispatchers.IO)
            val channel = DeviceCommandChannel(AiRecorderWifiProtocol.HOST, server.localPort, scope)
            channel.open(2_000)
            // requestDelete returns the number after the 05 of the reply: "0500" gives 0 and
            // "0501" gives 1. Each delete is answered by its own code, not by the line meant for
            // the other.
            assertEquals(0, AiRecorderWifiProtocol.requestDelete(channel, "a.opus"))
            assertEquals(1, AiRecorderWifiProtocol.requestDelete(channel, "b.opus"))
            channel.close()
            scope.cancel()
        }
    }
}
