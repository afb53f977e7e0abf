/*
 * Suspends until the given signal completes, then always returns true.
 */
package com.zalneto.qhsdr.device

import kotlinx.coroutines.CompletableDeferred

private suspend inline fun awaitSignal(signal: CompletableDeferred<Unit>): Boolean {
    signal.await()
    return true
}
