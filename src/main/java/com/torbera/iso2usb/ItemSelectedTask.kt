/*
 * Reacts to a selection by id. Id 1 repopulates the partition and file-system spinners with true
 * and replays the current file and image to their observer functions. Any other id repopulates the
 * spinners with false, closes the session and then clears the stored values.
 */
package com.torbera.iso2usb

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal suspend fun IsoBurnerFragment.itemSelected(itemId: Int): Unit {
    if (itemId == 1) {
        populatePartitionSpinner(true)
        populateFileSystemSpinner(true)
        updateClusterSizeSpinner()
        liveDataFunctionObserverIso(appState.isoFile.value)
        liveDataFunctionObserverImage(appState.isoImage.value)
    } else {
        populatePartitionSpinner(false)
        populateFileSystemSpinner(false)
        updateClusterSizeSpinner()
        // The close runs on the IO dispatcher, and the values are cleared only after it returns,
        // so closeSession still sees the open file.
        withContext(Dispatchers.IO) {
            closeSession()
        }
        appState.isoImage.value = null
        appState.isoFile.value = null
        appState.isoFileSystem.value = null
    }
}
