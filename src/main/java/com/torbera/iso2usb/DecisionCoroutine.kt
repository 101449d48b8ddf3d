/*
 * Hands back the pair from u_2.u() to the caller unchanged.
 */
package com.torbera.iso2usb

import kotlin.Pair
import n3.f2
import n3.q_2
import n3.u_2

internal suspend fun DecisionCoroutine(): Pair<q_2, f2> {
    return u_2.u()
}
