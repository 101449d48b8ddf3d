package com.torbera.iso2usb

import iso.IsoFile
import holder.Holder

internal suspend fun IsoBurnerFragment.setIsoFile(isoFileHolder: Holder<IsoFile>) {
    // Only the file reference changes; image and stream keep their values.
    appState.isoFile.value = isoFileHolder.value()
}
