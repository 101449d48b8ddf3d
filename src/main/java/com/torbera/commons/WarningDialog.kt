package com.torbera.commons

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object WarningDialog {
    /**
     * Asks before an operation that costs coins. OK spends them and calls back with true, or with
     * false when there are too few; Cancel calls nothing.
     */
    fun show(coins: Int, message: String, cancelable: Boolean, callback: suspend (Boolean) -> Unit) {
        val activity = MyMainActivity.getInstance() ?: return
        AlertDialog.Builder(activity, R.style.MyDialogTheme)
            .setTitle(CommonUtils.getString(R.string.warning))
            .setMessage(message + "\n\n" + CommonUtils.getFormattedString(R.string.required_coins, coins))
            .setCancelable(cancelable)
            .setPositiveButton(CommonUtils.getString(R.string.ok)) { _, _ ->
                val spent = CoinManager.spendCoins(coins)
                MainScope().launch { callback(spent) }
            }
            .setNegativeButton(CommonUtils.getString(R.string.cancel), null)
            .show()
    }
}
