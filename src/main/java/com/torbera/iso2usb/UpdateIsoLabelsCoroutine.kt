package com.torbera.iso2usb

import com.torbera.commons.CommonUtils
import com.torbera.commons.R
import file.IsoFile
import iso.IsoImage
import kotlinx.coroutines.CoroutineScope

/**
 * Fills the name, label and size views from app state, then sets all three state values to null.
 */
class UpdateIsoLabelsCoroutine(private val f: IsoBurnerFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // With no file, this shows the not_selected string wrapped in "<-" and "->".
        f.tvIsoFile.text =
            (f.getAppState().getIsoFile().value as IsoFile?)?.getName()
                ?: ("<-" + CommonUtils.getString(R.string.not_selected) + "->")
        f.tvIsoLabel.text = (f.getAppState().getIsoImage().value as IsoImage?)?.getVolumeLabel() ?: ""
        f.tvIsoSize.text = if ((f.getAppState().getIsoImage().value as IsoImage?)?.getSize() != null) {
            CommonUtils.formatSize((f.getAppState().getIsoImage().value as IsoImage).getSize())
        } else {
            ""
        }

        f.getAppState().getIsoImage().value = null
        f.getAppState().getIsoFile().value = null
        f.getAppState().getIsoArchive().value = null
    }
}
