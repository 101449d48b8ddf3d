package com.torbera.iso2usb

import iso.IsoArchive
import iso.IsoImage

internal suspend fun IsoBurnerFragment.updateLabels(stream: IsoArchive?, image: IsoImage) {
    // The file is already in state; the label comes from the image being stored.
    tvIsoFile.text = appState.isoFile.value?.name() ?: ""
    tvIsoLabel.text = image.label()
    appState.isoFileSystem.value = stream
    appState.isoImage.value = image
}
