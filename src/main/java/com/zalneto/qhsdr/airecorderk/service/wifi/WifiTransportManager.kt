package com.zalneto.qhsdr.airecorderk.service.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.qihoo.smartvox.device.util.logD
import com.zalneto.qhsdr.airecorderk.service.device.DeviceEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicBoolean

internal class WifiTransportManager {
    /**
     * False means the target was lost or reported unavailable.
     */
    private suspend fun awaitReadySignal(readySignal: CompletableDeferred<Boolean>): Boolean {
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
        helper.session.events.collect(SessionEventCollector(helper))
    }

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
            // Readiness needs the target both available and on a wifi transport; each callback
            // sets its flag and tries to complete, since the two can arrive in either order.
            if (network == target && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                seenCapabilities.set(true)
                waitForAndroid15NetworkReadyTryComplete(seenAvailable, seenCapabilities, readySignal)
            }
        }

        override fun onLost(network: Network) {
            // A loss after the signal completed is ignored, so an already ready network keeps its
            // true result.
            if (network == target && !readySignal.isCompleted) {
                readySignal.complete(false)
            }
        }

        override fun onUnavailable() {
            // No network is passed here, so any unavailability fails the wait.
            if (!readySignal.isCompleted) {
                readySignal.complete(false)
            }
        }
    }

    private class HotspotAttachmentCallback(
        private val connectionSignal: CompletableDeferred<Boolean>?,
        private val manager: WifiTransportManager,
        private val ssid: String,
        private val stopSignal: AtomicBoolean
    ) : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // Any available network triggers the check, but only an active hotspot matching ssid
            // completes with true. A null signal reports nothing.
            if (connectionSignal?.isCompleted == false && manager.isTargetHotspotActive(ssid)) {
                connectionSignal.complete(true)
            }
        }

        override fun onLost(network: Network) {
            if (connectionSignal?.isCompleted == false) {
                // Losses are ignored until stopSignal is set; only then does a loss complete with
                // false.
                if (!stopSignal.get()) {
                    return
                } else {
                    connectionSignal.complete(false)
                }
            }
        }
    }

    private class SessionEventCollector(private val helper: SessionWifiHelper) : FlowCollector<DeviceEvent> {
        override suspend fun emit(value: DeviceEvent) {
            logD("WifiTransportManager, collecting event: $value")
            when (value) {
                is DeviceEvent.WifiInfo -> {
                    // trySend never suspends the collector; a failed send is dropped, while the
                    // field still holds the latest value.
                    helper.latestWifiInfo = value.info
                    helper.wifiInfoChannel.trySend(value.info)
                }

                is DeviceEvent.WifiSwitchResult -> {
                    helper.wifiSwitchResult = helper.interpretWifiSwitch(value.onOffOrNull, value.successOrNull)
                    helper.wifiSwitchChannel.trySend(helper.wifiSwitchResult)
                }

                else -> {}
            }
        }
    }
}
