// Stand-in for Google Mobile Ads, which is not served here. An ad service is not rebuilt: no ad
// is fetched or drawn. It holds only the members that MainActivity calls, and the state that
// those calls change, so that the app's ad flow runs.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) = listener.onInitializationComplete()
}

open class AdListener {
    open fun onAdClosed() {}
}

class AdRequest {
    class Builder {
        fun addTestDevice(deviceId: String) = this
        fun build() = AdRequest()
    }
}

class InterstitialAd(context: Context) {
    lateinit var adUnitId: String
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /** There is no ad server behind the stand-in: the ad is loaded at once. */
    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    /** Shows nothing, and ends as a closed ad does: the ad is used up and the listener is told. */
    fun show() {
        isLoaded = false
        adListener?.onAdClosed()
    }
}
