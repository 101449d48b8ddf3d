package com.torbera.commons

import androidx.core.content.edit

/**
 * The in-app coins: the balance lives in the preferences. Coins spent on an operation are kept
 * under pendingCoinsKey() until it ends, so a run that never finishes can be refunded.
 */
object CoinManager {
    private const val COINS_KEY = "coins"

    fun getCoins(): Int = CommonUtils.prefs().getInt(COINS_KEY, 0)

    fun addCoins(count: Int) {
        CommonUtils.prefs().edit { putInt(COINS_KEY, getCoins() + count) }
    }

    /** Takes count coins and records them as pending; false, and nothing taken, when too few. */
    fun spendCoins(count: Int): Boolean {
        val balance = getCoins()
        if (balance < count) return false
        CommonUtils.prefs().edit {
            putInt(COINS_KEY, balance - count)
            putInt(pendingCoinsKey(), count)
        }
        return true
    }

    fun pendingCoinsKey(): String = "pending_coins"
}
