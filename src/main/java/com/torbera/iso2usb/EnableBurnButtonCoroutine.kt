/*
 * Re-enables burning by setting the shared burnEnabled state to true.
 */
package com.torbera.iso2usb

internal fun enableBurnButtonCoroutine(isoBurnerFragment: IsoBurnerFragment) {
    isoBurnerFragment.appState.burnEnabled.value = true
}
