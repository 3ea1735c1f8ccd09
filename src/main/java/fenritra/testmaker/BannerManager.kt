/*
 * Builds one Yandex banner ad sized to a container's width, loads it, and places it in an
 * activity's or fragment's FrameLayout. BannerManager keeps a single current BannerAdView, and
 * each getBanner call destroys the previous one before creating, loading and storing a new one.
 * Load results reach callers through the onSuccess and onFail callbacks, which the extension
 * functions use to show or hide the container.
 */
package fenritra.testmaker

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import kotlin.math.roundToInt

object BannerManager {

    /**
     * Holds the banner from the latest getBanner call so that the next call or destroyBanner can
     * release it.
     */
    private var bannerAdView: BannerAdView? = null

    private fun getYandexAdSize(context: Context, container: View): BannerAdSize {
        // An unmeasured container reports width 0, so the full screen width is used instead.
        val containerWidth = if (container.width != 0) {
            container.width
        } else context.resources.displayMetrics.widthPixels
        // Converts pixels to dp; for example, 1080 px at density 2.625 gives 411.4, rounded to
        // 411.
        val adWidth = (containerWidth / context.resources.displayMetrics.density).roundToInt()
        // stickySize подсчитывает размеры адаптивного баннера
        return BannerAdSize.stickySize(context, adWidth)
    }

    fun destroyBanner() {
        bannerAdView?.destroy()
        bannerAdView = null
    }

    fun getBanner(
        context: Context,
        container: View,
        onSuccess: ((BannerAdView) -> Unit)? = null,
        onFail: (() -> Unit)? = null
    ): BannerAdView {
        // Releases the earlier banner before replacing it; the local val below shadows this field,
        // hence this.bannerAdView at the end.
        bannerAdView?.destroy()

        val bannerAdView = BannerAdView(context)
        bannerAdView.setAdUnitId("YOUR_AD_UNIT_ID")
        bannerAdView.setAdSize(getYandexAdSize(context, container))

        bannerAdView.setBannerAdEventListener(object : BannerAdEventListener {
            override fun onAdLoaded() {
                onSuccess?.invoke(bannerAdView)
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                Log.d("BannerManager", "Banner failed to load: ${error.description}")
                onFail?.invoke()
            }

            override fun onAdClicked() {

            }

            override fun onImpression(impressionData: ImpressionData?) {
                // Called when an impression is recorded for an ad.
            }

            override fun onLeftApplication() {
            }

            override fun onReturnedToApplication() {
            }
        })
        // Creating an ad targeting request
        bannerAdView.loadAd(AdRequest.Builder().build())
        this.bannerAdView = bannerAdView
        return bannerAdView
    }
}

fun Activity.attachYandexBanner(adContainerView: FrameLayout?) {
    // post delays the work until after layout, so the container has a real width for sizing.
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
    // No post here, so the container may still be unmeasured and the screen width is used for
    // sizing.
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
    // The view is added at once, so onSuccess only needs to change visibility.
    adContainerView.removeAllViews()
    adContainerView.addView(bannerAdView)
    // Hidden until the ad loads
    adContainerView.visibility = View.INVISIBLE
}
