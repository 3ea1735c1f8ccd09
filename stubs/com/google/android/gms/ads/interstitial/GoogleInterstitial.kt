// A stand-in for the interstitial ads of Google Mobile Ads
// (com.google.android.gms.ads.interstitial). A load reports a loaded ad on the main thread; show()
// reports shown, then dismissed, so the callers' own paths after an ad run. Nothing is displayed.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

/** Load results; each does nothing unless overridden. */
abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class InterstitialAd private constructor(internal val adUnitId: String) {
    private val mainHandler = Handler(Looper.getMainLooper())
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Reports onAdShowedFullScreenContent, then onAdDismissedFullScreenContent on the main thread,
     * each to the callback set at that moment.
     */
    fun show(activity: Activity) {
        mainHandler.post { fullScreenContentCallback?.onAdShowedFullScreenContent() }
        mainHandler.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        /** Reports a new ad to the callback on the main thread. */
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(InterstitialAd(adUnitId)) }
        }
    }
}
