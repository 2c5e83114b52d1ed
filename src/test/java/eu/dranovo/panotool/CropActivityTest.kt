/*
 * Robolectric tests of the crop screen. One checks that the flip and rotate menu items change what
 * gets written. The other drags the crop window's right edge by touch, then checks the written
 * file, the media scan, the cleared input list and the hand-off to the panorama list. Both use a
 * two-coloured image so orientation can be read from pixel colours.
 */
package eu.dranovo.panotool

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class CropActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    /** A panorama red on the left half, blue on the right. */
    private fun panorama(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
        // Fills all blue, then clips to the left half and fills that red.
        Canvas(it).apply { drawColor(Color.BLUE); clipRect(0, 0, width / 2, height); drawColor(Color.RED) }
    }

    @Test
    fun menuFlipsAndRotatesWhatIsCropped() {
        val activity = openCrop(panorama(60, 30))
        shadowOf(activity).clickMenuItem(R.id.action_flip)
        shadowOf(activity).clickMenuItem(R.id.action_rotate_right)
        shadowOf(activity).clickMenuItem(R.id.action_rotate_right)
        shadowOf(activity).clickMenuItem(R.id.action_rotate_left)
        // Right, right, left nets one right turn: 90.
        assertEquals(90, activity.cropImageView.rotatedDegrees)

        // flipped, the left half is blue; turned right, the left half is on top
        val out = BitmapFactory.decodeFile(crop(activity).second.path)
        assertEquals(30, out.width)
        assertEquals(60, out.height)
        // (15, 5) is near the top and (15, 55) near the bottom of the 30 x 60 result.
        assertTrue(Color.blue(out.getPixel(15, 5)) > 200 && Color.red(out.getPixel(15, 5)) < 50)
        assertTrue(Color.red(out.getPixel(15, 55)) > 200 && Color.blue(out.getPixel(15, 55)) < 50)
    }

    @Test
    fun draggedWindowIsCroppedIntoThePanoramaList() {
        // Stored beforehand so the later check shows that finishing the crop clears it.
        context.getSharedPreferences(InputSelectionActivity.INPUT_LIST_PREFS, Context.MODE_PRIVATE).edit()
            .putString(InputSelectionActivity.KEY_INPUT_LIST, "old input").commit()
        val activity = openCrop(panorama(200, 100))
        val view = activity.cropImageView
        // The same fit scale the view computes in updateFitMatrix.
        val scale = minOf(view.width / 200f, view.height / 100f)
        // Right edge of the drawn image in view pixels, less one so the touch falls within reach
        // of the window's right edge.
        val right = (view.width + 200 * scale) / 2 - 1
        val time = SystemClock.uptimeMillis()
        // Moves of 25 and then 50 image pixels to the left, converted to view pixels; the up event
        // sets the final place.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to right, MotionEvent.ACTION_MOVE to right - 25 * scale,
                MotionEvent.ACTION_UP to right - 50 * scale)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.height / 2f, 0))
        }
        // 200 minus the 50-pixel drag.
        assertEquals(150, view.cropRect!!.width())

        val (next, written) = crop(activity)
        val out = BitmapFactory.decodeFile(written.path)
        assertEquals(150, out.width)
        assertEquals(100, out.height)
        assertEquals("jpg", written.extension)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(written.path))
        assertTrue(context.getSharedPreferences(InputSelectionActivity.INPUT_LIST_PREFS, Context.MODE_PRIVATE).all.isEmpty())

        assertEquals(PanoActivity::class.java.name, next.component!!.className)
        val list = Robolectric.buildActivity(PanoActivity::class.java, next).setup().get()
        // Only the written file is listed, so the crop was saved into the folder PanoActivity
        // reads.
        assertEquals(listOf(written.path), list.listItems)
    }
}
