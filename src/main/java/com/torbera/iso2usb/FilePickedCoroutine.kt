package com.torbera.iso2usb

import resource.Resource
import iso.IsoFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the picked file on the IO dispatcher and returns when loading ends.
 */
internal suspend fun filePickedCoroutine(resource: Resource<IsoFile>, isoBurnerFragment: IsoBurnerFragment) {
    withContext(Dispatchers.IO) {
        loadPickedFileCoroutine(resource, isoBurnerFragment)
    }
}
