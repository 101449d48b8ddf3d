package com.torbera.iso2usb

import resource.Resource
import iso.IsoFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the whole burn flow on the IO dispatcher and returns when it ends.
 */
internal suspend fun burnStateCollector(resource: Resource<IsoFile>, isoBurnerFragment: IsoBurnerFragment) {
    withContext(Dispatchers.IO) {
        burnIsoCoroutine(resource, isoBurnerFragment)
    }
}
