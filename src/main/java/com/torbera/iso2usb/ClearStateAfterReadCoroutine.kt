/*
 * Nulls the same three appState values, image, file and file system, and never uses the scope it
 * receives.
 */
package com.torbera.iso2usb

import kotlinx.coroutines.CoroutineScope

class ClearStateAfterReadCoroutine(private val f: IsoBurnerFragment) {
    suspend operator fun invoke(scope: CoroutineScope) {
        f.appState.getIsoImage().value = null
        f.appState.getIsoFile().value = null
        f.appState.getIsoFileSystem().value = null
    }
}
