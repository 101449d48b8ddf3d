/*
 * Fills the file name, label and size text views from appState, showing a not-selected placeholder
 * when no file is set, then nulls the image, file and file system.
 */
package com.torbera.iso2usb

import com.torbera.commons.CommonUtils
import com.torbera.commons.R
import kotlinx.coroutines.CoroutineScope

class UpdateIsoLabelsCoroutine(private val f: IsoBurnerFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        f.tvIsoFile.text =
            f.appState.getIsoFile().value?.name()
                ?: ("<-" + CommonUtils.getString(R.string.not_selected) + "->")
        f.tvIsoLabel.text = f.appState.getIsoImage().value?.label() ?: ""
        f.tvIsoSize.text = if (f.appState.getIsoImage().value?.size() != null) {
            CommonUtils.formatSize(f.appState.getIsoImage().value!!.size())
        } else {
            ""
        }

        // The text is set before the state is cleared, so the views keep the values that were
        // read.
        f.appState.getIsoImage().value = null
        f.appState.getIsoFile().value = null
        f.appState.getIsoFileSystem().value = null
    }
}
