/*
 * Switches the given MainActivity's loading state off with setLoading(false).
 */
package com.torbera.iso2usb

internal suspend fun ClearLoadingCoroutine(instance: MainActivity) {
    instance.setLoading(false)
}
