// Stand-in for the ad SDK (not served by any registry here): an ad network with nothing to
// serve. Every load answers "no fill" through onError, no ad is ever loaded, banners show nothing.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

interface Ad

class AdError(val errorCode: Int, val errorMessage: String) {
    companion object {
        val NO_FILL = AdError(1001, "No fill")
    }
}

enum class AdSize(val height: Int) {
    BANNER_HEIGHT_50(50),
    BANNER_HEIGHT_90(90)
}

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

/** A banner that never fills, so it stays hidden. */
class AdView(context: Context, placementId: String, adSize: AdSize) : View(context), Ad {
    init {
        visibility = GONE
    }

    fun loadAd() {}
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null

    val isAdLoaded: Boolean
        get() = false

    fun setAdListener(adListener: InterstitialAdListener) {
        listener = adListener
    }

    fun loadAd() {
        // Always reports no fill a turn later on the main looper, where the SDK requests an ad
        // from the network and may load one.
        Handler(Looper.getMainLooper()).post { listener?.onError(this, AdError.NO_FILL) }
    }

    /** Shows nothing: no ad is ever loaded. */
    fun show(): Boolean {
        return false
    }
}
