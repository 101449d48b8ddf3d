package com.torbera.iso2usb

import com.torbera.commons.CommonUtils
import com.torbera.commons.R
import iso.IsoFile
import iso.IsoImage
import kotlinx.coroutines.CoroutineScope

/**
 * Fills the name, label and size views from app state, then sets all three state values to null.
 */
class UpdateIsoLabelsCoroutine(private val f: IsoBurnerFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // With no file, this shows the not_selected string wrapped in "<-" and "->".
        f.tvIsoFile.text =
            (f.appState.getIsoFile().value as IsoFile?)?.name()
                ?: ("<-" + CommonUtils.getString(R.string.not_selected) + "->")
        f.tvIsoLabel.text = (f.appState.getIsoImage().value as IsoImage?)?.label() ?: ""
        f.tvIsoSize.text = if ((f.appState.getIsoImage().value as IsoImage?)?.size() != null) {
            CommonUtils.formatSize((f.appState.getIsoImage().value as IsoImage).size())
        } else {
            ""
        }

        f.appState.getIsoImage().value = null
        f.appState.getIsoFile().value = null
        f.appState.getIsoFileSystem().value = null
    }
}
