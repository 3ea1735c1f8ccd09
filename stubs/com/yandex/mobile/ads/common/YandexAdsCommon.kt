// A stand-in for the request, error and impression types of Yandex Mobile Ads
// (com.yandex.mobile.ads.common). No ad service is contacted; only what the app calls is here.
package com.yandex.mobile.ads.common

/** A banner ad request; it carries no targeting. */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** An interstitial ad request for one ad unit. */
class AdRequestConfiguration private constructor(internal val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build(): AdRequestConfiguration = AdRequestConfiguration(adUnitId)
    }
}

/** Why a load failed. The stand-in's loads never fail, so nothing creates one here. */
class AdRequestError(val description: String)

/** Why an ad could not be shown. The stand-in's ads always show, so nothing creates one here. */
class AdError(val description: String)

/** Data of a recorded impression; the stand-in passes none. */
interface ImpressionData
