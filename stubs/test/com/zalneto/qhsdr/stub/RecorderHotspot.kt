/*
 * Serves the recorder's Wi-Fi side to tests. start binds the control and data channels on the
 * configured loopback address and gives each control client a daemon thread that reads hex lines
 * and answers them. The data channel is left non-blocking, so sendFile can drain its backlog and
 * keep the newest connection as the link for the file, written in 4096-byte chunks with a 5 ms
 * pause each. join runs 50 ms later on the device's worker and only while the hotspot is up, so
 * start must come before the app's network request. ShadowHotspotConnectivity reaches the device
 * through RecorderStandIn.current.
 */
package com.zalneto.qhsdr.stub

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager

/**
 * The recorder's Wi-Fi hotspot. While it is up, its control server (port 3006: lower-case hex
 * bytes, one command a line) and data server (port 3005: raw file bytes) listen on the loopback
 * address the app's recorder.wifi.host setting names (127.0.0.1 when unset); never on any other
 * address. A fetch "04 len name" sends the file's bytes on the data connection, then "0402" (one
 * token) on the control one, or "0400" when there is no such file; "0a 01" (upload over Wi-Fi) is
 * answered "0a0101". Joining goes through Robolectric's connectivity and Wi-Fi shadows
 * ([ShadowHotspotConnectivity]): a network request for its SSID gets a Wi-Fi network, connection
 * info with that SSID, and onAvailable. Passphrases are not checked (the shadows have no WPA).
 */
internal class RecorderHotspot(private val device: RecorderStandIn) {

    companion object {
        const val CONTROL_PORT = 3006
        const val DATA_PORT = 3005
        private const val CHUNK = 4096
        private const val NET_ID = 3005
    }

    @Volatile var up = false
        private set
    private var servers = emptyList<ServerSocketChannel>()
    @Volatile private var dataLink: Socket? = null
    /** Bytes written on data connections so far. */
    @Volatile var sent = 0L
        private set
    /** The app closed the data connection while a file was going out. */
    @Volatile var aborted = false
        private set

    @Synchronized
    fun start() {
        if (up) return
        val loopback = InetAddress.getByName(System.getProperty("recorder.wifi.host") ?: "127.0.0.1")
        check(loopback.isLoopbackAddress) { "hotspot on $loopback" }
        servers = listOf(CONTROL_PORT, DATA_PORT).map { port ->
            ServerSocketChannel.open().apply { socket().reuseAddress = true; bind(InetSocketAddress(loopback, port)) }
        }
        up = true
        accept(servers[0].socket()) { thread(isDaemon = true, name = "recorder-control") { serveControl(it) } }
        // Data connections wait in the backlog until a fetch takes them (sendFile).
        servers[1].configureBlocking(false)
    }

    @Synchronized
    fun stop() {
        up = false
        servers.forEach { runCatching { it.close() } }
        servers = emptyList()
        dataLink?.let { runCatching { it.close() } }
    }

    private fun accept(server: ServerSocket, onClient: (Socket) -> Unit) = thread(isDaemon = true, name = "recorder-accept") {
        while (true) onClient(runCatching { server.accept() }.getOrNull() ?: break)
    }

    private fun serveControl(socket: Socket) = socket.use { s ->
        val lines = s.getInputStream().bufferedReader(Charsets.US_ASCII)
        val out = s.getOutputStream()
        while (true) {
            val line = runCatching { lines.readLine() }.getOrNull() ?: break
            val bytes = line.trim().split(' ').filter { it.isNotEmpty() }.map { it.toInt(16) }
            val answer = when (bytes.firstOrNull()) {
                0x0A -> "0a%02x01".format(bytes[1])
                0x04 -> if (sendFile(String(ByteArray(bytes[1]) { bytes[it + 2].toByte() }))) "0402" else "0400"
                else -> continue
            }
            runCatching { out.write("$answer\n".toByteArray()); out.flush() }
        }
    }

    private fun sendFile(name: String): Boolean {
        val data = device.recordings()[name] ?: return false
        // The app connected before it asked: the newest connection waiting is the data link.
        generateSequence { runCatching { servers[1].accept() }.getOrNull() }.lastOrNull()?.let { dataLink = it.socket() }
        val out = dataLink?.getOutputStream() ?: return false
        return try {
            for (off in data.indices step CHUNK) {
                val n = minOf(CHUNK, data.size - off)
                out.write(data, off, n)
                out.flush()
                sent += n
                Thread.sleep(5)
            }
            true
        } catch (e: IOException) {
            aborted = true
            false
        }
    }

    fun join(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        val spec = request.networkSpecifier as? WifiNetworkSpecifier ?: return
        device.worker.schedule(Runnable {
            if (!up || spec.ssidPatternMatcher.path != device.ssid) return@Runnable callback.onUnavailable()
            val app = RuntimeEnvironment.getApplication()
            val network = ShadowNetwork.newInstance(NET_ID)
            val caps = ShadowNetworkCapabilities.newInstance()
            Shadow.extract<ShadowNetworkCapabilities>(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            Shadow.extract<ShadowConnectivityManager>(app.getSystemService(ConnectivityManager::class.java)).apply {
                addNetwork(network, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
                setNetworkCapabilities(network, caps)
            }
            val info = ShadowWifiInfo.newInstance()
            Shadow.extract<ShadowWifiInfo>(info).setSSID(device.ssid)
            Shadow.extract<ShadowWifiManager>(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, caps)
        }, 50, TimeUnit.MILLISECONDS)
    }
}

/** Hands the app's Wi-Fi network requests to the recorder on the air, after the stock shadow has noted them. */
@Implements(ConnectivityManager::class)
class ShadowHotspotConnectivity : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback, timeoutMs: Int) {
        super.requestNetwork(request, networkCallback, timeoutMs)
        RecorderStandIn.current?.hotspot?.join(request, networkCallback)
    }

    @Implementation
    override fun requestNetwork(request: NetworkRequest, networkCallback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, networkCallback)
        RecorderStandIn.current?.hotspot?.join(request, networkCallback)
    }
}
