/*
 * Opens the get-coins screen on the registered main activity. It throws if no instance is
 * registered or the instance is not a MainActivity.
 */
package com.torbera.iso2usb

import com.torbera.commons.MyMainActivity

class ReturnToMainActivityCoroutine {
    suspend operator fun invoke() {
        val mainActivity = MyMainActivity.getInstance()!! as MainActivity
        mainActivity.openGetCoins()
    }
}
