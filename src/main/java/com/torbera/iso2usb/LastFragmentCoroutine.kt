/*
 * Handles a back request by checking the topmost fragment: a BaseFragment that refuses gets a
 * please-wait toast and USB stays open, otherwise USB is closed.
 */
package com.torbera.iso2usb

import androidx.fragment.app.Fragment
import com.torbera.commons.BaseFragment
import com.torbera.commons.CommonUtils
import com.torbera.commons.ToastUtils
import com.torbera.commons.USB

internal suspend fun LastFragmentCoroutine(instance: MainActivity) {
    val fragmentsList = instance.supportFragmentManager.fragments
    // With no fragments at all, this returns without closing USB.
    val lastFragment: Fragment = fragmentsList.lastOrNull() ?: return
    if (lastFragment is BaseFragment) {
        // The top fragment may refuse while an operation is still running
        if (!lastFragment.canGoBack()) {
            ToastUtils.show(
                CommonUtils.getString(com.torbera.commons.R.string.please_wait_for_the_operation_to_complete))
            return
        }
        USB.close()
        return
    }
    USB.close()
}
