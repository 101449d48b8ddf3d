/*
 * Runs burnResultCoroutine on the main dispatcher for each write result, so the result is handled
 * on the UI thread.
 */
package com.torbera.iso2usb

import resource.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FlowCollectorCoroutine(
    private val fragment: IsoBurnerFragment
) {
    suspend operator fun invoke(res: Resource<Unit>) =
        withContext(Dispatchers.Main) {
            burnResultCoroutine(fragment, res)
        }
}
