package com.evletra.docscanner

import android.app.Activity
import android.content.Context

/** Ads in the noads flavour: nothing is loaded or shown, and nothing rewards. */
object Ads {
    val rewardedReady = false
    val quietOfferReady = false

    fun onScreen(name: String) {}
    fun moment(activity: Activity) {}
    fun loadRewarded(activity: Activity) {}
    fun banner(activity: Activity, show: Boolean) {}
    fun debugFakeBanner(activity: Activity, show: Boolean) {}
    fun quietMinutesLeft(context: Context) = 0
    fun loadQuietAd(activity: Activity) {}
    fun declineQuietOffer() {}
}
