// Stand-in for the billing service: nothing is ever paid. Only a test's own call may set premium.
package com.torbera.commons

import androidx.annotation.VisibleForTesting

object Billing {
    @VisibleForTesting
    var premium = false

    fun isPremium(): Boolean = premium

    /** The purchase flow: answers unpaid. */
    fun purchaseCoins(onResult: (Boolean) -> Unit) {
        onResult(false)
    }
}
