// A stand-in for Google Mobile Ads (com.google.android.gms.ads): initialization, the banner view,
// requests, sizes, errors and the full-screen callback. No ad service is contacted; only what the
// app calls is here.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    /** Reports initialization complete on the main thread. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onInitializationComplete(object : InitializationStatus {})
        }
    }
}

/** An ad request; it carries no targeting. */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** A banner size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /** An anchored adaptive banner for the given width in dp: 50 dp high, 90 dp on wide screens. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, if (width >= 728) 90 else 50)
    }
}

/** The banner: an empty android View holding its ad unit and size. It takes no room until an ad
 *  is loaded, then it is measured to its size. */
class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    private var loaded = false

    /** Loads at once: no ad service is contacted. */
    fun loadAd(request: AdRequest) {
        loaded = true
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!loaded) return setMeasuredDimension(0, 0)
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((size.width * density).toInt(), widthMeasureSpec),
            resolveSize((size.height * density).toInt(), heightMeasureSpec)
        )
    }
}

/** Why an ad could not be shown. The stand-in's ads always show, so nothing creates one here. */
open class AdError(val message: String)

/** Why a load failed. The stand-in's loads never fail, so nothing creates one here. */
class LoadAdError(message: String) : AdError(message)

/** Events of a shown full-screen ad; each does nothing unless overridden. */
abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdDismissedFullScreenContent() {}
}
