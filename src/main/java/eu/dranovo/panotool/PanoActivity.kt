/*
 * Lists the finished panoramas found in the cache and lets the user share, save, crop or delete
 * each one. listItems holds absolute paths and is the same list handed to the adapter. refreshList
 * therefore fills it in place and notifies the adapter rather than replacing it. onResume rereads
 * the folder each time the screen returns. Saving goes through DownloadDialog, which calls back
 * into onDownload with the chosen folder.
 */
package eu.dranovo.panotool

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import eu.dranovo.panotool.prefs.PrefsActivity
import java.io.File

/**
 * The main screen: the finished panoramas in cacheDir/FINAL_PANOS_DIR.
 */
class PanoActivity : AppCompatActivity(), DownloadDialog.DownloadListener {

    lateinit var rvPanos: RecyclerView
    lateinit var butNewPano: FloatingActionButton
    lateinit var firebaseAnalytics: FirebaseAnalytics
    var adapter: PanoAdapter? = null

    /**
     * Filled in place and never reassigned, because the adapter keeps this exact list.
     */
    val listItems = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pano)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        initView()
    }

    fun initView() {
        rvPanos = findViewById(R.id.rvPanos)
        butNewPano = findViewById(R.id.butNewPano)

        rvPanos.layoutManager = LinearLayoutManager(this)
        // The adapter is created while listItems is still empty; the first onResume fills it.
        adapter = PanoAdapter(lifecycleScope, getWindowSize(this), listItems, onShareListener,
            onSaveListener, onRemoveListener, null, onCropListener)
        rvPanos.adapter = adapter

        butNewPano.setOnClickListener {
            startActivity(Intent(this, InputSelectionActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        refreshList()
    }

    /**
     * Newest panorama first.
     */
    fun refreshList() {
        listItems.clear()
        // listFiles returns null when the folder does not exist yet, which leaves the list empty;
        // otherwise files are ordered by last-modified time, largest first.
        File(cacheDir, FINAL_PANOS_DIR).listFiles()
            ?.sortedByDescending { it.lastModified() }
            ?.mapTo(listItems) { it.absolutePath }
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_pano, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> startActivity(Intent(this, PrefsActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    val onShareListener = object : PanoAdapter.OnActionListener {
        override fun onAction(path: String) {
            // The authority is the package name plus .fileprovider; getUriForFile throws when no
            // provider with that authority covers the file.
            val uri = FileProvider.getUriForFile(this@PanoActivity, "$packageName.fileprovider", File(path))
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag the app picked in the chooser could not open the content uri.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.title_share)))
            Analytics.logAnalyticsEvent(firebaseAnalytics, this@PanoActivity, "share_pano")
        }
    }

    val onSaveListener = object : PanoAdapter.OnActionListener {
        override fun onAction(path: String) {
            DownloadDialog.create(getString(R.string.title_save), path).show(supportFragmentManager)
        }
    }

    val onRemoveListener = object : PanoAdapter.OnActionListener {
        override fun onAction(path: String) {
            // The result of delete is not checked; the list is rebuilt from the folder, so a file
            // that remains is still shown.
            File(path).delete()
            refreshList()
        }
    }

    // Opens the crop screen the same way as the finished notification does.
    val onCropListener = object : PanoAdapter.OnActionListener {
        override fun onAction(path: String) {
            val intent = Intent(this@PanoActivity, CropActivity::class.java).apply {
                action = StitchingService.ACTION_STITCHING_COMPLETED
                putExtra(StitchingService.KEY_RESULT, path)
            }
            startActivity(intent)
        }
    }

    override fun onDownload(src: File, destDir: File) {
        try {
            // Passing true replaces a same-named file in destDir; any failure, such as a missing
            // source or an unwritable folder, ends in the error toast instead of a crash.
            val dest = src.copyTo(File(destDir, src.name), true)
            longToast(getString(R.string.saved_to, dest.absolutePath))
            Analytics.logAnalyticsEvent(firebaseAnalytics, this, "save_pano")
        } catch (e: Exception) {
            longToast(getString(R.string.err_save, e.message))
        }
    }

    /**
     * Nothing to undo when the dialog is dismissed.
     */
    override fun onCancel() {
    }

    companion object {
        val TAG = "PanoActivity"
        val KEY_CAN_SHOW_AD = "key.can.show.ad"
        /**
         * A folder name resolved under cacheDir, not an absolute path.
         */
        val FINAL_PANOS_DIR = "final_panos"
    }
}
