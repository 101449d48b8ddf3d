package com.torbera.iso2usb

import kotlinx.coroutines.withContext
import qd.y0_2

internal suspend fun IsoBurnerFragment.itemSelected(itemId: Int): Unit {
    // Item 1 refills the spinners and replays the current ISO values to the listeners.
    if (itemId == 1) {
        populatePartitionSpinnerFrom(true)
        populateFileSystemSpinnerFrom(true)
        updateClusterSizeSpinnerFrom()
        onIsoStreamListener(appState.isoFile.value)
        onIsoImageListener(appState.isoImage.value)
    } else {
        populatePartitionSpinnerFrom(false)
        populateFileSystemSpinnerFrom(false)
        updateClusterSizeSpinnerFrom()
        // Closing happens before the values are nulled, because closeSession reads them.
        withContext(y0_2.c()) {
            closeSession()
        }
        appState.isoImage.value = null
        appState.isoFile.value = null
        appState.isoStream.value = null
    }
}
