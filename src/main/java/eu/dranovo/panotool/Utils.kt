package eu.dranovo.panotool

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

fun Context.getAndroidID(): String {
    return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}

fun <T> contains(value: T, array: Array<T>): Boolean {
    return array.contains(value)
}

/**
 * Size of the window in pixels.
 */
fun getWindowSize(context: Context): Point {
    val metrics = context.resources.displayMetrics
    return Point(metrics.widthPixels, metrics.heightPixels)
}

// READ_EXTERNAL_STORAGE is asked for below Android 13, READ_MEDIA_IMAGES from 13 on.
fun needsReadStoragePermission(context: Context): Boolean {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            !isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
}

fun needsMediaPermission(context: Context): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !isGranted(context, Manifest.permission.READ_MEDIA_IMAGES)
}

private fun isGranted(context: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Opens the system document picker for images of the given types; several can be picked at once.
 * The result comes back to the activity's onActivityResult with requestCode.
 */
fun performFileSearch(activity: Activity, requestCode: Int, vararg mimeTypes: String) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
        putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
    activity.startActivityForResult(intent, requestCode)
}

/**
 * Calls onGranted when every permission was granted, onRationale when one was denied and the
 * system advises explaining why it is needed, else onDenied.
 */
fun registerPermissionLauncher(
    activity: ComponentActivity,
    onGranted: () -> Unit,
    onRationale: (Map<String, Boolean>) -> Unit,
    onDenied: (Map<String, Boolean>) -> Unit
): ActivityResultLauncher<Array<String>> {
    return activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.isNotEmpty() && result.values.all { it }) {
            onGranted()
        } else if (result.keys.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            onRationale(result)
        } else {
            onDenied(result)
        }
    }
}

fun Context.longToast(text: CharSequence) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

@JvmName("longToastIn")
fun longToast(context: Context, text: CharSequence) = context.longToast(text)

/**
 * Where StitchingService writes the panorama of these images: a JPEG in the app's cache, named
 * after the selection.
 */
fun getDestinationPath(context: Context, uris: List<Uri>): String {
    val name = "stitched_" + Integer.toHexString(uris.joinToString().hashCode()) + ".jpg"
    return File(context.cacheDir, name).absolutePath
}

fun isServiceRunning(context: Context, cls: Class<*>): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    @Suppress("DEPRECATION")
    return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == cls.name }
}

fun killServiceIfRunning(context: Context, cls: Class<*>) {
    if (isServiceRunning(context, cls)) {
        context.stopService(Intent(context, cls))
    }
}

/**
 * Lets the media scanner add the image to the media store, so galleries show it.
 */
fun addImgToGallery(context: Context, uri: Uri?) {
    val path = uri?.path ?: return
    MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
}

fun decodeSampledBitmap(resolver: ContentResolver, uri: Uri, reqWidth: Int): Bitmap? {
    return decodeSampled(reqWidth) { options -> resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } }
}

fun decodeSampledBitmapFromFile(path: String, reqWidth: Int): Bitmap? {
    return decodeSampled(reqWidth) { options -> BitmapFactory.decodeFile(path, options) }
}

/**
 * Decodes the bounds first, then the pixels with the largest power-of-two sample size that keeps
 * the image at least reqWidth wide.
 */
private fun decodeSampled(reqWidth: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    decode(options)
    var sampleSize = 1
    while (reqWidth > 0 && options.outWidth / (sampleSize * 2) >= reqWidth) {
        sampleSize *= 2
    }
    options.inJustDecodeBounds = false
    options.inSampleSize = sampleSize
    return decode(options)
}
