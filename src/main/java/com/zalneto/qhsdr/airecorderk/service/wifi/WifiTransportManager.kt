/*
 * Connects the phone to a device's Wi‑Fi hotspot in two phases. In the first phase, prepareHotspot
 * asks the device over a DeviceSession to report or enable its hotspot and learn the SSID. In the
 * second, connectToHotspot has the system join that SSID. Below Android Q this uses a WifiManager
 * configuration; from Q it uses a WifiNetworkSpecifier request whose network the process is bound
 * to. It then polls until the target SSID is active and waits for the network to be ready.
 * hotspotCallback, hotspotNetwork and wifiNetworkId persist between calls until release() clears
 * them, and progress and failures go out on the events flow.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import com.qihoo.smartvox.device.util.logD
import com.zalneto.qhsdr.airecorderk.service.device.DeviceEvent
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 处理设备wifi传输
 */
class WifiTransportManager(
        private val appContext: Context,
        private val scope: CoroutineScope,
) {

    companion object {
        /**
         * Int because ConnectivityManager.requestNetwork takes an int timeout;
         * requestHotspotNetwork reuses it, converted to Long, for its latch wait.
         */
        private const val WIFI_ENABLE_TIMEOUT_MS = 30_000
        private const val NETWORK_READY_TIMEOUT_MS = 10_000L
        /**
         * Compared against SDK_INT in waitForHotspotNetworkReady: at or above this level a
         * callback-based readiness wait replaces the fixed stabilize delay.
         */
        private const val ANDROID_15_API_LEVEL = 35
        private const val HOTSPOT_POLL_INTERVAL_LEGACY_MS = 400L
        private const val HOTSPOT_POLL_INTERVAL_Q_MS = 250L
        private const val HOTSPOT_ATTACH_TIMEOUT_LEGACY_MS = 12_000L
        private const val HOTSPOT_ATTACH_TIMEOUT_Q_MS = 30_000L
        private const val HOTSPOT_STABILIZE_DELAY_MS = 600L

        /**
         * 仅当网络可用且具备 WiFi 传输、且尚未调用 [CompletableDeferred.complete] 时完成
         */
        internal fun waitForAndroid15NetworkReadyTryComplete(
                available: AtomicBoolean,
                hasWifiTransport: AtomicBoolean,
                deferred: CompletableDeferred<Boolean>
            ) {
            // The two flags are set by different callbacks in either order, so each caller sets
            // its flag first and then calls this; only the second of the two completes the
            // deferred. Example: onCapabilitiesChanged sets hasWifiTransport first and nothing
            // happens; the later onAvailable sets available and completes true.
            if (available.get() && hasWifiTransport.get() && !deferred.isCompleted) {
                deferred.complete(true)
            }
        }

        /**
         * Upper bound for SessionWifiHelper.waitForWifiInfo once the device's switch is known to
         * be on.
         */
        private const val WIFI_INFO_TIMEOUT_MS = 5000L
    }

    /**
     * Both lookups throw IllegalStateException during construction if the system service is
     * absent, so an instance never holds a null manager.
     */
    private val wifiManager =
            appContext.applicationContext.getSystemService(WifiManager::class.java)
                    ?: error("WifiManager unavailable")
    private val connectivityManager: ConnectivityManager =
            appContext.getSystemService(ConnectivityManager::class.java)
                    ?: error("ConnectivityManager unavailable")

    /**
     * Registered by requestHotspotNetwork on Q and above and unregistered by
     * releaseHotspotNetwork; at most one is kept, and a new request unregisters the previous one.
     */
    private var hotspotCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set only by the requestHotspotNetwork callback's onAvailable; cleared on loss, on
     * unavailability and on release.
     */
    private var hotspotNetwork: Network? = null
    /**
     * Legacy (below Q) configuration id chosen by connectLegacyHotspot, kept so release() can
     * disable and remove it.
     */
    private var wifiNetworkId: Int? = null

    /**
     * With no replay, events emitted while nobody collects are dropped; the extra buffer lets up
     * to 8 pending events sit ahead of slow collectors without suspending the emitter.
     */
    private val _events = MutableSharedFlow<WifiTransportEvent>(extraBufferCapacity = 8)

    val events: SharedFlow<WifiTransportEvent> = _events

    sealed class WifiTransportEvent {
        data class Connecting(val ssid: String) : WifiTransportEvent()
        data class Connected(val ssid: String) : WifiTransportEvent()
        data class Failed(val reason: String, val ssid: String = "", val password: String = "") : WifiTransportEvent()
    }

    /**
     * On Q and above only the requested hotspot network counts, so this is null before a
     * successful request or after loss or release. Below Q it is the first network with Wi‑Fi
     * transport, whichever SSID it is on.
     */
    fun getCurrentNetwork(): Network? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hotspotNetwork
            } else {
                connectivityManager.allNetworks.firstOrNull {
                    connectivityManager.getNetworkCapabilities(it)?.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI
                    ) == true
                }
            }

    /**
     * Fire-and-forget so non-suspending code such as network callbacks can report; the caller does
     * not wait for delivery.
     */
    private fun emitState(event: WifiTransportEvent) {
        scope.launch {
            _events.emit(event)
        }
    }


    /**
     * 获取wifi
     */
    suspend fun prepareHotspot(
            session: DeviceSession,
            password: String,
            targetSsidHint: String?,
            stopSignal: AtomicBoolean
    ): WifiHotspotInfo? = withContext(Dispatchers.IO) {
        // A fresh helper per call, so its collector job, channels and cached values never carry
        // over between prepare calls.
        SessionWifiHelper(session).prepare(password, targetSsidHint, stopSignal)
    }

    /**
     * 连接到wifi
     * 具体连接是获取wifi后进行的后期处理
     */
    suspend fun connectToHotspot(
            info: WifiHotspotInfo,
            password: String,
            stopSignal: AtomicBoolean
    ): Boolean = withContext(Dispatchers.IO) {
        // Connecting is always emitted first, followed by exactly one of Connected or Failed
        // carrying the same SSID.
        emitState(WifiTransportEvent.Connecting(info.ssid))
        val result = ensureSystemConnectedToHotspot(info.ssid, password, stopSignal)
        if (result) {
            emitState(WifiTransportEvent.Connected(info.ssid))
        } else {
            emitState(WifiTransportEvent.Failed("unable to connect hotspot", info.ssid, password))
        }
        return@withContext result
    }

    fun isConnectedToTargetWifi(targetSsid: String): Boolean {
        return isTargetHotspotActive(targetSsid)
    }

    fun getCurrentConnectedSsid(): String? {
        return currentSsid()
    }

    fun release() {
        releaseHotspotNetwork()
        wifiNetworkId?.let { id ->
            runCatching { wifiManager.disableNetwork(id) }
            runCatching { wifiManager.removeNetwork(id) }
            wifiNetworkId = null
        }
    }

    private suspend fun ensureSystemConnectedToHotspot(
            ssid: String,
            password: String,
            stopSignal: AtomicBoolean
    ): Boolean {
        // The stop signal is checked only here before the connect is started; later checks happen
        // inside the attachment poll.
        if (stopSignal.get()) return false

        // The legacy path returns as soon as the reconnect is issued. The Q path returns only
        // after onAvailable (or a 30 s timeout) and its own readiness wait.
        val initiated = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            connectLegacyHotspot(ssid, password)
        } else {
            requestHotspotNetwork(ssid, password)
        }
        if (!initiated) return false

        // Fast path when the system already reports the target SSID. On API 35+ the readiness wait
        // returns at once if the network already has Wi‑Fi transport.
        if (isTargetHotspotActive(ssid)) {
            return waitForHotspotNetworkReady()
        }

        // Q and above polls every 250 ms for up to 30 s (about 120 checks); legacy polls every 400
        // ms for up to 12 s (about 30 checks).
        val timeoutMs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            HOTSPOT_ATTACH_TIMEOUT_Q_MS
        } else {
            HOTSPOT_ATTACH_TIMEOUT_LEGACY_MS
        }
        val pollIntervalMs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            HOTSPOT_POLL_INTERVAL_Q_MS
        } else {
            HOTSPOT_POLL_INTERVAL_LEGACY_MS
        }
        // A connectivity callback races the poll only below Q; on Q+ the request callback already
        // tracks the network.
        val attached = waitForHotspotAttachment(
            ssid = ssid,
            stopSignal = stopSignal,
            timeoutMs = timeoutMs,
            pollIntervalMs = pollIntervalMs,
            observeConnectivity = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q,
        )

        // On Q+ a failed attachment drops the network request and unbinds the process, so a stale
        // hotspotNetwork is not left behind.
        if (!attached) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                releaseHotspotNetwork()
            }
            return false
        }
        return waitForHotspotNetworkReady()
    }

    /**
     * 轮询直至连上目标热点
     * observeConnectivity 为真时，同时通过 NetworkCallback 等待，两者竞速
     * 超时返回 false
     */
    private suspend fun waitForHotspotAttachment(
        ssid: String,
        stopSignal: AtomicBoolean,
        timeoutMs: Long,
        pollIntervalMs: Long,
        observeConnectivity: Boolean,
    ): Boolean {
        // Completed by the callback below; it stays null when only polling is used.
        val networkAttached = if (observeConnectivity) {
            CompletableDeferred<Boolean>()
        } else {
            null
        }
        // Set only after registration succeeds, so the finally block unregisters exactly what was
        // registered.
        var callback: ConnectivityManager.NetworkCallback? = null
        if (observeConnectivity) {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            val networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    checkAttached()
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    checkAttached()
                }

                // Losing some Wi‑Fi network is ignored while not stopping, so the poller keeps
                // running. Once stop is set, a loss ends the wait with false.
                override fun onLost(network: Network) {
                    if (networkAttached?.isCompleted == false) {
                        if (!stopSignal.get()) {
                            return
                        } else {
                            networkAttached.complete(false)
                        }
                    }
                }

                // Callbacks fire for any Wi‑Fi network, so the SSID is rechecked through
                // isTargetHotspotActive rather than trusting the callback's network.
                private fun checkAttached() {
                    if (stopSignal.get()) {
                        networkAttached?.complete(false)
                    } else if (isTargetHotspotActive(ssid)) {
                        networkAttached?.complete(true)
                    }
                }
            }
            // If registration throws, the failure is only logged and the deferred is never
            // completed by a callback; select then returns through the poller or the timeout ends
            // the wait.
            runCatching { connectivityManager.registerNetworkCallback(request, networkCallback) }
                .onSuccess { callback = networkCallback }
                .onFailure { logD("WifiTransportManager: registerNetworkCallback failed: $it") }
        }

        return try {
            // A timeout yields null, mapped to false. A stop signal makes the poller return false
            // within one poll interval.
            val attached = withTimeoutOrNull(timeoutMs) {
                coroutineScope {
                    val poller = async {
                        while (!stopSignal.get()) {
                            if (isTargetHotspotActive(ssid)) {
                                return@async true
                            }
                            delay(pollIntervalMs)
                        }
                        false
                    }
                    val callbackWaiter = networkAttached?.let { deferred ->
                        async { deferred.await() }
                    }
                    val attached = when {
                        callbackWaiter != null -> {
                            // Whichever side finishes first decides the result, including a false
                            // from the callback after stop.
                            select {
                                poller.onAwait { it }
                                callbackWaiter.onAwait { it }
                            }
                        }
                        else -> poller.await()
                    }
                    // The losing child is cancelled because coroutineScope would otherwise wait
                    // for it to finish.
                    poller.cancel()
                    callbackWaiter?.cancel()
                    attached
                }
            } ?: false
            attached
        } finally {
            // Runs on success, timeout and cancellation alike, so the temporary callback never
            // outlives this call.
            callback?.let { cb ->
                runCatching { connectivityManager.unregisterNetworkCallback(cb) }
            }
        }
    }

    /**
     * Both conditions must hold: the SSID from connectionInfo (quotes stripped, case ignored)
     * equals ssid, and the chosen network has Wi‑Fi transport. Example: a connection SSID of
     * "\"Dev-AB\"" becomes Dev-AB and matches "dev-ab".
     */
    internal fun isTargetHotspotActive(ssid: String): Boolean {
        val currentSsid = currentSsid() ?: return false
        val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The requested hotspot network is preferred; the active network is the fallback when
            // no request has produced one.
            hotspotNetwork ?: connectivityManager.activeNetwork
        } else {
            connectivityManager.activeNetwork
        }
        val caps = network?.let(connectivityManager::getNetworkCapabilities)
        return caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
            currentSsid.equals(ssid, ignoreCase = true)
    }

    private fun currentSsid(): String? {
        val info = wifiManager.connectionInfo ?: return null
        val raw = info.ssid ?: return null
        // The placeholder WifiManager reports when the SSID is not available is treated as no
        // connection.
        if (raw == "<unknown ssid>") return null
        // trim removes every leading and trailing double quote, not just one pair.
        return raw.trim('"')
    }

    /** 通过系统去连接wifi旧版本 */
    private fun connectLegacyHotspot(ssid: String, password: String): Boolean {
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
        // Saved configurations store SSIDs in quotes, so lookup and creation both use the quoted
        // form.
        val target = "\"$ssid\""
        val existing = wifiManager.configuredNetworks?.firstOrNull { it.SSID == target }
        // An existing entry is reused as it is, with its stored passphrase. Otherwise a WPA‑PSK
        // entry with a quoted passphrase is added.
        val netId = existing?.networkId ?: wifiManager.addNetwork(
                WifiConfiguration().apply {
                    SSID = target
                    preSharedKey = "\"$password\""
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                }
        )
        // addNetwork signals failure with -1.
        if (netId == -1) {
            emitState(WifiTransportEvent.Failed("legacy add network failed"))
            return false
        }
        wifiNetworkId = netId
        // Disconnects, enables the target with disableOthers = true, then reconnects; true means
        // the switch was requested, not that it completed.
        wifiManager.disconnect()
        wifiManager.enableNetwork(netId, true)
        wifiManager.reconnect()
        return true
    }

    /** 通过系统去连接wifi新版本 */
    private suspend fun requestHotspotNetwork(
            ssid: String,
            password: String
    ): Boolean {
        // Released once by either onAvailable or onUnavailable; the blocking await relies on
        // running on the IO dispatcher.
        val latch = CountDownLatch(1)
        val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build()
        // The INTERNET capability is removed so a hotspot without internet access can still
        // satisfy the request.
        val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
        hotspotCallback?.let(connectivityManager::unregisterNetworkCallback)
        hotspotNetwork = null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Binding the whole process makes its default sockets use the hotspot even when
                // another network is the default.
                hotspotNetwork = network
                bindProcessTo(network)
                latch.countDown()
            }

            override fun onUnavailable() {
                hotspotNetwork = null
                latch.countDown()
            }

            // Only the tracked network's loss clears state and unbinds; losses of other networks
            // are ignored.
            override fun onLost(network: Network) {
                if (hotspotNetwork == network) {
                    hotspotNetwork = null
                    bindProcessTo(null)
                }
            }
        }
        hotspotCallback = callback
        try {
            // The system calls onUnavailable if no matching network appears within the timeout,
            // which also releases the latch.
            connectivityManager.requestNetwork(request, callback, WIFI_ENABLE_TIMEOUT_MS)
            // False when the latch timed out or onUnavailable left hotspotNetwork null.
            if (!latch.await(WIFI_ENABLE_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS) || hotspotNetwork == null) return false
            val ready = waitForHotspotNetworkReady()
            if (!ready) {
                releaseHotspotNetwork()
            }
            return ready
        } catch (e: Exception) {
            emitState(WifiTransportEvent.Failed("request network error: ${e.message}"))
        }
        return false
    }

    /**
     * Works when nothing is registered: the unregister is skipped, and the fields are reset and
     * the process unbound anyway.
     */
    private fun releaseHotspotNetwork() {
        hotspotCallback?.let {
            runCatching { connectivityManager.unregisterNetworkCallback(it) }
        }
        hotspotCallback = null
        hotspotNetwork = null
        bindProcessTo(null)
    }

    /**
     * API 35（Android 15）及以上：目标网络优先 [hotspotNetwork]，否则取 [ConnectivityManager.getActiveNetwork]，
     * 并等待其就绪；两者都取不到则失败
     * API 35 以下：延迟等待网络稳定
     */
    private suspend fun waitForHotspotNetworkReady(): Boolean {
        if (Build.VERSION.SDK_INT >= ANDROID_15_API_LEVEL) {
            val target = hotspotNetwork ?: connectivityManager.activeNetwork
            if (target == null) {
                emitState(WifiTransportEvent.Failed("hotspot network missing"))
                return false
            }
            return waitForAndroid15NetworkReady(target)
        }
        // Below API 35 there is no readiness check: a fixed 600 ms pause, then always true.
        delay(HOTSPOT_STABILIZE_DELAY_MS)
        return true
    }

    /**
     * 目标网络已具备 WiFi 传输则立即返回；
     * 否则注册 NetworkCallback，等待目标网络可用且具备 WiFi 传输，超时返回 false
     */
    private suspend fun waitForAndroid15NetworkReady(target: Network): Boolean {
        // A network that already has Wi‑Fi transport counts as ready without waiting for
        // callbacks.
        val immediateCaps = connectivityManager.getNetworkCapabilities(target)
        if (immediateCaps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
            return true
        }
        val deferred = CompletableDeferred<Boolean>()
        val available = AtomicBoolean(false)
        val hasWifiTransport = AtomicBoolean(false)

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        val callback = Android15NetworkCallback(target, available, hasWifiTransport, deferred)

        try {
            connectivityManager.registerNetworkCallback(request, callback)
            // Gives up after 10 s; a timeout (null) or a false from loss or unavailability both
            // give false.
            return withTimeoutOrNull(NETWORK_READY_TIMEOUT_MS) {
                awaitReadySignal(deferred)
            } == true
        } finally {
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }

    private fun bindProcessTo(network: Network?) {
        // Passing null removes the process binding; the boolean result is only logged.
        val result = connectivityManager.bindProcessToNetwork(network)
        logD("WifiTransportManager: bindProcessTo: $network, result: $result")
    }

    /**
     * 通过设备会话获取设备wifi开关状态与wifi信息，
     * 事件经 Channel 分发
     * */
    inner class SessionWifiHelper(val session: DeviceSession) {
        private var eventsJob: Job? = null
        /**
         * Conflated channels keep only the newest unread value, so trySend from the collector
         * never suspends or fails while the channel is open.
         */
        val wifiInfoChannel = Channel<String>(Channel.CONFLATED)
        val wifiSwitchChannel = Channel<Boolean>(Channel.CONFLATED)
        /**
         * Written by SessionEventCollector and read by obtainSsid and waitForWifiInfo, acting as a
         * cache beside the channel.
         */
        var latestWifiInfo: String? = null
        /**
         * Also the fallback that interpretWifiSwitch returns for replies it cannot interpret.
         */
        var wifiSwitchResult: Boolean? = null

        suspend fun prepare(
                password: String,
                hint: String?,
                stopSignal: AtomicBoolean
        ): WifiHotspotInfo? {
            // Collection starts before any query is sent, and the finally block stops it on
            // success, a null result or an exception.
            startCollecting()
            return try {
                val ssid = obtainSsid(password, hint, stopSignal) ?: return null
                WifiHotspotInfo(ssid = ssid)
            } finally {
                stopCollecting()
            }
        }

        /**
         * 在链接wifi前订阅事件
         */
        private fun startCollecting() {
            // Only one collector per helper. It is cancelled in prepare's finally, so events are
            // seen only while prepare runs. Undispatched, it has subscribed (the flow has no
            // replay) before the first query goes out.
            if (eventsJob != null) return
            eventsJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                collectSessionEvents(this@SessionWifiHelper)
            }
        }

        private fun stopCollecting() {
            eventsJob?.cancel()
            eventsJob = null
        }

        private suspend fun obtainSsid(
                password: String,
                hint: String?,
                stopSignal: AtomicBoolean
        ): String? {
            if (stopSignal.get()) {
                return null
            }
            // Any info cached before this point is parsed, then cleared so waitForWifiInfo only
            // returns info stored afterwards.
            var ssid = latestWifiInfo?.let { parseWifiSsid(it) }
            latestWifiInfo = null

            // A caller-supplied hint overrides the cached info. Example: hint "ssid:Dev1:x" parses
            // to Dev1.
            if (hint != null) {
                ssid = parseWifiSsid(hint)
                logD("0.外部传入的ssid是：$hint，解析结果是：$ssid")
            }

            val switchOn = requestWifiState()
            logD("1. 获取到设备wifi开关状态：$switchOn")
            // Null means no switch reply arrived within 2 s and none was recorded, so the best
            // SSID known so far is returned.
            if (switchOn == null) return ssid
            // When the switch is on, another query is sent before waiting for info. When it is
            // off, the device is asked to enable it, and without confirmation the current SSID is
            // returned.
            if (switchOn) {
                session.queryWifiEnabled()
            } else {
                val enabled = enableHotspot()
                logD("1.1 打开wifi结果：$enabled")
                if (!enabled) return ssid
            }
            // A report replaces the SSID even when it parses to nothing, so a blank report turns
            // an earlier hint into null.
            val wifiInfo = waitForWifiInfo(WIFI_INFO_TIMEOUT_MS)
            if (wifiInfo != null) {
                ssid = parseWifiSsid(wifiInfo)
                logD("1.2 请求WiFi信息：$wifiInfo，解析得到：$ssid")
            }
            return ssid
        }

        private suspend fun requestWifiState(): Boolean? {
            wifiSwitchResult = null
            session.queryWifiEnabled()
            // On timeout, the value the collector stored in wifiSwitchResult, if any, is used.
            val delivered = withTimeoutOrNull(2_000L) {
                awaitWifiSwitch(this@SessionWifiHelper)
            }
            return delivered ?: wifiSwitchResult
        }

        private suspend fun enableHotspot(): Boolean {
            wifiSwitchResult = null
            session.setWifiEnabled(true)
            // Only a delivered true within 30 s counts; a false reply and a timeout both give
            // false and emit Failed.
            val enabled = withTimeoutOrNull(30_000L) {
                awaitWifiSwitch(this@SessionWifiHelper)
            } == true
            if (!enabled) {
                emitState(WifiTransportEvent.Failed("enable hotspot via BLE failed"))
            }
            return enabled
        }

        private suspend fun waitForWifiInfo(timeoutMs: Long): String? {
            // A cached report is returned without waiting.
            latestWifiInfo?.let { return it }
            val delivered = withTimeoutOrNull(timeoutMs) {
                awaitWifiInfo(this@SessionWifiHelper)
            }
            // A blank delivery is not copied into the cache, so the result is whatever the
            // collector last stored, or null.
            if (!delivered.isNullOrBlank()) {
                latestWifiInfo = delivered
            }
            return latestWifiInfo
        }

        /**
         * Example: (1, true) gives true, (0, true) gives false, (0, null) gives false, (any,
         * false) gives false. Both null, or success true with another byte such as 2, keeps the
         * previous wifiSwitchResult.
         */
        fun interpretWifiSwitch(onOffOrNull: Byte?, successOrNull: Boolean?): Boolean? {
            if (successOrNull == true && onOffOrNull == 1.toByte()) return true
            if (successOrNull == true && onOffOrNull == 0.toByte()) return false
            if (successOrNull == null && onOffOrNull != null) return onOffOrNull == 1.toByte()
            if (successOrNull == false) return false
            return wifiSwitchResult
        }

        /**
         * Accepts "ssid:" anywhere, case-insensitively, and takes the text up to the next colon;
         * without it, takes the text before the first colon. NUL characters become spaces, and the
         * result is trimmed, with empty mapped to null.
         */
        private fun parseWifiSsid(raw: String): String? {
            val lower = raw
            val ssidPrefix = "ssid:"
            val idx = lower.indexOf(ssidPrefix, ignoreCase = true)
            val value = if (idx >= 0) {
                val start = idx + ssidPrefix.length
                // Example: "SSID:Dev_01:pw" yields Dev_01, and "Dev_01:pw" takes the else branch
                // with the same result.
                val end = lower.indexOf(':', start).let { if (it < 0) lower.length else it }
                raw.substring(start, end)
            } else {
                raw.substringBefore(':')
            }
            return value.replace('\u0000', ' ').trim().takeIf { it.isNotEmpty() }
        }
    }


    data class WifiHotspotInfo(val ssid: String)

    private suspend fun awaitReadySignal(readySignal: CompletableDeferred<Boolean>): Boolean {
        /**
         * Completed only by Android15NetworkCallback; the caller's withTimeoutOrNull bounds the
         * wait.
         */
        return readySignal.await()
    }

    // Waits for the next wifi on/off result reported by the device session.
    private suspend fun awaitWifiSwitch(helper: SessionWifiHelper): Boolean {
        return helper.wifiSwitchChannel.receive()
    }

    // Waits for the next wifi info reported by the device session.
    private suspend fun awaitWifiInfo(helper: SessionWifiHelper): String {
        return helper.wifiInfoChannel.receive()
    }

    // Collects session events forever; the shared flow never completes.
    private suspend fun collectSessionEvents(helper: SessionWifiHelper) {
        // collect returns only through cancellation, which stopCollecting triggers by cancelling
        // eventsJob.
        helper.session.events.collect(SessionEventCollector(helper))
    }

    /**
     * Only events for target set the flags or report loss; readiness needs both onAvailable and a
     * Wi‑Fi capability update for that network.
     */
    private class Android15NetworkCallback(
        private val target: Network,
        private val seenAvailable: AtomicBoolean,
        private val seenCapabilities: AtomicBoolean,
        private val readySignal: CompletableDeferred<Boolean>
    ) : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            if (network == target) {
                seenAvailable.set(true)
                waitForAndroid15NetworkReadyTryComplete(seenAvailable, seenCapabilities, readySignal)
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // Capability updates without Wi‑Fi transport leave the flag unchanged rather than
            // clearing it.
            if (network == target && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                seenCapabilities.set(true)
                waitForAndroid15NetworkReadyTryComplete(seenAvailable, seenCapabilities, readySignal)
            }
        }

        override fun onLost(network: Network) {
            if (network == target && !readySignal.isCompleted) {
                readySignal.complete(false)
            }
        }

        /**
         * Unavailability is not tied to a network, so it ends the wait with false regardless of
         * target.
         */
        override fun onUnavailable() {
            if (!readySignal.isCompleted) {
                readySignal.complete(false)
            }
        }
    }

    private class SessionEventCollector(private val helper: SessionWifiHelper) : FlowCollector<DeviceEvent> {
        /**
         * Runs in the helper's collector coroutine; fields are written before trySend, so a waiter
         * that misses the channel still finds the value cached.
         */
        override suspend fun emit(value: DeviceEvent) {
            logD("WifiTransportManager, collecting event: $value")
            when (value) {
                is DeviceEvent.WifiInfo -> {
                    helper.latestWifiInfo = value.info
                    helper.wifiInfoChannel.trySend(value.info)
                }

                is DeviceEvent.WifiSwitchResult -> {
                    // A reply that interprets to null is not sent, so a waiter keeps waiting until
                    // its timeout.
                    helper.wifiSwitchResult = helper.interpretWifiSwitch(value.onOffOrNull, value.successOrNull)
                    helper.wifiSwitchResult?.let { helper.wifiSwitchChannel.trySend(it) }
                }

                else -> {}
            }
        }
    }

}
