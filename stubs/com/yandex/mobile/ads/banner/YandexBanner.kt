// A stand-in for the banner of Yandex Mobile Ads (com.yandex.mobile.ads.banner). The banner is an
// empty android View; loadAd reports loaded on the main thread, as the service would on success.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/** A banner size in dp. */
class BannerAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        /** An adaptive banner for the given width in dp: 50 dp high, 90 dp on wide screens. */
        @JvmStatic
        fun stickySize(context: Context, width: Int): BannerAdSize =
            BannerAdSize(width, if (width >= 728) 90 else 50)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onImpression(impressionData: ImpressionData?)
    fun onLeftApplication()
    fun onReturnedToApplication()
}

class BannerAdView(context: Context) : View(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var adUnitId: String? = null
    private var adSize: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null
    private var destroyed = false

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: BannerAdSize) {
        this.adSize = adSize
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    /** Takes the size of its ad, as the service's banner does (a bare View fills its container). */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((size.width * density).toInt(), widthMeasureSpec),
            resolveSize((size.height * density).toInt(), heightMeasureSpec)
        )
    }

    /** Reports onAdLoaded on the main thread, unless the banner is destroyed before then. */
    fun loadAd(request: AdRequest) {
        mainHandler.post {
            if (!destroyed) listener?.onAdLoaded()
        }
    }

    /** After destroy no more events are reported. */
    fun destroy() {
        destroyed = true
        listener = null
        mainHandler.removeCallbacksAndMessages(null)
    }
}
