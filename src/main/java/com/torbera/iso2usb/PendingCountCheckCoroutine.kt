/*
 * Credits coins recorded as pending in shared preferences, then clears the pending key; premium
 * users skip both steps.
 */
package com.torbera.iso2usb

import androidx.core.content.edit

import com.torbera.commons.Billing
import com.torbera.commons.CoinManager
import com.torbera.commons.CommonUtils

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

fun pendingCountCheckCoroutine() {
    try {
        if (Billing.isPremium()) {
            return
        }
        val sharedPreferences = CommonUtils.prefs()
        val pendingCount = sharedPreferences.getInt(CoinManager.pendingCoinsKey(), 0)
        if (pendingCount > 0) {
            MainScope().launch {
                CoinManager.addCoins(pendingCount)
            }
        }
        // The key is removed even when the count is zero or negative, and without waiting for the
        // launched addCoins to finish.
        CommonUtils.prefs().edit {
            remove(CoinManager.pendingCoinsKey())
        }
    } catch (t: Exception) {
    }
}
