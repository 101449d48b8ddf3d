/*
 * Sets the visibility of the coins layout and the ad cards on the given activity. Whenever the
 * coins layout is shown, its click is wired to launch onCoinsLayoutClick on a new main scope, and
 * then the layout is refreshed.
 */
package com.torbera.iso2usb

import android.view.View

import androidx.cardview.widget.CardView

import com.torbera.commons.CoinsManager

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

fun coinsVisibilityCoroutine(activity: MainActivity, visible: Boolean) {
    if (visible) {
        // When ad-free, the coins layout and both ad cards are hidden. Only the visible branch
        // checks ad-free status, so passing visible as false always shows the coins layout.
        if (CoinsManager.isAdFree()) {
            activity.coinsLayout.visibility = View.GONE
            activity.findViewById<CardView>(R.id.mrec_card_view).visibility =
                View.GONE
            activity.findViewById<CardView>(R.id.banner_card_view).visibility =
                View.GONE
        } else {
            activity.coinsLayout.visibility = View.VISIBLE
            activity.coinsLayout.setOnClickListener(View.OnClickListener {
                MainScope().launch {
                    activity.onCoinsLayoutClick()
                }
            })
            activity.refreshCoinsLayout()
        }
    } else {
        activity.coinsLayout.visibility = View.VISIBLE
        activity.coinsLayout.setOnClickListener(View.OnClickListener {
            MainScope().launch {
                activity.onCoinsLayoutClick()
            }
        })
        activity.refreshCoinsLayout()
    }
}
