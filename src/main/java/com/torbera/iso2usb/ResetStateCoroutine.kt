/*
 * Closes the session on the IO dispatcher, waits for it to finish, then clears the stored image,
 * file and file system.
 */
package com.torbera.iso2usb

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal suspend fun IsoBurnerFragment.resetState(): Unit {
    withContext(Dispatchers.IO) {
        closeSessionOnStop()
    }

    appState.isoImage.value = null
    appState.isoFile.value = null
    appState.isoFileSystem.value = null
}
