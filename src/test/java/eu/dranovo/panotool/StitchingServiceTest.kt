/*
 * Runs the stitching path end to end. CropActivity is started the way InputSelectionActivity
 * starts it; its started service intent is then run by hand as a StitchingService, and the test
 * waits for the completion broadcast and for the result shown in the crop view. Inputs are JPEG
 * crops of one seeded random scene, so neighbours overlap, while photos from different seeds share
 * nothing. Stitch options are set through PreferenceProvider before the start. The last test stops
 * the first run before its result is handled, and lets a second service, started with no intent,
 * finish from the input cached in preferences.
 */
package eu.dranovo.panotool

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.widget.Button
import android.widget.TextView
import eu.dranovo.panotool.StitchingService.Companion.KEY_ERROR
import eu.dranovo.panotool.StitchingService.Companion.KEY_RESULT
import eu.dranovo.panotool.prefs.PreferenceProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class StitchingServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** 400x400 JPEG crops at offsets xs of one generated reddish 900x400 scene, all [scale] times larger. */
    private fun photos(seed: Long, vararg xs: Int, scale: Int = 1): ArrayList<Uri> {
        val rnd = Random(seed)
        val scene = Bitmap.createBitmap(900 * scale, 400 * scale, Bitmap.Config.ARGB_8888)
        // The scale lets all shapes be drawn in 900x400 coordinates, whatever the bitmap's size.
        val canvas = Canvas(scene).apply { drawColor(Color.rgb(170, 90, 90)); scale(scale.toFloat(), scale.toFloat()) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        repeat(500) {
            paint.color = Color.rgb(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
            // Random values are drawn in a fixed order, so a seed fixes every shape.
            val x = rnd.nextFloat() * 900; val y = rnd.nextFloat() * 400; val r = 4 + rnd.nextFloat() * 24
            if (it % 2 == 0) canvas.drawCircle(x, y, r, paint) else canvas.drawRect(x, y, x + 2 * r, y + r, paint)
        }
        return xs.mapTo(ArrayList()) { x ->
            val file = File(app.cacheDir, "in_${seed}_${x}_$scale.jpg")
            file.outputStream().use { Bitmap.createBitmap(scene, x * scale, 0, 400 * scale, 400 * scale).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            Uri.fromFile(file)
        }
    }

    /** CropActivity as InputSelectionActivity opens it: it shows the progress and starts the service. */
    private fun startCrop(uris: ArrayList<Uri>) = Robolectric.buildActivity(CropActivity::class.java,
        Intent(app, CropActivity::class.java).setAction(StitchingService.ACTION_STITCH)
            .putParcelableArrayListExtra(StitchingService.KEY_IMAGES, uris)
            .putExtra(StitchingService.KEY_DESTINATION, getDestinationPath(app, uris))).setup()
        .also { ShadowLooper.idleMainLooper(); assertTrue(ProgressDialog.isAdded(it.get())) }

    private fun runStartedService(): StitchingService {
        // Robolectric records started services without running them. The test therefore builds the
        // service from the recorded intent and starts it with flags 0 and start id 1.
        val started = shadowOf(app).nextStartedService
        assertEquals(StitchingService::class.java.name, started.component!!.className)
        return Robolectric.buildService(StitchingService::class.java, started).create().startCommand(0, 1).get()
    }

    private fun completed() =
        shadowOf(app).broadcastIntents.lastOrNull { it.action == StitchingService.ACTION_STITCHING_COMPLETED }

    private fun await(idle: Boolean = true, done: () -> Boolean) {
        // Polls every 20 ms for up to 60 s. With idle false, main-looper messages stay queued, as
        // the restart test needs.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            if (idle) ShadowLooper.idleMainLooper()
        }
    }

    /** Result broadcast delivered and CropActivity showing the result file. */
    private fun awaitShown(activity: CropActivity, dest: File) {
        await { completed() != null && activity.cropImageView.imageUri != null }
        assertEquals(dest.path, completed()!!.getStringExtra(KEY_RESULT))
        assertEquals(Uri.fromFile(dest), activity.cropImageView.imageUri)
        assertFalse(ProgressDialog.isAdded(activity))
    }

    /** Wider than a 400 px input, and still reddish (no swapped colour channels). */
    private fun assertPanorama(file: File) {
        val pano = BitmapFactory.decodeFile(file.path)
        assertTrue("width ${pano.width}", pano.width > 400)
        val pixels = IntArray(pano.width * pano.height).also { pano.getPixels(it, 0, pano.width, 0, 0, pano.width, pano.height) }
        // The background is rgb(170, 90, 90) and the random shapes roughly average out, so the
        // summed red minus blue is positive. Swapped channels would turn the background into (90,
        // 90, 170) and make the sum negative.
        assertTrue(pixels.sumOf { Color.red(it) - Color.blue(it) } > 0)
    }

    @Test
    fun overlappingPhotosGiveAPanoramaInBothModes() {
        val uris = photos(1, 0, 250, 500)
        val dest = File(getDestinationPath(app, uris))
        for (scan in listOf(false, true)) {
            PreferenceProvider.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_enable_scan_mode), scan).apply()
            // Clears the first round's broadcast, so completed() reports only this round.
            shadowOf(app).clearBroadcastIntents()
            val controller = startCrop(uris)
            runStartedService()
            awaitShown(controller.get(), dest)
            assertNull(completed()!!.getStringExtra(KEY_ERROR))
            assertPanorama(dest)
            // The service logs its mode choice, so this check shows that this round's preference
            // was read.
            assertTrue(ShadowLog.getLogsForTag(StitchingService.TAG).any { "useScanMode=$scan " in it.msg })
            controller.pause()
        }
    }

    @Test
    fun subsamplingShrinksThePhotosByTheChosenSize() {
        PreferenceProvider.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.key_enable_sample_size), true)
            .putString(app.getString(R.string.key_sample_size), "2").apply()
        val uris = photos(1, 0, 250, 500, scale = 2)
        val dest = File(getDestinationPath(app, uris))
        // Sample size 2 with photos at scale 2: each 800x800 input decodes at about 400 px, so the
        // panorama lands near the 900 px of the unscaled scene rather than 1800.
        awaitShown(startCrop(uris).also { runStartedService() }.get(), dest)
        // the 1800 px scene from 400 px photos
        val pano = BitmapFactory.decodeFile(dest.path)
        assertTrue("width ${pano.width}", pano.width in 700..1100)
    }

    @Test
    fun unrelatedPhotosShowTheError() {
        // Seeds 1 and 2 give unrelated scenes, which cannot be stitched together.
        val uris = ArrayList(photos(1, 0) + photos(2, 0))
        val activity = startCrop(uris).get()
        runStartedService()
        await { completed() != null }

        val error = completed()!!.getStringExtra(KEY_ERROR)
        assertFalse(error.isNullOrEmpty())
        assertNull(completed()!!.getStringExtra(KEY_RESULT))
        // The error is shown both as a toast and in a dialog with the same text, and no output
        // file is written.
        assertEquals("error: $error", ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("error: $error", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(ProgressDialog.isAdded(activity))
        assertFalse(File(getDestinationPath(app, uris)).exists())
    }

    @Test
    fun onePhotoIsCopiedThroughForCropping() {
        val uris = photos(1, 0)
        val activity = startCrop(uris).get()
        runStartedService()
        val dest = File(getDestinationPath(app, uris))
        awaitShown(activity, dest)
        // With a single input, the result is a byte-for-byte copy of it.
        assertArrayEquals(File(uris[0].path!!).readBytes(), dest.readBytes())
    }

    @Test
    fun cancellingTheProgressStopsTheServiceAndCloses() {
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, StitchingService::class.java) }
        // The shadow ActivityManager lists the service as running, so a running-service lookup
        // made on cancel finds it.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        val activity = startCrop(photos(1, 0, 250)).get()
        // The service is started but never run here; only the stop is checked.
        assertEquals(StitchingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val progress = activity.supportFragmentManager.findFragmentByTag(ProgressDialog::class.java.name) as ProgressDialog
        progress.requireDialog().findViewById<Button>(R.id.butCancel).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        assertEquals(StitchingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun restartedServiceStitchesTheCachedInput() {
        val uris = photos(1, 0, 250, 500)
        val dest = File(getDestinationPath(app, uris))
        val activity = startCrop(uris).get()
        val first = runStartedService()
        val cache = app.getSharedPreferences(StitchingService.KEY_PREFS, Context.MODE_PRIVATE)
        // While working, the service stores the input URIs as a string set, together with the
        // destination path, in its own preferences file.
        assertEquals(uris.map { it.toString() }.toSet(), cache.getStringSet(StitchingService.KEY_IMAGES, null))
        assertEquals(dest.path, cache.getString(StitchingService.KEY_DESTINATION, null))

        // The work ends by posting onPostExecute (MESSAGE_POST_RESULT = 1) to the main looper. Killed
        // before it runs: that message and the logging task die with the process.
        val asyncResults = ReflectionHelpers.callStaticMethod<Handler>(AsyncTask::class.java, "getMainHandler")
        await(idle = false) { asyncResults.hasMessages(1) }
        asyncResults.removeMessages(1)
        // Also cancels the first service's countTask, so only the second run goes on.
        first.countTask?.cancel(true)
        // Deleting the output makes the second run produce it anew.
        assertTrue(dest.delete())

        val second = Robolectric.buildService(StitchingService::class.java, null).create().get()
        // A null intent is how a restarted service is started again. The service must fall back to
        // the cached input and warn about low memory.
        second.onStartCommand(null, 0, 2)
        assertEquals(app.getString(R.string.warn_low_memory), ShadowToast.getTextOfLatestToast())
        awaitShown(activity, dest)
        assertPanorama(dest)
        // A finished run empties the cache, so a later restart finds nothing to redo.
        assertTrue(cache.all.isEmpty())
    }
}
