/*
 * Passes SD card probing on to the given MainActivity's probeSdCard method.
 */
package com.torbera.iso2usb

internal suspend fun ProbeSdCardCoroutine(instance: MainActivity) {
    instance.probeSdCard()
}
