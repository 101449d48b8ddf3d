package com.torbera.commons

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

/**
 * The job that runWithTimeout last started, so callers can wait for it after giving up on it.
 */
class RunningTask {
    @Volatile
    var job: Job? = null

    suspend fun awaitCompletion() {
        job?.join()
    }
}

/**
 * Runs block in scope and waits for it at most duration; on timeout the block is cancelled and
 * TimeoutCancellationException is thrown. The block's own exceptions are rethrown.
 */
suspend fun <T> runWithTimeout(duration: Duration, scope: CoroutineScope, block: suspend CoroutineScope.() -> T): T {
    val deferred = scope.async(block = block)
    MyApplication.AppState.getInstance().task.job = deferred
    try {
        return withTimeout(duration) { deferred.await() }
    } catch (e: Exception) {
        deferred.cancel()
        throw e
    }
}
