// A stand-in for the initialization types of Google Mobile Ads
// (com.google.android.gms.ads.initialization).
package com.google.android.gms.ads.initialization

/** The result of MobileAds.initialize; the stand-in's carries no adapter states. */
interface InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
