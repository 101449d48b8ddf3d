/*
 * Passes the consent manager's ad-request decision to Firebase Analytics as one status applied to
 * all four consent types.
 */
package com.torbera.iso2usb

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics

import consent.ConsentManager

fun initConsentCoroutine() {
    // Any throwable from the consent manager or from Firebase is caught and dropped here, so a
    // failure never reaches the caller.
    try {
        val consent = if (ConsentManager.getInstance().canRequestAds()) {
            FirebaseAnalytics.ConsentStatus.GRANTED
        } else {
            FirebaseAnalytics.ConsentStatus.DENIED
        }
        Firebase.analytics.setConsent(
            mapOf(
                FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to consent,
                FirebaseAnalytics.ConsentType.AD_STORAGE to consent,
                FirebaseAnalytics.ConsentType.AD_USER_DATA to consent,
                FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to consent,
            )
        )
    } catch (t: Throwable) {
    }
}
