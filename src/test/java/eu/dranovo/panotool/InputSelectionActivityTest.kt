package eu.dranovo.panotool

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InputSelectionActivityTest {

    private val media = Manifest.permission.READ_MEDIA_IMAGES
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(InputSelectionActivity::class.java).setup()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** The document picker started for result, or null. */
    private fun picker(activity: Activity): Intent? {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return null
        assertEquals(InputSelectionActivity.CODE_FILE_SEARCH, started.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        return started.intent
    }

    /** Answers the pending permission request as the system's dialog does; it must ask for READ_MEDIA_IMAGES. */
    private fun answer(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        assertArrayEquals(arrayOf(media), names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    @Test
    fun addAsksForMediaPermissionThenOpensPicker() {
        for (granted in listOf(true, false)) {
            val activity = start().get()
            click(activity, R.id.butAddInputImage)
            answer(activity, granted)
            assertNotNull(picker(activity))
            // a denial warns, and the picker opens anyway
            assertEquals(if (granted) null else activity.getString(R.string.warn_no_storage_permission),
                ShadowToast.getTextOfLatestToast())
        }
        shadowOf(app).grantPermissions(media)
        val activity = start().get()
        click(activity, R.id.butAddInputImage)
        assertNotNull(picker(activity)) // at once, with no request before it
    }

    @Test
    fun rationaleExplainsThenAsksAgain() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(media, true)
        val activity = start().get()
        click(activity, R.id.butAddInputImage)
        answer(activity, false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.why_need_storage_permission), shadowOf(dialog).message)
        assertNull(picker(activity))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        answer(activity, true)
        assertNotNull(picker(activity))
    }

    /** A small JPEG named [i].jpg in one colour, as a file:// URI. */
    private fun jpeg(i: Int, color: Int): Uri {
        val file = File(app.cacheDir, "$i.jpg")
        val bitmap = Bitmap.createBitmap(120, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    private fun pick(activity: Activity, data: Intent) {
        click(activity, R.id.butAddInputImage)
        shadowOf(activity).receiveResult(picker(activity)!!, Activity.RESULT_OK, data)
    }

    private fun row(activity: Activity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.rvImages).findViewHolderForAdapterPosition(position)?.itemView

    /** Per row 0/1/2 for a red/green/blue thumbnail, waiting until every row shows its own file. */
    private fun thumbnails(activity: InputSelectionActivity): List<Int?> {
        val files = activity.listItems.map { it.lastPathSegment!!.substringBefore('.').toInt() }
        var tones = listOf<Int?>()
        for (attempt in 0 until 300) {
            // decoding runs on Dispatchers.IO, the image is then set on the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            tones = files.indices.map { position ->
                val image = row(activity, position)?.findViewById<ImageView>(R.id.iv_image)?.drawable as? BitmapDrawable
                image?.bitmap?.takeUnless { it.isRecycled }?.run { getPixel(width / 2, height / 2) }
                    ?.let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }?.run { indexOf(max()) }
            }
            if (tones == files) break
            Thread.sleep(10)
        }
        return tones
    }

    @Test
    fun pickedImagesAreShownRemovedAndStitched() {
        shadowOf(app).grantPermissions(media)
        val controller = start()
        var activity = controller.get()
        click(activity, R.id.butNext)
        assertEquals(activity.getString(R.string.err_no_input_images), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        val uris = listOf(Color.RED, Color.GREEN, Color.BLUE).mapIndexed { i, color -> jpeg(i, color) }
        pick(activity, Intent().setData(uris[0]))
        pick(activity, Intent().apply { clipData = ClipData.newRawUri(null, uris[1]).apply { addItem(ClipData.Item(uris[2])) } })
        assertEquals(uris, activity.listItems)
        assertEquals(listOf(0, 1, 2), thumbnails(activity))

        // the picks outlive a recreation (rotation, or the process killed behind the picker)
        activity = controller.recreate().get()
        assertEquals(listOf(0, 1, 2), thumbnails(activity))

        row(activity, 1)!!.findViewById<View>(R.id.ibRemove).performClick()
        assertEquals(listOf(0, 2), thumbnails(activity))

        click(activity, R.id.butNext)
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(InputSelectionActivity.ID_CROP_RESULT, crop.requestCode)
        assertEquals(CropActivity::class.java.name, crop.intent.component?.className)
        assertEquals(StitchingService.ACTION_STICH, crop.intent.action)
        assertEquals(listOf(uris[0], uris[2]), crop.intent.getParcelableArrayListExtra<Uri>(StitchingService.KEY_IMAGES))
        assertTrue(crop.intent.getStringExtra(StitchingService.KEY_DESTINATION)!!.endsWith(".jpg"))
    }
}
