package com.torbera.iso2usb

import com.torbera.commons.CommonUtils
import com.torbera.commons.R
import kotlinx.coroutines.sync.withLock

/**
 * Updates the ISO file name, size and label views while holding the operation mutex.
 * Views that are not yet initialized are skipped.
 */
suspend fun IsoBurnerFragment.updateIsoFileInfo() = mutex.withLock {
    // Views still unset are skipped, so this can run before the layout is built.
    val isoFileView = initializedOrNull { tvIsoFile }
    if (isoFileView != null) {
        val selectedFile = appState.isoFile.value
        // Shows a placeholder when no file is selected.
        isoFileView.text = selectedFile?.name() ?: ("<-" + CommonUtils.getString(R.string.not_selected) + "->")
    }

    val isoSizeView = initializedOrNull { tvIsoSize }
    if (isoSizeView != null) {
        // No image or no size leaves the text empty.
        isoSizeView.text = appState.isoImage.value?.size()
            ?.let { CommonUtils.formatSize(it) }
            ?: ""
    }

    val isoLabelView = initializedOrNull { tvIsoLabel }
    if (isoLabelView != null) {
        isoLabelView.text = appState.isoImage.value?.label() ?: ""
    }

    // Runs even when every view was skipped.
    updateButtonsAndSections()
}

// Reads a lateinit property, returning null while it is still unset.
private inline fun <T> initializedOrNull(read: () -> T): T? =
    try {
        read()
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
