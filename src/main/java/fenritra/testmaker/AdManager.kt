/*
 * Holds at most one Yandex Mobile Ads interstitial in shared singleton state. loadInterstitialAd
 * starts an asynchronous load whose listener stores the ad or clears it on failure, and hasAd
 * reports whether an ad is ready. showInterstitialAd displays the ad on the UI thread. Whether the
 * ad is dismissed, fails to show or was never loaded, the reference is cleared, a new load starts
 * and the caller's callback runs, so the caller always continues. destroy drops the listener and
 * both references.
 */
package fenritra.testmaker

import android.app.Activity
import android.content.Context
import android.util.Log
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

object AdManager {

    // --- Interstitial ---
    private var interstitialAd: InterstitialAd? = null
    /**
     * Replaced with a new loader on every call to loadInterstitialAd.
     */
    private var interstitialAdLoader: InterstitialAdLoader? = null
    private const val INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"


    fun hasAd(): Boolean {
        return interstitialAd != null
    }

    /**
     * Returns at once; interstitialAd is filled later by onAdLoaded. showInterstitialAd calls this
     * again with its activity to preload the next ad.
     */
    fun loadInterstitialAd(context: Context) {
       interstitialAdLoader = InterstitialAdLoader(context).apply {
           setAdLoadListener(object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    Log.d("AdManager", "Interstitial Ad loaded successfully")
                }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    interstitialAd = null
                    Log.e("AdManager", "Interstitial Ad failed to load: ${error.description}")
                }
            })
       }
        // Build request configuration
        val adRequestConfiguration = AdRequestConfiguration.Builder(INTERSTITIAL_AD_UNIT_ID).build()
        interstitialAdLoader?.loadAd(adRequestConfiguration)
    }

    /**
     * onAdFinished runs on the UI thread, either immediately when no ad is held or once the ad is
     * dismissed or fails to show. It is not run on onAdShown.
     */
    fun showInterstitialAd(activity: Activity, onAdFinished: () -> Unit) {
        activity.runOnUiThread {
            // The reference is read once, so the null check and show use the same ad even if the
            // field changes.
            val ad = interstitialAd
            if (ad != null) {
                ad.setAdEventListener(object : InterstitialAdEventListener {
                    override fun onAdDismissed() {
                        interstitialAd?.setAdEventListener(null) // Detach listener
                        interstitialAd = null // Ad is used, clear reference
                        loadInterstitialAd(activity) // Preload next
                        onAdFinished() // Execute callback
                    }
                    override fun onAdFailedToShow(adError: AdError) {
                        interstitialAd?.setAdEventListener(null) // Detach listener
                        interstitialAd = null
                        loadInterstitialAd(activity) // Preload next
                        onAdFinished() // Execute callback
                    }
                    override fun onAdShown() { /* Optional logging */ }
                    override fun onAdClicked() { /* Optional logging */ }
                    override fun onAdImpression(data: ImpressionData?) { /* Optional logging */ }
                })
                ad.show(activity)
            } else {
                // If the ad wasn't ready, still try to load for next time and finish
                loadInterstitialAd(activity)
                onAdFinished()
            }
        }
    }


    // --- Cleanup ---
    fun destroy() {
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
        interstitialAdLoader = null
        Log.d("AdManager", "Resources cleaned up")
    }
}
