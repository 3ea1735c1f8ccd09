/*
 * Lets an activity get a picture from the gallery or the camera, shrinks it so its longest side is
 * at most MAX_SIDE pixels, saves it as WebP in the app's files directory, and passes a
 * FileProvider URI for the result to onImageSelected. showImagePickerDialog leads to launchGallery
 * or launchCamera, whose result launchers both end in compressAndCallback. That method decodes and
 * saves on the IO dispatcher, then calls back on the main thread. The camera target URI is shared
 * through latestTmpUri and the activity's saved state. The helper must be built before the
 * activity is STARTED, because its properties call registerForActivityResult.
 */
package fenritra.testmaker

import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Cap on the longest side in pixels; for example, 4032x3024 becomes 720x540.
 */
private const val MAX_SIDE = 720
private const val OUTPUT_QUALITY = 85
/**
 * Size limit for the input, checked only when the provider reports a length.
 */
private const val MAX_BYTES_GUARD = 30L * 1024 * 1024
/**
 * Used both as the saved-state provider key and as the Bundle entry key, so saving and restoring
 * read the same slot.
 */
private const val TMP_URI_KEY = "latestTmpUri"

class ImagePickerHelper(
    val activity: AppCompatActivity,
    private val onImageSelected: (Uri) -> Unit
) {
    /**
     * Set by launchCamera just before the camera opens; null until then, and after the process is
     * recreated, which is why takeImage falls back to saved state.
     */
    private var latestTmpUri: Uri? = null

    init {
        // The camera's file URI is kept in the activity's saved state, in case the activity is
        // recreated while the camera app is open.
        activity.savedStateRegistry.registerSavedStateProvider(TMP_URI_KEY) {
            bundleOf(TMP_URI_KEY to latestTmpUri)
        }
    }

    /**
     * GetContent yields null when the user backs out, so nothing is processed then.
     */
    private val pickImage = activity.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { compressAndCallback(it) }
    }

    private val takeImage = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // The TakePicture result carries only a success flag, so the image location comes from
            // the URI stored by launchCamera, or from the saved state of the activity it was
            // stored in.
            (latestTmpUri ?: activity.savedStateRegistry.consumeRestoredStateForKey(TMP_URI_KEY)
                ?.let { BundleCompat.getParcelable(it, TMP_URI_KEY, Uri::class.java) })
                ?.let { compressAndCallback(it) }
        }
    }

    /**
     * The order of items must match the indices handled in the click listener below.
     */
    fun showImagePickerDialog() {
        val items = listOf(
            Pair(activity.getString(R.string.select_from_gallery), R.drawable.ic_gallery),
            Pair(activity.getString(R.string.take_photo), R.drawable.ic_camera)
        )

        // getView is overridden so each row binds both parts of its Pair, the label and the icon,
        // into dialog_icon_item.
        val adapter = object : ArrayAdapter<Pair<String, Int>>(
            activity,
            R.layout.dialog_icon_item,
            items
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row when the list supplies one and only inflates otherwise.
                val view = convertView ?: LayoutInflater.from(context)
                    .inflate(R.layout.dialog_icon_item, parent, false)
                
                val icon = view.findViewById<ImageView>(R.id.icon)
                val text = view.findViewById<TextView>(R.id.text)

                val item = getItem(position)
                item?.let {
                    text.text = it.first
                    icon.setImageResource(it.second)
                }

                return view
            }
        }

        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.add_image))
            .setAdapter(adapter) { _, which ->
                when (which) {
                    // which is the tapped row's position, so 0 is the first item, the gallery.
                    0 -> launchGallery()
                    1 -> launchCamera()
                }
            }
            .show()
    }

    /**
     * Runs in lifecycleScope, so the work is cancelled with the activity. Any exception, including
     * the size and decode IOExceptions thrown inside, ends in a toast and a log entry, and
     * onImageSelected is then not called.
     */
    private fun compressAndCallback(sourceUri: Uri) {
        activity.lifecycleScope.launch {
            try {
                val outFile = withContext(Dispatchers.IO) {
                    // quick guard against huge inputs
                    activity.contentResolver.openAssetFileDescriptor(sourceUri, "r")?.use { afd ->
                        val len = afd.length
                        // An unknown length (negative) skips the check; a 40 MiB file fails with
                        // "40 MB", since the division rounds down.
                        if (len > 0 && len > MAX_BYTES_GUARD) {
                            val mb = len / (1024 * 1024)
                            throw IOException("Input file too large: $mb MB")
                        }
                    }

                    // On API 28 and later, ImageDecoder applies EXIF orientation and downscales
                    // while decoding, so this path needs no rotateImageIfRequired and no second
                    // resize.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val source = ImageDecoder.createSource(activity.contentResolver, sourceUri)
                        val bmp = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                            val w = info.size.width
                            val h = info.size.height
                            val longest = Math.max(w, h)
                            if (longest > MAX_SIDE) {
                                // For 4032x3024, scale = 720/4032 ≈ 0.179, giving a target of
                                // 720x540.
                                val scale = MAX_SIDE.toFloat() / longest
                                // coerceAtLeast(1) keeps a very thin image, such as 10000x5, from
                                // rounding a side down to zero.
                                val targetW = (w * scale).toInt().coerceAtLeast(1)
                                val targetH = (h * scale).toInt().coerceAtLeast(1)
                                decoder.setTargetSize(targetW, targetH)
                            }
                            decoder.isMutableRequired = false
                        }

                        try {
                            saveBitmapAsWebp(activity, bmp, OUTPUT_QUALITY)
                        } finally {
                            // Recycling in finally frees the pixels even when saving throws.
                            if (!bmp.isRecycled) bmp.recycle()
                        }

                    } else {
                        // A bounds-only pass fills outWidth and outHeight without allocating
                        // pixels. The stream is consumed, so the decode below opens a fresh one.
                        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        activity.contentResolver.openInputStream(sourceUri)?.use { input ->
                            BitmapFactory.decodeStream(input, null, opts)
                        }
                        // A power of two that can leave the image above the cap: 4032x3024 gives
                        // 4, and so 1008x756.
                        val sample = calculateInSampleSize(opts, MAX_SIDE, MAX_SIDE)

                        val decodeOpts = BitmapFactory.Options().apply {
                            inJustDecodeBounds = false
                            inSampleSize = sample
                            inPreferredConfig = Bitmap.Config.ARGB_8888
                        }
                        val decoded = activity.contentResolver.openInputStream(sourceUri)?.use { input ->
                            BitmapFactory.decodeStream(input, null, decodeOpts)
                        } ?: throw IOException("Failed to decode bitmap from URI: $sourceUri")

                        // Apply EXIF orientation to a (possibly different) bitmap reference
                        val oriented = rotateImageIfRequired(activity, decoded, sourceUri)

                        // Second downscale on the oriented bitmap in case inSampleSize wasn't enough
                        val finalBmp = run {
                            // Measured after orientation, since a 90 or 270 degree rotation swaps
                            // width and height; 1008x756 is scaled here to 720x540.
                            val longest = Math.max(oriented.width, oriented.height)
                            if (longest > MAX_SIDE) {
                                val s = MAX_SIDE.toFloat() / longest
                                val w = (oriented.width * s).toInt().coerceAtLeast(1)
                                val h = (oriented.height * s).toInt().coerceAtLeast(1)
                                Bitmap.createScaledBitmap(oriented, w, h, true)
                            } else oriented
                        }

                        try {
                            saveBitmapAsWebp(activity, finalBmp, OUTPUT_QUALITY)
                        } finally {
                            // free in the reverse order of creation
                            if (!finalBmp.isRecycled) finalBmp.recycle()
                            // oriented can be the same object as decoded when no EXIF change
                            // applies, and finalBmp the same as oriented when no scaling was
                            // needed. The identity checks and isRecycled together recycle each
                            // distinct bitmap once.
                            if (oriented !== finalBmp && !oriented.isRecycled) oriented.recycle()
                            if (decoded !== oriented && !decoded.isRecycled) decoded.recycle()
                        }
                    }
                }

                // getUriForFile throws if no provider with this authority covers filesDir; the
                // catch below reports that as a failure.
                val outUri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    outFile
                )
                // Runs on the main thread, because withContext has already returned.
                onImageSelected(outUri)

            } catch (e: Exception) {
                Toast.makeText(activity, activity.getString(R.string.failed_to_process_photo), Toast.LENGTH_SHORT).show()
                Log.e("ImagePickerHelper", "compressAndCallback failed", e)
            }
        }
    }

    /**
     * Rotates or flip image based on EXIF orientation.
     */
    @Throws(IOException::class)
    internal fun rotateImageIfRequired(context: Context, img: Bitmap, selectedImage: Uri): Bitmap {
        // If the resolver gives no stream, the bitmap is returned unchanged.
        val input = context.contentResolver.openInputStream(selectedImage) ?: return img

        // Ensure the input stream is properly closed
        input.use { stream ->
            val ei = ExifInterface(stream)
            // A missing orientation tag falls back to normal, so the input is returned as is.
            // Returning inside use still closes the stream.
            return when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate(img, 90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate(img, 180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate(img, 270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(img, horizontal = true)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(img, horizontal = false)
                // TRANSPOSE is built as a 90 degree rotation followed by a horizontal mirror, and
                // TRANSVERSE the same way with 270 degrees.
                ExifInterface.ORIENTATION_TRANSPOSE -> rotateFlip(img, 90f, horizontal = true)
                ExifInterface.ORIENTATION_TRANSVERSE -> rotateFlip(img, 270f, horizontal = true)
                else -> img
            }
        }
    }

    /**
     * Rotate the [src] bitmap by [degrees].
     *
     * @return rotated bitmap
     */
    private fun rotate(src: Bitmap, degrees: Float): Bitmap {
        // Always yields a separate bitmap for a real rotation and leaves src alone; the caller
        // recycles both.
        return Bitmap.createBitmap(
            src, 0, 0, src.width, src.height,
            Matrix().apply { postRotate(degrees) }, true
        )
    }


    /**
     * Flip the [src] bitmap.
     *
     * @return the flipped bitmap
     */
    private fun flip(src: Bitmap, horizontal: Boolean): Bitmap {
        return Bitmap.createBitmap(
            src, 0, 0, src.width, src.height,
            Matrix().apply { preScale(if (horizontal) -1f else 1f, if (horizontal) 1f else -1f) }, true
        )
    }

    /**
     * Rotate and then flip horizontally the [src] bitmap.
     *
     * @return the rotated and flipped bitmap
     */
    private fun rotateFlip(src: Bitmap, degrees: Float, horizontal: Boolean): Bitmap {
        return Bitmap.createBitmap(
            src, 0, 0, src.width, src.height,
            Matrix().apply { postRotate(degrees); postScale(if (horizontal) -1f else 1f, 1f) }, true
        )
    }

    /**
     * Doubles the factor while both halved sides, divided by it, still reach the request. For
     * 4032x3024 against 720: the halves are 2016 and 1512, so 1 becomes 2, then 4; at 4, 378 < 720
     * stops the loop and 4 is returned. If the bounds pass failed, the sizes are -1 and 1 is
     * returned.
     */
    internal fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    internal fun saveBitmapAsWebp(context: Context, bitmap: Bitmap, quality: Int): File {
        // createTempFile gives each call a unique name in filesDir, so every processed image is a
        // new file; this class never deletes earlier ones.
        val outFile = File.createTempFile("question_image_", ".webp", context.filesDir)
        FileOutputStream(outFile).use { out ->
            val fmt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            bitmap.compress(fmt, quality, out)
        }
        return outFile
    }

    private fun launchGallery() {
        try {
            // Limits the chooser to content of any image MIME type.
            pickImage.launch("image/*")
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                activity, activity.getString(R.string.image_picker_app_not_found),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun launchCamera() {
        try {
            val uri = getTmpFileUri()
            // Stored before launching so the result callback and the saved-state provider can find
            // the target.
            latestTmpUri = uri
            takeImage.launch(uri)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                activity, activity.getString(R.string.camera_app_not_found),
                Toast.LENGTH_SHORT
            ).show()
        } catch (_: IOException) {
            Toast.makeText(
                activity, activity.getString(R.string.failed_to_create_temporary_file_for_photo),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    @Throws(IOException::class)
    private fun getTmpFileUri(): Uri {
        // An empty file in cacheDir that the camera app fills through the content URI passed to
        // TakePicture.
        val tmpFile = File.createTempFile("tmp_image_file", ".jpg", activity.cacheDir).apply {
            createNewFile()
            deleteOnExit()
        }

        return FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            tmpFile
        )
    }
}
