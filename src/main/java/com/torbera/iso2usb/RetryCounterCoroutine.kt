package com.torbera.iso2usb

import androidx.core.content.edit
import resource.Resource
import resource.Status
import com.torbera.commons.CommonUtils
import com.torbera.commons.RetryPolicy

internal suspend fun retryCounterCoroutine(isoBurnerFragment: IsoBurnerFragment, resource: Resource<Unit>) {
    isoBurnerFragment.appState.burnEnabled.value = false
    if(resource.status == Status.FAILED || resource.status == Status.CANCELED) {
        val restoreCoinsValue = CommonUtils.getPreferences().getInt(RetryPolicy.retryKey(), 0)
        // A missing key reads as 0 and skips the wait; only stored counts 1 or 2 wait.
        if(restoreCoinsValue in 1..2) {
            RetryPolicy.awaitRetry(restoreCoinsValue)
        }
    }
    // Cleared on every path, so a stored count applies to one attempt only.
    CommonUtils.getPreferences().edit { remove(RetryPolicy.retryKey()) }
}
