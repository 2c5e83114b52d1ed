/*
 * Runs PanoActivity, the panorama list, as the splash screen opens it, over two JPEG files written
 * into its folder. It checks each row button: share, save, remove and crop. startApp stores the
 * licence acceptance before starting SplashActivity, so the splash goes straight on, and the
 * intent it starts is used to build PanoActivity. Analytics events are counted through log lines
 * under the FirebaseAnalytics tag, and each check compares that count with what earlier steps in
 * the same test produced. One test drives PanoAdapter directly to check that a row bound twice
 * keeps only the second image.
 */
package eu.dranovo.panotool

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.panotool.prefs.PrefsActivity
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PanoActivityTest {

    /** Two panoramas in the list's folder, the licence accepted, then the app started. */
    private fun startApp(): PanoActivity {
        // Built but not set up: it only supplies the context for the cache folder and for the
        // preferences written before the real start.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).get()
        val dir = File(splash.cacheDir, PanoActivity.FINAL_PANOS_DIR).apply { mkdirs() }
        for (name in listOf("a.jpg", "b.jpg")) {
            File(dir, name).outputStream().use {
                Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }
        // commit writes at once, before the splash below reads the value.
        splash.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).edit()
            .putString("bugjaeger_accepted", EulaChecker.LICENSE_FILE_NAME).commit()
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val intent = shadowOf(controller.get()).nextStartedActivity
        val activity = Robolectric.buildActivity(PanoActivity::class.java, intent).setup().get()
        // Lets the list's posted work run, so its rows exist before a test clicks them.
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun PanoActivity.clickRow(position: Int, button: Int) {
        findViewById<RecyclerView>(R.id.rvPanos).findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById<android.view.View>(button).performClick()
        // Runs what the click posted, such as the creation of a dialog.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Counts every log line under that tag, including those from earlier steps of the same test.
     */
    private fun analyticsEvents() = ShadowLog.getLogsForTag("FirebaseAnalytics").size

    @Test
    fun listsPanoramasAndOpensNewInputAndSettings() {
        val activity = startApp()
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvPanos).adapter!!.itemCount)

        activity.findViewById<android.view.View>(R.id.butNewPano).performClick()
        assertEquals(InputSelectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(PrefsActivity::class.java.name, settings.component!!.className)
        // Without the extra, the settings open as for a user who has not bought premium.
        assertFalse(settings.hasExtra(PrefsActivity.KEY_PURCHASED_PREMIUM))
    }

    @Test
    fun shareSendsContentUriAndLogsUnlessTestDevice() {
        val activity = startApp()
        val path = activity.listItems[0]
        activity.clickRow(0, R.id.ibShare)

        // The share goes through a chooser, and the send intent is wrapped in the chooser's
        // EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // The content URI must give the same bytes as the file behind the row.
        assertArrayEquals(File(path).readBytes(), activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        assertEquals(1, analyticsEvents())

        // a test device's events are not logged
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, Analytics.testDevices[0])
        activity.clickRow(0, R.id.ibShare)
        assertEquals(1, analyticsEvents())
    }

    @Test
    fun saveCopiesToChosenFolderAndCancelDoesNothing() {
        val activity = startApp()
        val name = File(activity.listItems[1]).name
        fun dialog() = (activity.supportFragmentManager.findFragmentByTag(DownloadDialog::class.java.name)
                as DialogFragment).requireDialog()
        // Cancel runs first, so the count can be 0 after it and 1 after the save.
        for (cancel in listOf(true, false)) {
            activity.clickRow(1, R.id.ibSave)
            val dialog = dialog()
            val spinner = dialog.findViewById<Spinner>(R.id.til)
            spinner.setSelection(spinner.count - 1)
            // The spinner's items are File folders, and the last one is the copy target here.
            val folder = spinner.selectedItem as File
            dialog.findViewById<Button>(if (cancel) R.id.butCancel else R.id.but_download).performClick()
            ShadowLooper.idleMainLooper()
            // The copy exists only after a save, not after a cancel.
            assertEquals(!cancel, File(folder, name).exists())
            assertEquals(if (cancel) 0 else 1, analyticsEvents())
        }

        // a dialog made with an extra, not a path, has no file to copy: save only closes it
        DownloadDialog.create("title", Uri.EMPTY).show(activity.supportFragmentManager)
        ShadowLooper.idleMainLooper()
        dialog().findViewById<Button>(R.id.but_download).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(activity.supportFragmentManager.findFragmentByTag(DownloadDialog::class.java.name))
        // Still 1, from the save in the loop: closing a dialog with nothing to copy logs nothing.
        assertEquals(1, analyticsEvents())
    }

    @Test
    fun rowBoundAgainWhileDecodingShowsOnlyTheNewImage() {
        val paths = listOf(10, 20).map { jpeg(it).path!! }
        val adapter = PanoAdapter(MainScope(), Point(320, 470), paths, null, null, null, null, null)
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        val main = shadowOf(Looper.getMainLooper())
        // Empties the main queue first, so the wait below sees only the result posted by the
        // decode.
        main.idle()
        adapter.onBindViewHolder(holder, 0)
        // Sleeps while the main looper has nothing queued, for up to 1000 rounds of 5 ms, until
        // the decode of the 10 px image posts its result.
        repeat(1000) { if (main.isIdle) Thread.sleep(5) } // decoded, waiting for the main thread
        adapter.onBindViewHolder(holder, 1)
        // Delivers the stale result for position 0 after the holder has been bound to position 1.
        main.runOneTask() // the first image arrives late
        // The stale 10 px image must be dropped, leaving the view empty until its own image
        // arrives.
        assertNull(holder.imageView.drawable)
        assertEquals(20, waitFor { (holder.imageView.drawable as BitmapDrawable?)?.bitmap }.width)
    }

    @Test
    fun removeDeletesAndCropOpensCropScreen() {
        val activity = startApp()
        val removed = activity.listItems[0]
        val kept = activity.listItems[1]
        // Removing deletes both the file and its row, and the remaining file moves to position 0.
        activity.clickRow(0, R.id.ibRemove)
        assertFalse(File(removed).exists())
        assertEquals(listOf(kept), activity.listItems)

        activity.clickRow(0, R.id.ibCrop)
        val crop = shadowOf(activity).nextStartedActivity
        assertEquals(CropActivity::class.java.name, crop.component!!.className)
        // Crop reuses the completed-stitch action, with the file path as the result, so
        // CropActivity opens the file as a finished panorama.
        assertEquals(StitchingService.ACTION_STITCHING_COMPLETED, crop.action)
        assertEquals(kept, crop.getStringExtra(StitchingService.KEY_RESULT))
        // Only one activity was started, and cropping leaves the file in place.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(File(kept).exists())
    }
}
