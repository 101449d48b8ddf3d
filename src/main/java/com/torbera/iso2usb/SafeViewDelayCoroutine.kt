/*
 * Suspends the calling coroutine for 100 milliseconds without blocking its thread.
 */
package com.torbera.iso2usb

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun safeViewDelayCoroutine() {
    delay(100.milliseconds)
}
