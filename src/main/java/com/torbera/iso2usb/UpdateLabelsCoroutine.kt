package com.torbera.iso2usb

import iso.IsoArchive
import iso.IsoImage

internal suspend fun IsoBurnerFragment.updateLabels(stream: IsoArchive?, image: IsoImage) {
    // Labels read state before the new image is stored, so they show the previous image.
    tvIsoFile.text = appState.isoFile.value?.name() ?: ""
    tvIsoLabel.text = appState.isoImage.value?.label() ?: ""
    appState.isoFileSystem.value = stream
    appState.isoImage.value = image
}
