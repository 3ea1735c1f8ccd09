@file:JvmName("BannerManagerKt")

package fenritra.testmaker

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

fun Activity.attachYandexBanner(adContainerView: FrameLayout?) {
    // Posting waits for layout, so the container reports a real width.
    adContainerView?.post {
        BannerManager.getBanner(
            this,
            adContainerView,
            onSuccess = {
                val parent = it.parent as? ViewGroup
                parent?.removeView(it)
                adContainerView.removeAllViews()
                adContainerView.addView(it)
                adContainerView.visibility = View.VISIBLE
            },
            onFail = {
                adContainerView.visibility = View.GONE
            }
        )
    }
}

fun Fragment.attachYandexBanner(adContainerView: FrameLayout?) {
    // Called immediately, so an unmeasured container falls back to screen width; a null container
    // throws.
    val bannerAdView = BannerManager.getBanner(
        requireContext(),
        adContainerView!!,
        onSuccess = {
            adContainerView.visibility = View.VISIBLE
        },
        onFail = {
            adContainerView.visibility = View.GONE
        }
    )
    adContainerView.removeAllViews()
    adContainerView.addView(bannerAdView)
    // Hidden until the ad loads
    adContainerView.visibility = View.INVISIBLE
}
