/*
 * Defers a Glide load into an ImageView until the view's next layout change, then detaches itself
 * so the load runs only once. The given drawable shows while loading, and an error icon replaces a
 * failed load or a null model. Either outcome makes the view visible.
 */
package fenritra.testmaker.ui.test

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import fenritra.testmaker.R

private class ImageLoadOnLayoutListener(
    private val iv: ImageView,
    private val model: Any?,
    private val keep: Drawable
) :      View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Removing first keeps later layout passes from starting more loads.
        v.removeOnLayoutChangeListener(this)

        Glide.with(iv)
            .load(model)
            .placeholder(keep)
            .fitCenter()
            .dontAnimate()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    iv.visibility = View.VISIBLE
                    // Returning false lets Glide still put the error drawable into the view.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    iv.visibility = View.VISIBLE
                    // False lets Glide set the loaded drawable on the view itself.
                    return false
                }
            })
            .error(R.drawable.baseline_error_outline_24)
            .fallback(R.drawable.baseline_error_outline_24)
            .into(iv)
    }
}
