/*
 * Sets the processing flag to false, adds the required coins to the balance and removes the stored
 * pending-coins entry, undoing a write that has already started.
 */
package com.torbera.iso2usb

import androidx.core.content.edit
import com.torbera.commons.CoinManager
import com.torbera.commons.CommonUtils

class ClearCacheCoroutine(
    private val fragment: IsoBurnerFragment,
    private val requiredCoins: Int
) {
    suspend operator fun invoke() {
        fragment.appState.processing.value = false
        CoinManager.addCoins(requiredCoins)
        CommonUtils.prefs().edit {
            remove(CoinManager.pendingCoinsKey())
        }
    }
}
