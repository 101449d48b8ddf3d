package com.torbera.commons

object AppPrefs {
    /** The user chose to hide the coins. */
    fun isCoinsHidden(): Boolean = CommonUtils.prefs().getBoolean("coins_hidden", false)
}
