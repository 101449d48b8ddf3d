/*
 * Suspending wrapper that forwards to the activity's handleBackPressedAfterDelay.
 */
package com.torbera.iso2usb

suspend fun handleBackPressedCoroutine(activity: MainActivity) {
    activity.handleBackPressedAfterDelay()
}
