/*
 * Asks the given MainActivity to show its coins dialog.
 */
package com.torbera.iso2usb

internal suspend fun ActivityStepCoroutine(instance: MainActivity) {
    instance.showCoinsDialog()
}
