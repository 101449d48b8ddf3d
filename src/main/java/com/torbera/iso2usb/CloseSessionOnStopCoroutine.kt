/*
 * Does the same as closeSession: it closes the ISO file and releases the file system, and it
 * leaves the references set.
 */
package com.torbera.iso2usb

internal suspend fun IsoBurnerFragment.closeSessionOnStop() {
    appState.isoFile.value?.close()
    appState.isoFileSystem.value?.release()
}
