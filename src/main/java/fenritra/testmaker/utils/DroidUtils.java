/*
 * Shrinks a button's compound drawables in place so each fits a given fraction of the button's
 * height (left, right) or width (top, bottom), keeping its aspect ratio and centring it inside its
 * old bounds. It reads the button's measured size, so it only gives useful results after layout.
 * Before layout that size is zero, and any drawable with an intrinsic size is shrunk to zero.
 */
package fenritra.testmaker.utils;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.Button;

public final class DroidUtils {
    public static void scaleButtonDrawables(final Button btn, final double fitFactor) {
        final Drawable[] drawables = btn.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            final Drawable drawable = drawables[i];
            if (drawable == null) {
                continue;
            }
            final int intrinsicHeight = drawable.getIntrinsicHeight();
            final int intrinsicWidth = drawable.getIntrinsicWidth();
            // A drawable that reports a zero or negative intrinsic size has nothing to scale from
            // and is left as it is.
            if (!(intrinsicHeight <= 0 || intrinsicWidth <= 0)) {
                final float target;
                final float intrinsic;
                // left (0) and right (2) drawables are fitted to the button height, top and bottom ones to its width
                if (i != 0 && i != 2) {
                    target = (float) (btn.getWidth() * fitFactor);
                    intrinsic = intrinsicWidth;
                } else {
                    target = (float) (btn.getHeight() * fitFactor);
                    intrinsic = intrinsicHeight;
                }
                // Example: button height 100, fitFactor 0.5 and a 64x80 left drawable give a
                // target of 50 and a ratio of 0.625, so the drawable becomes 40x50.
                final float ratio = target / intrinsic;

                // only shrink, never enlarge
                if (ratio < 1.0) {
                    // A copy: setBounds only notices a change against the drawable's own rectangle.
                    final Rect bounds = drawable.copyBounds();
                    final int newWidth = (int) (intrinsicWidth * ratio);
                    final int newHeight = (int) (intrinsicHeight * ratio);
                    // Offsets come from intrinsic sizes, not the current bounds, so the 40x50
                    // example moves 12 right and 15 down.
                    bounds.left += (int) ((intrinsicWidth - newWidth) * 0.5);
                    bounds.top += (int) ((intrinsicHeight - newHeight) * 0.5);

                    bounds.right = bounds.left + newWidth;
                    bounds.bottom = bounds.top + newHeight;

                    drawable.setBounds(bounds);
                }
            }
        }
    }
}
