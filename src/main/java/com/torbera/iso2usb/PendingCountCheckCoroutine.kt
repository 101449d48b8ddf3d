package com.torbera.iso2usb

import androidx.core.content.edit

import com.torbera.commons.CoinsManager
import com.torbera.commons.CommonUtils
import com.torbera.commons.MyApplication

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

fun pendingCountCheckCoroutine() {
    try {
        // Premium users keep pending coins stored; nothing is credited or removed.
        if (MyApplication.instance.isPremium.value == true) {
            return
        }
        val sharedPreferences = CommonUtils.getPreferences()
        val pendingCount = sharedPreferences.getInt(CoinsManager.pendingCoinsKey, 0)
        if (pendingCount > 0) {
            MainScope().launch {
                CoinsManager.addCoins(pendingCount)
            }
        }
        // Removal happens at once, without waiting for the launched addCoins.
        CommonUtils.getPreferences().edit {
            remove(CoinsManager.pendingCoinsKey)
        }
    } catch (t: Exception) {
    }
}
