package eu.dranovo.panotool

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import eu.dranovo.panotool.cropper.CropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CropActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val panosDir = File(context.cacheDir, PanoActivity.FINAL_PANOS_DIR)

    private fun <T> waitFor(what: () -> T?): T {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** CropActivity opened as the finished notification opens it, on a panorama red left, blue right. */
    private fun openOnPanorama(width: Int, height: Int): CropActivity {
        val pano = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(pano).apply { drawColor(Color.BLUE); clipRect(0, 0, width / 2, height); drawColor(Color.RED) }
        val file = File(context.cacheDir, "stitched.png")
        file.outputStream().use { pano.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(context, CropActivity::class.java)
            .setAction(StitchingService.ACTION_STITCHING_COMPLETED)
            .putExtra(StitchingService.KEY_RESULT, file.path)
        val activity = Robolectric.buildActivity(CropActivity::class.java, intent).setup().get()
        waitFor { activity.cropImageView.wholeImageRect }
        return activity
    }

    /** Crop pressed: waits for the panorama list to open and returns it with the written file. */
    private fun crop(activity: CropActivity): Pair<Intent, Bitmap> {
        panosDir.listFiles()?.forEach { it.delete() }
        activity.butNext.performClick()
        val next = waitFor { shadowOf(activity).nextStartedActivity }
        return next to BitmapFactory.decodeFile(panosDir.listFiles()!!.single().path)
    }

    @Test
    fun menuFlipsAndRotatesWhatIsCropped() {
        val activity = openOnPanorama(60, 30)
        shadowOf(activity).clickMenuItem(R.id.action_flip)
        shadowOf(activity).clickMenuItem(R.id.action_rotate_right)
        shadowOf(activity).clickMenuItem(R.id.action_rotate_right)
        shadowOf(activity).clickMenuItem(R.id.action_rotate_left)
        assertEquals(90, activity.cropImageView.rotatedDegrees)

        // flipped, the left half is blue; turned right, the left half is on top
        val out = crop(activity).second
        assertEquals(30, out.width)
        assertEquals(60, out.height)
        assertTrue(Color.blue(out.getPixel(15, 5)) > 200 && Color.red(out.getPixel(15, 5)) < 50)
        assertTrue(Color.red(out.getPixel(15, 55)) > 200 && Color.blue(out.getPixel(15, 55)) < 50)
    }

    @Test
    fun draggedWindowIsCroppedIntoThePanoramaList() {
        context.getSharedPreferences(InputSelectionActivity.INPUT_LIST_PREFS, Context.MODE_PRIVATE).edit()
            .putString(InputSelectionActivity.KEY_INPUT_LIST, "old input").commit()
        val activity = openOnPanorama(200, 100)
        val view = activity.cropImageView
        val scale = minOf(view.width / 200f, view.height / 100f)
        val right = (view.width + 200 * scale) / 2 - 1
        val time = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to right, MotionEvent.ACTION_MOVE to right - 25 * scale,
                MotionEvent.ACTION_UP to right - 50 * scale)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.height / 2f, 0))
        }
        assertEquals(150, view.cropRect!!.width())

        val (next, out) = crop(activity)
        assertEquals(150, out.width)
        assertEquals(100, out.height)
        val written = panosDir.listFiles()!!.single()
        assertEquals("jpg", written.extension)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(written.path))
        assertTrue(context.getSharedPreferences(InputSelectionActivity.INPUT_LIST_PREFS, Context.MODE_PRIVATE).all.isEmpty())

        assertEquals(PanoActivity::class.java.name, next.component!!.className)
        val list = Robolectric.buildActivity(PanoActivity::class.java, next).setup().get()
        assertEquals(listOf(written.path), list.listItems)
    }
}
