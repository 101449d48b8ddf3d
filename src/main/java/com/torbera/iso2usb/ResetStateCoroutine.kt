package com.torbera.iso2usb

import kotlinx.coroutines.withContext
import qd.y0_2

internal suspend fun IsoBurnerFragment.resetState(): Unit {
    // Must finish before the fields are nulled, since it reads them.
    withContext(y0_2.c()) {
        closeSessionOnStop()
    }

    appState.isoImage.value = null
    appState.isoFile.value = null
    appState.isoStream.value = null
}
