/*
 * Creates bitmaps and reads their color spaces through Api26BitmapApiHelper, converting between
 * Compose and Android color space and config types.
 */
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import androidx.compose.ui.graphics.colorspace.ColorSpace
import androidx.compose.ui.graphics.colorspace.ColorSpaces

internal object Api26Bitmap {
    /**
     * A bitmap without a platform color space reads as sRGB.
     */
    @JvmStatic
    internal fun Bitmap.composeColorSpace(): ColorSpace =
        Api26BitmapApiHelper.getBitmapColorSpace(this)?.toComposeColorSpace() ?: ColorSpaces.Srgb

    /**
     * Display metrics are passed as null.
     */
    @JvmStatic
    internal fun createBitmap(
        width: Int,
        height: Int,
        config: ImageBitmapConfig,
        hasAlpha: Boolean,
        colorSpace: ColorSpace
    ): android.graphics.Bitmap =
        Api26BitmapApiHelper.createBitmapWithMetrics(
            null,
            width,
            height,
            config.toBitmapConfig(),
            hasAlpha,
            colorSpace.toAndroidColorSpace()
        )
}
