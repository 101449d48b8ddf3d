/*
 * Waits ten seconds, then shows the coins layout only to users who are neither premium nor hiding
 * coins, and refreshes the count.
 */
package com.torbera.iso2usb

import android.view.View
import com.torbera.commons.AppPrefs
import com.torbera.commons.Billing
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun CoinsLayoutCoroutine(instance: MainActivity) {
    delay(10000.milliseconds)
    if (!Billing.isPremium() && !AppPrefs.isCoinsHidden()){
        instance.coinsLayout.visibility = View.VISIBLE
        instance.coinsLayout.setOnClickListener {
            // Click listeners cannot suspend, so a new main-thread scope launches the dialog
            // coroutine.
            MainScope().launch {
                ActivityResumeCoroutine(instance)
            }
        }
        instance.updateCoins()
    }
}
