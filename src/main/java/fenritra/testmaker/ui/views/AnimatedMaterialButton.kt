/*
 * A MaterialButton that starts its icon's animation on every click when the icon drawable is
 * Animatable; other icons are left unchanged.
 */
package fenritra.testmaker.ui.views

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet

import com.google.android.material.button.MaterialButton

import fenritra.testmaker.R

class AnimatedMaterialButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr) {

    private fun startIconAnimation() {
        (icon as? Animatable)?.start()
    }

    override fun performClick(): Boolean {
        // Started before the click listener runs.
        startIconAnimation()
        return super.performClick()
    }
}
