package com.zalneto.qhsdr.device

import android.app.Application
import android.os.Looper
import com.qihoo.smartvox.device.DeviceBindManager
import com.qihoo.smartvox.device.SmartVox
import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderSDKUtils
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.airecorderk.service.record.RecorderService
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.stub.RecorderStandIn
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app as its modules start it (SmartVox.init), a recorder stand-in per test with its own
 * serial and address, and waits that keep the main looper (Dispatchers.Main, LiveData) running.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RecorderTestBase {

    /**
     * Shared by every subclass and never reset within a run, so each recorder() call passes a new
     * number, the first being 1.
     */
    private companion object {
        var count = 0
    }

    protected lateinit var standIn: RecorderStandIn
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Throws NullPointerException when the bridge has no current service.
     */
    protected val service: RecorderService get() = RecorderServiceBridge.currentService()!!

    @Before
    fun startApp() {
        RecorderStandIn.ownLoopback()
        SmartVox.init(app)
        // Clears whatever a previous test left in the document directory, so each test starts with
        // none of its files.
        RecordFileManager.docDirFile().deleteRecursively()
    }

    @After
    fun stopApp() {
        DeviceBindManager.setAutoReconnect(false)
        DeviceBindManager.release()
        RecorderServiceBridge.currentService()?.shutdown()
        SmartVox.disconnect()
        // A test may never call recorder(), which leaves standIn unset.
        if (::standIn.isInitialized) standIn.close()
        // LiveData posts still queued would be dropped with the looper, and a LiveData with a
        // dropped post never posts again.
        pumpFor(100)
    }

    /** A recorder holding [files], advertising. */
    protected fun recorder(vararg files: Pair<String, ByteArray>): RecorderStandIn {
        return RecorderStandIn.numbered(++count, mapOf(*files)).also { standIn = it; it.advertise() }
    }

    /** Connects as the app's screens do; returns once READY has led to the RTC sync and hotspot-off. */
    protected fun connect(): DeviceSession {
        var connected: DeviceSession? = null
        DeviceBindManager.connectDevice(standIn.serial, "token", onSuccess = { connected = it })
        val session = await("connect") { connected }
        until("RTC sync and hotspot-off") { standIn.heard.any { it.startsWith("E5 ") } && "F3 00" in standIn.heard }
        return session
    }

    protected fun <T : Any> await(what: String, timeoutMs: Long = 8000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The deadline is wall-clock time. Each round advances the looper 10 ms, probes, and
            // only then checks the deadline, so a probe that succeeds on the last round still
            // wins.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            probe()?.let { return it }
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    protected fun until(what: String, timeoutMs: Long = 8000, condition: () -> Boolean) {
        await(what, timeoutMs) { if (condition()) true else null }
    }

    protected fun pumpFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // The extra 1000 ms keeps await from failing before the deadline passes; pumpFor(100)
        // gives roughly ten looper rounds.
        await("$millis ms", millis + 1000) { if (System.currentTimeMillis() >= end) true else null }
    }

    /** Runs suspending app code off the main thread while the main looper keeps going. */
    protected fun <T> offMain(timeoutMs: Long = 20_000, block: suspend () -> T): Result<T> {
        val done = CompletableFuture<Result<T>>()
        // runCatching turns a throw in block into a failed Result, so the future always completes
        // normally and the caller rethrows through getOrThrow.
        thread { done.complete(runCatching { runBlocking { block() } }) }
        return await("background call", timeoutMs) { done.getNow(null) }
    }

    protected fun opus(seed: Int, size: Int) = RecorderStandIn.opus(seed, size)

    protected fun recordingName(i: Int) = RecorderStandIn.recordingName(i)

    protected fun fileInfo(name: String, size: Int) =
        FileInfo(standIn.serial, AiRecorderSDKUtils.convertFileName2SessionId(name), size.toLong(), fileName = name)
}
