/*
 * Keeps at most one loaded Yandex interstitial ad in a process-wide object and shows it on
 * request. loadInterstitialAd starts an asynchronous load whose listener stores the ad, and hasAd
 * reports whether one is ready. showInterstitialAd displays the stored ad once and then forgets
 * it, so loadInterstitialAd must run again before the next show. The onAdFinished callback runs
 * whether the ad was shown, failed to show or was absent, so callers can go on in each case.
 */
package fenritra.testmaker.fenritra.testmaker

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

object AdManagerAI {
    private var interstitialAdLoader: InterstitialAdLoader? = null
    internal var interstitialAd: InterstitialAd? = null

    private const val INTERSTITIAL_AD_UNIT_ID = "YOUR_AD_UNIT_ID"

    fun showInterstitialAd(activity: Activity, onAdFinished: () -> Unit) {
        // The listener setup and show run on the UI thread; interstitialAd is read once into
        // currentAd, so the listener is attached to the same ad that is shown.
        activity.runOnUiThread {
            val currentAd = interstitialAd
            if (currentAd != null) {
                currentAd.setAdEventListener(object : InterstitialAdEventListener {
                    override fun onAdShown() {}
                    // Dismissal and a failure to show both clear the listener and the stored ad,
                    // so each loaded ad is shown at most once.
                    override fun onAdDismissed() {
                        interstitialAd?.setAdEventListener(null)
                        interstitialAd = null
                        onAdFinished()
                    }

                    override fun onAdFailedToShow(adError: AdError) {
                        interstitialAd?.setAdEventListener(null)
                        interstitialAd = null
                        onAdFinished()
                    }

                    override fun onAdImpression(impressionData: ImpressionData?) {}
                    override fun onAdClicked() {}
                })
                currentAd.show(activity)
            } else {
                // With no ad ready the callback runs at once, so the caller is never left waiting.
                onAdFinished()
            }
        }
    }

    /**
     * Each call builds a new loader and replaces the previous reference; the ad arrives later
     * through the listener, so hasAd stays false until onAdLoaded runs.
     */
    fun loadInterstitialAd(context: Context) {
        // Создаем лоадер и ОБЯЗАТЕЛЬНО сохраняем его в поле класса
        val loader = InterstitialAdLoader(context).apply {
            setAdLoadListener(object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    Log.d("AdManagerAI", "Interstitial Ad loaded successfully")
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    // A failed load also drops any ad stored by an earlier load.
                    interstitialAd = null
                    Log.e("AdManagerAI", "Interstitial Ad failed to load: ${error.description}")
                }
            })
        }
        // Сохраняем ссылку в поле класса
        interstitialAdLoader = loader

        val adRequestConfiguration = AdRequestConfiguration.Builder(INTERSTITIAL_AD_UNIT_ID).build()
        loader.loadAd(adRequestConfiguration)
    }

    // Очистка ресурсов
    fun destroy() {
        // Only references are dropped here, and a later loadInterstitialAd call loads again as
        // before.
        interstitialAd?.setAdEventListener(null)
        interstitialAd = null
        interstitialAdLoader = null
        Log.d("AdManagerAI", "Resources cleaned up")
    }

    fun hasAd() = interstitialAd != null
}
