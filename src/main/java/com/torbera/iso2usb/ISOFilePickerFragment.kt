package com.torbera.iso2usb

import com.nononsenseapps.filepicker.FilePickerFragment
import java.io.File

/**
 * The file picker that shows only folders and disk images (.iso, .img).
 */
class ISOFilePickerFragment : FilePickerFragment() {
    override fun isItemVisible(item: File): Boolean =
        item.isDirectory || item.extension.lowercase() in setOf("iso", "img")
}
