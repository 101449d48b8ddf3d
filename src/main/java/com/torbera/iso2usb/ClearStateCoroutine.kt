/*
 * Sets the stored image, file and file-system values to null without closing them.
 */
package com.torbera.iso2usb

internal suspend fun IsoBurnerFragment.clearState() {
    appState.isoImage.value = null
    appState.isoFile.value = null
    appState.isoFileSystem.value = null
}
