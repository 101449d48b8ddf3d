/*
 * Ends a burn by turning burning off and, when it failed or was canceled, refunding the stored
 * pending coin count.
 */
package com.torbera.iso2usb

import androidx.core.content.edit
import resource.Resource
import resource.Status
import com.torbera.commons.CommonUtils
import com.torbera.commons.CoinManager

internal suspend fun burnResultCoroutine(isoBurnerFragment: IsoBurnerFragment, resource: Resource<Unit>) {
    isoBurnerFragment.appState.burnEnabled.value = false
    if(resource.status == Status.FAILED || resource.status == Status.CANCELED) {
        val restoreCoinsValue = CommonUtils.prefs().getInt(CoinManager.pendingCoinsKey(), 0)
        // A missing key reads as 0 and refunds nothing; only stored counts 1 or 2 are refunded.
        if(restoreCoinsValue in 1..2) {
            CoinManager.addCoins(restoreCoinsValue)
        }
    }
    // Removal runs for every status, success included, so a later call reads 0 and refunds
    // nothing.
    CommonUtils.prefs().edit { remove(CoinManager.pendingCoinsKey()) }
}
