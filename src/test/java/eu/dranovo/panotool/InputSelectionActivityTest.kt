/*
 * Drives InputSelectionActivity under Robolectric through its add, remove and next buttons. It
 * checks the intents the activity starts, the toasts and dialogs it shows and the thumbnails its
 * list draws. Permission requests and the document picker both surface as activities started for
 * result on the activity's shadow. answer and pick feed replies back with receiveResult, in the
 * order the activity asked. Thumbnails decode off the main thread, so thumbnails polls the main
 * looper until every row shows its own image. The last test drives InputSelectionAdapter directly
 * with a list that blocks worker-thread reads, to pin down which item a bind decodes.
 */
package eu.dranovo.panotool

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.MainScope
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
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class InputSelectionActivityTest {

    private val media = Manifest.permission.READ_MEDIA_IMAGES
    /**
     * Read through a getter, so each use fetches the application of the test that is currently
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup runs the activity through create, start, resume and becoming visible, so its views can
     * be found and clicked at once.
     */
    private fun start() = Robolectric.buildActivity(InputSelectionActivity::class.java).setup()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** The document picker started for result, or null. */
    private fun picker(activity: Activity): Intent? {
        // Taking the next started intent removes it from the shadow's queue, so a second call sees
        // only later starts. Null means the activity started nothing, as after a rationale dialog
        // is shown.
        val started = shadowOf(activity).nextStartedActivityForResult ?: return null
        assertEquals(InputSelectionActivity.CODE_FILE_SEARCH, started.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        return started.intent
    }

    /** Answers the pending permission request as the system's dialog does; it must ask for READ_MEDIA_IMAGES. */
    private fun answer(activity: Activity, granted: Boolean) {
        // The permission request arrives as an activity started for result. The reply repeats the
        // names asked for, with one grant result per name, here a single entry.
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
        // Granted runs first because the latest toast outlives the activity: after a denial, a
        // later granted round could no longer expect null.
        for (granted in listOf(true, false)) {
            val activity = start().get()
            click(activity, R.id.butAddInputImage)
            answer(activity, granted)
            assertNotNull(picker(activity))
            // a denial warns, and the picker opens anyway
            assertEquals(if (granted) null else activity.getString(R.string.warn_no_storage_permission),
                ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun rationaleExplainsThenAsksAgain() {
        // With the rationale flag set, a denial shows the explaining dialog instead of opening the
        // picker.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(media, true)
        val activity = start().get()
        click(activity, R.id.butAddInputImage)
        answer(activity, false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.why_need_storage_permission), shadowOf(dialog).message)
        assertNull(picker(activity))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the work posted by the dialog's button run, so the second permission request has
        // been started before answer reads it.
        ShadowLooper.idleMainLooper()
        answer(activity, true)
        assertNotNull(picker(activity))
    }

    private fun pick(activity: Activity, data: Intent) {
        click(activity, R.id.butAddInputImage)
        // The picker's own intent is the request that receiveResult answers, so the reply reaches
        // the activity's result handling for that request code.
        shadowOf(activity).receiveResult(picker(activity)!!, Activity.RESULT_OK, data)
    }

    private fun row(activity: Activity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.rvImages).findViewHolderForAdapterPosition(position)?.itemView

    /** The width of each row's thumbnail, once every row shows the picture of its own file. */
    private fun thumbnails(activity: InputSelectionActivity): List<Int?> {
        // jpeg names each file after its pixel width, so "110.jpg" gives 110 as the width its row
        // must show.
        val widths = activity.listItems.map { it.lastPathSegment!!.substringBefore('.').toInt() }
        var shown = listOf<Int?>()
        // At most 300 rounds, each with 20 ms of looper time plus a 10 ms sleep, which leaves real
        // time for the decoding threads.
        for (attempt in 0 until 300) {
            // decoding runs on Dispatchers.IO, the image is then set on the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            shown = widths.indices.map { position ->
                val image = row(activity, position)?.findViewById<ImageView>(R.id.iv_image)?.drawable as? BitmapDrawable
                // A missing row, a drawable that is not a bitmap, or a recycled bitmap reads as
                // null and never counts as a match.
                image?.bitmap?.takeUnless { it.isRecycled }?.width
            }
            if (shown == widths) break
            Thread.sleep(10)
        }
        // On timeout the last observed widths are returned, so the caller's assertion shows which
        // rows were wrong.
        return shown
    }

    @Test
    fun pickedImagesAreShownRemovedAndStitched() {
        shadowOf(app).grantPermissions(media) // so the add button opens the picker at once
        val controller = start()
        var activity = controller.get()
        // With no inputs, Next only warns and starts nothing.
        click(activity, R.id.butNext)
        assertEquals(activity.getString(R.string.err_no_input_images), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        val uris = listOf(100, 110, 120).map(::jpeg)
        pick(activity, Intent().setData(uris[0]))
        // A multiple pick comes back as clip data rather than as data. Both kinds append to the
        // list, giving three items in pick order.
        pick(activity, Intent().apply { clipData = ClipData.newRawUri(null, uris[1]).apply { addItem(ClipData.Item(uris[2])) } })
        assertEquals(uris, activity.listItems)
        assertEquals(listOf(100, 110, 120), thumbnails(activity))

        // the picks outlive a recreation (rotation, or the process killed behind the picker)
        activity = controller.recreate().get()
        assertEquals(listOf(100, 110, 120), thumbnails(activity))

        // Removing the middle row leaves 100 and 120, and the crop intent below carries only those
        // two.
        row(activity, 1)!!.findViewById<View>(R.id.ibRemove).performClick()
        assertEquals(listOf(100, 120), thumbnails(activity))

        click(activity, R.id.butNext)
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(InputSelectionActivity.ID_CROP_RESULT, crop.requestCode)
        with(crop.intent) {
            assertEquals(CropActivity::class.java.name, component?.className)
            assertEquals(StitchingService.ACTION_STITCH, action)
            assertEquals(uris - uris[1], getParcelableArrayListExtra<Uri>(StitchingService.KEY_IMAGES))
            assertTrue(getStringExtra(StitchingService.KEY_DESTINATION)!!.endsWith(".jpg"))
        }
    }

    @Test
    fun rowKeepsItsImageWhenAnEarlierOneIsRemovedDuringItsBind() {
        val uris = listOf(100, 110, 120).map(::jpeg)
        // The adapter reads through the wrapper below, while the test edits this copy.
        val items = ArrayList(uris)
        // read off the main thread, the list waits until the first image is removed
        val removedFirst = CountDownLatch(1)
        val list = object : AbstractList<Uri>() {
            override val size get() = items.size
            override fun get(index: Int): Uri {
                // Only worker-thread reads block. The bind on the main thread therefore runs at
                // once, and the decode waits for the removal.
                if (Looper.myLooper() != Looper.getMainLooper()) removedFirst.await()
                return items[index]
            }
        }
        var removed: Uri? = null
        val onRemove = object : InputSelectionAdapter.OnActionListener { override fun onAction(uri: Uri) { removed = uri } }
        val adapter = InputSelectionAdapter(MainScope(), Point(320, 470), list, null, null, onRemove, null)
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        // At this moment position 1 means uri 110; after the removal, position 1 holds 120.
        adapter.onBindViewHolder(holder, 1)
        items.removeAt(0)
        removedFirst.countDown()
        // A width of 110, not 120, shows that the row decodes the uri read at bind time, not
        // whatever its position holds when the worker reads it.
        assertEquals(110, waitFor { (holder.imageView.drawable as BitmapDrawable?)?.bitmap }.width)
        holder.removeButton.performClick()
        // The remove callback likewise reports the bound uri, even though the list has shifted.
        assertEquals(uris[1], removed)
    }
}
