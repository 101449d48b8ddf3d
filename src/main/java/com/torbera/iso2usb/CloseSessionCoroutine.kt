/*
 * Closes the stored ISO file and releases its file system, skipping either if null; the stored
 * references stay set.
 */
package com.torbera.iso2usb

internal suspend fun IsoBurnerFragment.closeSession() {
    appState.isoFile.value?.close()
    appState.isoFileSystem.value?.release()
}
