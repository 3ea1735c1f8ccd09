// A stand-in for the interstitial ads of Yandex Mobile Ads (com.yandex.mobile.ads.interstitial).
// A load reports a loaded ad on the main thread; show() reports shown, then dismissed, so the
// callers' own paths after an ad run. Nothing is displayed.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface InterstitialAdLoadListener {
    fun onAdLoaded(interstitialAd: InterstitialAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface InterstitialAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
}

class InterstitialAdLoader(context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: InterstitialAdLoadListener? = null

    fun setAdLoadListener(listener: InterstitialAdLoadListener?) {
        this.listener = listener
    }

    /** Reports a new ad to the listener set at the time of the report, on the main thread. */
    fun loadAd(configuration: AdRequestConfiguration) {
        mainHandler.post {
            listener?.onAdLoaded(InterstitialAd(configuration.adUnitId))
        }
    }
}

class InterstitialAd internal constructor(internal val adUnitId: String) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: InterstitialAdEventListener? = null

    fun setAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }

    /**
     * Reports onAdShown, onAdImpression and onAdDismissed on the main thread, each to the listener
     * set at that moment (a listener cleared in between gets nothing more).
     */
    fun show(activity: Activity) {
        mainHandler.post {
            listener?.onAdShown()
            listener?.onAdImpression(null)
        }
        mainHandler.post { listener?.onAdDismissed() }
    }
}
