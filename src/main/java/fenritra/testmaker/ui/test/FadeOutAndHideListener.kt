/*
 * When the animation it listens to ends, fades the given image to transparent over 300 ms, then
 * hides it and resets its rotation to zero; the other callbacks do nothing.
 */
package fenritra.testmaker.ui.test

import android.animation.Animator
import android.view.View
import android.widget.ImageView

class FadeOutAndHideListener(private val image: ImageView) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        image.animate().alpha(0f).setDuration(300).withEndAction {
            image.visibility = View.INVISIBLE
            image.rotation = 0f
        }
            .start()
    }

    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
}
