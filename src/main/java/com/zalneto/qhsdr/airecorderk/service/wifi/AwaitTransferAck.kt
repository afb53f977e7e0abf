package com.zalneto.qhsdr.airecorderk.service.wifi

import kotlinx.coroutines.CompletableDeferred

/**
 * 等待设备的 ACK 响应。
 *
 * @return 收到的 TransferAck
 */
internal suspend fun awaitTransferAck(deferred: CompletableDeferred<AiRecorderWifiProtocol.TransferAck>): AiRecorderWifiProtocol.TransferAck {
    // Suspends with no timeout until the deferred completes; cancelling the caller ends the wait.
    return deferred.await()
}
