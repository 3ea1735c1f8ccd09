/*
 * Exposes newer Android framework calls as static functions on one object, covering bitmaps, color
 * spaces, canvases, render effects and nodes, color filters, pointer icons, translation,
 * accessibility, drag and drop, focus and fonts. Most functions pass their arguments unchanged to
 * a single platform call and return its result, so that call's argument rules and exceptions apply
 * as they are. The object has no fields, so calls share no state beyond the platform objects
 * passed in. Api26Bitmap calls into it to create bitmaps and look up color spaces.
 */
package androidx.compose.ui.graphics

import android.content.ClipData
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ColorSpace
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.autofill.AutofillId
import android.view.translation.TranslationRequestValue
import android.view.translation.TranslationResponseValue
import android.view.translation.ViewTranslationCallback
import android.view.translation.ViewTranslationRequest
import android.view.translation.ViewTranslationResponse
import androidx.compose.ui.platform.AndroidComposeView
import java.util.function.Consumer
import java.util.function.DoubleUnaryOperator

/**
 * Thin static wrappers around newer platform APIs.
 */
object Api26BitmapApiHelper {
    @JvmStatic
    fun emptyStubOne() {
    }

    @JvmStatic
    fun emptyStubTwo() {
    }

    @JvmStatic
    fun emptyStubThree() {
    }

    @JvmStatic
    fun emptyStubFour() {
    }

    /**
     * Z support stays on for this canvas until disableCanvasZ is called on it. Until then, render
     * nodes drawn into the canvas are reordered by elevation and receive shadows, so pair the two
     * calls around that drawing.
     */
    @JvmStatic
    fun enableCanvasZ(canvas: Canvas) = canvas.enableZ()

    @JvmStatic
    fun disableCanvasZ(canvas: Canvas) = canvas.disableZ()

    @JvmStatic
    fun setPaintBlendMode(paint: Paint, blendMode: BlendMode) {
        paint.blendMode = blendMode
    }

    /**
     * A null display or color space passes straight through. The platform throws
     * IllegalArgumentException when width or height is zero or negative.
     */
    @JvmStatic
    fun createBitmapWithMetrics(
        display: DisplayMetrics?,
        width: Int,
        height: Int,
        config: Bitmap.Config,
        hasAlpha: Boolean,
        colorSpace: ColorSpace?
    ) = Bitmap.createBitmap(display, width, height, config, hasAlpha, colorSpace)

    /**
     * Returns null when the bitmap's config carries no color space, such as ALPHA_8;
     * Api26Bitmap.composeColorSpace turns that null into sRGB.
     */
    @JvmStatic
    fun getBitmapColorSpace(bitmap: Bitmap) = bitmap.colorSpace

    @JvmStatic
    fun getHardwareConfig() = Bitmap.Config.HARDWARE

    /**
     * Half-float channels take 8 bytes per pixel, so a 100 by 100 bitmap in this config needs
     * 80,000 bytes.
     */
    @JvmStatic
    fun getRgbaF16Config() = Bitmap.Config.RGBA_F16

    /**
     * These getters return enum constants only; pass one to getColorSpaceByName to get the
     * ColorSpace instance.
     */
    @JvmStatic
    fun getNamedSrgb() = ColorSpace.Named.SRGB

    @JvmStatic
    fun getNamedExtendedSrgb() = ColorSpace.Named.EXTENDED_SRGB

    @JvmStatic
    fun getNamedLinearSrgb() = ColorSpace.Named.LINEAR_SRGB

    @JvmStatic
    fun getNamedLinearExtendedSrgb() = ColorSpace.Named.LINEAR_EXTENDED_SRGB

    @JvmStatic
    fun getNamedBt709() = ColorSpace.Named.BT709

    @JvmStatic
    fun getNamedBt2020() = ColorSpace.Named.BT2020

    @JvmStatic
    fun getNamedDciP3() = ColorSpace.Named.DCI_P3

    @JvmStatic
    fun getNamedDisplayP3() = ColorSpace.Named.DISPLAY_P3

    @JvmStatic
    fun getNamedNtsc1953() = ColorSpace.Named.NTSC_1953

    @JvmStatic
    fun getNamedSmpteC() = ColorSpace.Named.SMPTE_C

    @JvmStatic
    fun getNamedAdobeRgb() = ColorSpace.Named.ADOBE_RGB

    @JvmStatic
    fun getNamedProPhotoRgb() = ColorSpace.Named.PRO_PHOTO_RGB

    @JvmStatic
    fun getNamedAces() = ColorSpace.Named.ACES

    @JvmStatic
    fun getNamedAcesCg() = ColorSpace.Named.ACESCG

    @JvmStatic
    fun getNamedCieXyz() = ColorSpace.Named.CIE_XYZ

    @JvmStatic
    fun getNamedCieLab() = ColorSpace.Named.CIE_LAB

    @JvmStatic
    fun getNamedOrdinal(named: ColorSpace.Named) = named.ordinal

    @JvmStatic
    fun getColorSpaceByName(named: ColorSpace.Named) = ColorSpace.get(named)

    /**
     * The white point holds an xy chromaticity of two floats, and the primaries hold xy pairs for
     * red, green and blue, six floats in all.
     */
    @JvmStatic
    fun getRgbWhitePoint(rgb: ColorSpace.Rgb) = rgb.whitePoint

    @JvmStatic
    fun getRgbPrimaries(rgb: ColorSpace.Rgb) = rgb.primaries

    /**
     * Returns null when the space was built from arbitrary transfer functions, as the second
     * createRgbColorSpace overload does, rather than from TransferParameters.
     */
    @JvmStatic
    fun getRgbTransferParameters(rgb: ColorSpace.Rgb) = rgb.transferParameters

    @JvmStatic
    fun getColorSpaceId(colorSpace: ColorSpace) = colorSpace.id

    @JvmStatic
    fun getRgbId(rgb: ColorSpace.Rgb) = rgb.id

    /**
     * component runs from 0 to the space's component count minus one. CIE Lab, for example, spans
     * 0 to 100 for component 0 and -128 to 128 for the other two.
     */
    @JvmStatic
    fun getColorSpaceMinValue(colorSpace: ColorSpace, component: Int) =
        colorSpace.getMinValue(component)

    @JvmStatic
    fun getColorSpaceMaxValue(colorSpace: ColorSpace, component: Int) =
        colorSpace.getMaxValue(component)

    @JvmStatic
    fun getRgbName(rgb: ColorSpace.Rgb) = rgb.name

    @JvmStatic
    fun getRgbEotf(rgb: ColorSpace.Rgb) = rgb.eotf

    @JvmStatic
    fun getRgbOetf(rgb: ColorSpace.Rgb) = rgb.oetf

    /**
     * Returns nine floats, a 3 by 3 matrix in column-major order, that convert this space's linear
     * RGB to XYZ.
     */
    @JvmStatic
    fun getRgbTransform(rgb: ColorSpace.Rgb) = rgb.transform

    /**
     * Applying the sRGB EOTF, for example, maps 1.0 to 1.0 and 0.0 to 0.0, since both ends of that
     * curve are fixed.
     */
    @JvmStatic
    fun applyOperator(operator: DoubleUnaryOperator, value: Double) =
        operator.applyAsDouble(value)

    /**
     * The seven parameters describe Y = (aX + b)^g + e for X >= d and Y = cX + f for X < d.
     */
    @JvmStatic
    fun getTransferParametersA(transferParameters: ColorSpace.Rgb.TransferParameters) =
        transferParameters.a

    @JvmStatic
    fun getTransferParametersB(transferParameters: ColorSpace.Rgb.TransferParameters) =
        transferParameters.b

    @JvmStatic
    fun getTransferParametersC(transferParameters: ColorSpace.Rgb.TransferParameters) =
        transferParameters.c

    @JvmStatic
    fun getTransferParametersD(transferParameters: ColorSpace.Rgb.TransferParameters) =
        transferParameters.d

    @JvmStatic
    fun getTransferParametersE(transferParameters: ColorSpace.Rgb.TransferParameters) =
        transferParameters.e

    @JvmStatic
    fun getTransferParametersF(transferParameters: ColorSpace.Rgb.TransferParameters) =
        transferParameters.f

    @JvmStatic
    fun getTransferParametersG(transferParameters: ColorSpace.Rgb.TransferParameters) =
        transferParameters.g

    /**
     * The sRGB curve uses a = 1/1.055, b = 0.055/1.055, c = 1/12.92, d = 0.04045, e = f = 0 and g
     * = 2.4. For X = 0.5, which is at least d, that gives (0.555/1.055)^2.4, about 0.214.
     */
    @JvmStatic
    fun createTransferParameters(
        a: Double,
        b: Double,
        c: Double,
        d: Double,
        e: Double,
        f: Double,
        g: Double
    ) = ColorSpace.Rgb.TransferParameters(a, b, c, d, e, f, g)

    /**
     * Primaries take six xy or nine XYZ floats and the white point takes two xy or three XYZ
     * floats; other lengths make the platform throw.
     */
    @JvmStatic
    fun createRgbColorSpace(
        name: String,
        primaries: FloatArray,
        whitePoint: FloatArray,
        transferParameters: ColorSpace.Rgb.TransferParameters
    ) = ColorSpace.Rgb(name, primaries, whitePoint, transferParameters)

    /**
     * The operators are kept as given, so getRgbTransferParameters returns null for the result.
     * min must be less than max.
     */
    @JvmStatic
    fun createRgbColorSpace(
        name: String,
        primaries: FloatArray,
        whitePoint: FloatArray,
        oetf: DoubleUnaryOperator,
        eotf: DoubleUnaryOperator,
        min: Float,
        max: Float
    ) = ColorSpace.Rgb(name, primaries, whitePoint, oetf, eotf, min, max)

    /**
     * A null argument returns null. A non-null value that is not ColorSpace.Rgb throws
     * ClassCastException, which a prior isColorSpaceRgbColorSpace check can rule out.
     */
    @JvmStatic
    fun castToRgbColorSpace(any: Any?) = any as ColorSpace.Rgb?

    @JvmStatic
    fun isColorSpaceRgbColorSpace(any: Any?) =
        any is ColorSpace.Rgb

    /**
     * The same cast rule applies: null stays null, and any other value that is not a ColorSpace
     * throws ClassCastException.
     */
    @JvmStatic
    fun castToColorSpaceFromAndroid(any: Any?) = any as ColorSpace?

    @JvmStatic
    fun getFontWeightAdjustment(configuration: Configuration) =
        configuration.fontWeightAdjustment

    /**
     * Shifts drawn content by the given pixel offsets; the next overload shifts an existing
     * effect's output instead.
     */
    @JvmStatic
    fun createOffsetRenderEffect(offsetX: Float, offsetY: Float) =
        RenderEffect.createOffsetEffect(offsetX, offsetY)

    @JvmStatic
    fun createOffsetRenderEffect(
        offsetX: Float,
        offsetY: Float,
        renderEffect: RenderEffect
    ) = RenderEffect.createOffsetEffect(offsetX, offsetY, renderEffect)

    /**
     * The overload with inputEffect blurs that effect's output, and edgeTreatment decides what is
     * sampled beyond the content bounds.
     */
    @JvmStatic
    fun createBlurRenderEffect(
        radiusX: Float,
        radiusY: Float,
        inputEffect: RenderEffect,
        edgeTreatment: Shader.TileMode
    ) = RenderEffect.createBlurEffect(radiusX, radiusY, inputEffect, edgeTreatment)

    @JvmStatic
    fun createBlurRenderEffect(
        radiusX: Float,
        radiusY: Float,
        edgeTreatment: Shader.TileMode
    ) = RenderEffect.createBlurEffect(radiusX, radiusY, edgeTreatment)

    @JvmStatic
    fun getTileModeDecal() = Shader.TileMode.DECAL

    @JvmStatic
    fun getBlendMode(blendModeColorFilter: BlendModeColorFilter) =
        blendModeColorFilter.mode

    @JvmStatic
    fun getColor(blendModeColorFilter: BlendModeColorFilter) =
        blendModeColorFilter.color

    @JvmStatic
    fun createBlendModeColorFilter(color: Int, blendMode: BlendMode) =
        BlendModeColorFilter(color, blendMode)

    /**
     * Returns Unit. The filter's matrix is written into the caller's colorMatrix, which is where
     * the result must be read.
     */
    @JvmStatic
    fun getColorMatrixColorFilterColorMatrix(
        colorMatrixColorFilter: ColorMatrixColorFilter,
        colorMatrix: ColorMatrix
    ) = colorMatrixColorFilter.getColorMatrix(colorMatrix)

    /**
     * The add color is summed with each multiplied channel and clamped to 255. With a full
     * multiply, a red channel of 220 plus an add of 64 becomes 255.
     */
    @JvmStatic
    fun getLightingColorFilterColorAddHelper(
        lightingColorFilter: LightingColorFilter
    ) = lightingColorFilter.colorAdd

    @JvmStatic
    fun setViewForceDarkAllowed(view: View, forceDarkAllowed: Boolean) {
        view.forceDarkAllowed = forceDarkAllowed
    }

    @JvmStatic
    fun setNodeCameraDistance(renderNode: RenderNode, distance: Float) =
        renderNode.setCameraDistance(distance)

    @JvmStatic
    fun setNodeAmbientShadowColor(renderNode: RenderNode, color: Int) =
        renderNode.setAmbientShadowColor(color)

    @JvmStatic
    fun getNodeWidth(renderNode: RenderNode) = renderNode.width

    @JvmStatic
    fun getNodeHeight(renderNode: RenderNode) = renderNode.height

    /**
     * Returns whether the bounds changed. With left 10, top 20, right 110 and bottom 70,
     * getNodeWidth then reads 100 and getNodeHeight reads 50.
     */
    @JvmStatic
    fun setNodePosition(
        renderNode: RenderNode,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) = renderNode.setPosition(left, top, right, bottom)

    /**
     * When true, the node draws into an offscreen layer. The paint, which may be null, supplies
     * the alpha, blend mode and color filter used to composite that layer.
     */
    @JvmStatic
    fun setNodeCompositingLayer(
        renderNode: RenderNode,
        useCompositingLayer: Boolean,
        paint: Paint?
    ) = renderNode.setUseCompositingLayer(useCompositingLayer, paint)

    @JvmStatic
    fun getNodeScaleX(renderNode: RenderNode) = renderNode.scaleX

    @JvmStatic
    fun getNodeScaleY(renderNode: RenderNode) = renderNode.scaleY

    @JvmStatic
    fun getNodeTranslationX(renderNode: RenderNode) = renderNode.translationX

    @JvmStatic
    fun getNodeBottom(renderNode: RenderNode) = renderNode.bottom

    @JvmStatic
    fun setViewPointerIcon(view: View, pointerIcon: PointerIcon) {
        view.pointerIcon = pointerIcon
    }

    @JvmStatic
    fun hashPointerIcon(pointerIcon: PointerIcon) = pointerIcon.hashCode()

    @JvmStatic
    fun getSystemPointerIcon(context: Context, iconId: Int) =
        PointerIcon.getSystemIcon(context, iconId)

    @JvmStatic
    fun getViewPointerIcon(view: View) = view.pointerIcon

    @JvmStatic
    fun getRawXFromMotionEvent(event: MotionEvent, pointerIndex: Int) =
        event.getRawX(pointerIndex)

    @JvmStatic
    fun getRawYFromMotionEvent(event: MotionEvent, pointerIndex: Int) =
        event.getRawY(pointerIndex)

    /**
     * Changes the passed matrix in place so it maps view-local coordinates to screen coordinates;
     * there is no return value to read.
     */
    @JvmStatic
    fun transformMatrixToGlobal(view: View, matrix: Matrix) {
        view.transformMatrixToGlobal(matrix)
    }

    @JvmStatic
    fun getComposeAutofillId(composeView: AndroidComposeView) =
        composeView.autofillId

    @JvmStatic
    fun createTranslationRequestValueForText(text: CharSequence) =
        TranslationRequestValue.forText(text)

    @JvmStatic
    fun getTranslationResponseValue(
        viewTranslationResponse: ViewTranslationResponse,
        value: String
    ) = viewTranslationResponse.getValue(value)

    @JvmStatic
    fun castToViewTranslationCallback(any: Any?) =
        any as ViewTranslationCallback?

    @JvmStatic
    fun createViewTranslationRequestBuilder(autofillId: AutofillId, type: Long) =
        ViewTranslationRequest.Builder(autofillId, type)

    /**
     * Returns the same builder. A request is therefore made by
     * createViewTranslationRequestBuilder, then one setRequestValue per key, then build.
     */
    @JvmStatic
    fun setRequestValue(
        viewTranslationRequest: ViewTranslationRequest.Builder,
        value: String,
        translationRequestValue: TranslationRequestValue
    ) = viewTranslationRequest.setValue(value, translationRequestValue)

    @JvmStatic
    fun build(viewTranslationRequest: ViewTranslationRequest.Builder) =
        viewTranslationRequest.build()

    @JvmStatic
    fun setViewTranslationCallback(
        view: View,
        viewTranslationCallback: ViewTranslationCallback
    ) {
        view.setViewTranslationCallback(viewTranslationCallback)
    }

    @JvmStatic
    fun clearViewTranslationCallback(view: View) {
        view.clearViewTranslationCallback()
    }

    /**
     * Only casts, despite the name: null stays null and any other type throws ClassCastException.
     */
    @JvmStatic
    fun getViewTranslationResponse(any: Any?) = any as ViewTranslationResponse?

    @JvmStatic
    fun getTranslationResponseValueForText(value: TranslationResponseValue) =
        value.text

    @JvmStatic
    fun setNodeExtraData(nodeInfo: AccessibilityNodeInfo, keys: MutableList<String>) {
        nodeInfo.setAvailableExtraData(keys)
    }

    /**
     * Returns false when the platform could not start the drag. localState is available through
     * DragEvent.getLocalState to views in the same activity.
     */
    @JvmStatic
    fun startDragAndDrop(
        view: View,
        clipData: ClipData,
        dragShadowBuilder: View.DragShadowBuilder?,
        localState: Any?,
        flags: Int
    ) = view.startDragAndDrop(clipData, dragShadowBuilder, localState, flags)

    /**
     * focusable takes View.NOT_FOCUSABLE, FOCUSABLE or FOCUSABLE_AUTO, not a boolean.
     */
    @JvmStatic
    fun setViewFocusable(view: View, focusable: Int) {
        view.focusable = focusable
    }

    @JvmStatic
    fun setViewDefaultFocusHighlightEnabled(view: View, enabled: Boolean) {
        view.defaultFocusHighlightEnabled = enabled
    }

    @JvmStatic
    fun acceptConsumer(consumer: Consumer<Any?>, any: Any?) {
        consumer.accept(any)
    }

    /**
     * Throws Resources.NotFoundException when no font resource has that id.
     */
    @JvmStatic
    fun getResourcesFont(resources: Resources, fontResourceId: Int) =
        resources.getFont(fontResourceId)

}
