package eu.dranovo.panotool

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Idles the main looper until [what] gives a value, for work that ends on other threads. */
fun <T> waitFor(what: () -> T?): T {
    repeat(1000) {
        ShadowLooper.idleMainLooper()
        what()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** A JPEG [width] x 8 pixels, named after its width, as a file:// URI. */
fun jpeg(width: Int): Uri {
    val file = File(RuntimeEnvironment.getApplication().cacheDir, "$width.jpg")
    file.outputStream().use { Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(file)
}

/** CropActivity opened as the finished notification opens it, on [picture] saved as a PNG. */
fun openCrop(picture: Bitmap): CropActivity {
    val context = RuntimeEnvironment.getApplication()
    val file = File(context.cacheDir, "stitched.png")
    file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val intent = Intent(context, CropActivity::class.java)
        .setAction(StitchingService.ACTION_STITCHING_COMPLETED)
        .putExtra(StitchingService.KEY_RESULT, file.path)
    val activity = Robolectric.buildActivity(CropActivity::class.java, intent).setup().get()
    waitFor { activity.cropImageView.wholeImageRect }
    return activity
}

/** Presses Crop and waits for the panorama list to open: its intent and the one file written. */
fun crop(activity: CropActivity): Pair<Intent, File> {
    val dir = File(activity.cacheDir, PanoActivity.FINAL_PANOS_DIR)
    dir.listFiles()?.forEach { it.delete() }
    activity.butNext.performClick()
    val next = waitFor { shadowOf(activity).nextStartedActivity }
    return next to dir.listFiles()!!.single()
}
