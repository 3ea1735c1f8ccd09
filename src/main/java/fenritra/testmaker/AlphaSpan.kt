/*
 * Span that fades text by setting paint alpha from a 0–1 fraction, so 0.5 gives 127.
 */
package fenritra.testmaker

import android.text.TextPaint
import android.text.style.CharacterStyle

class AlphaSpan(
    var alpha: Float
) : CharacterStyle() {

    override fun updateDrawState(tp: TextPaint) {
        // Convert float 0.0-1.0 to integer 0-255
        tp.alpha = (alpha * 255).toInt().coerceIn(0, 255)
    }
}
