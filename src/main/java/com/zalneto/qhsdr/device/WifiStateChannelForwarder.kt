package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.airecorderk.service.wifi.WifiSyncState as ServiceWifiSyncState

import kotlinx.coroutines.flow.FlowCollector

// Forwards service sync states into the consumer channel
internal val wifiStateChannelForwarder = object : FlowCollector<ServiceWifiSyncState> {
    override suspend fun emit(value: ServiceWifiSyncState) {
        // send may suspend while the channel is full, holding back collection until the consumer
        // reads.
        RecordFileManager.wifiStateChannel.send(value)
    }
}
