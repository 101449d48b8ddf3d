package com.torbera.iso2usb

import disk.IsoImage
import disk.IsoStream

internal suspend fun IsoBurnerFragment.updateLabels(stream: IsoStream, image: IsoImage) {
    // Labels read state before the new image is stored, so they show the previous image.
    tvIsoFile.text = appState.isoFile.value?.path ?: ""
    tvIsoLabel.text = appState.isoImage.value?.label ?: ""
    appState.isoStream.value = stream
    appState.isoImage.value = image
}
