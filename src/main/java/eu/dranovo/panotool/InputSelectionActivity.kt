/*
 * Lets the user build an ordered list of image URIs and send it to cropping and stitching. The add
 * button first checks storage or media read permission; a missing one is requested through a
 * launcher whose callbacks open the picker, otherwise the picker opens at once. Picked images come
 * back through onActivityResult and are appended to listItems. The adapter holds that same list
 * instance, so every change is followed by notifyDataSetChanged. The list survives recreation
 * through the saved instance state, and the next button hands it and a destination path to
 * CropActivity.
 */
package eu.dranovo.panotool

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class InputSelectionActivity : AppCompatActivity() {

    lateinit var butNext: Button
    lateinit var butAddInputImage: FloatingActionButton
    lateinit var rvImages: RecyclerView
    lateinit var ivStep: ImageView
    var adapter: InputSelectionAdapter? = null
    var layoutManager: LinearLayoutManager? = null

    /**
     * Set in onResume and onPause and read only by onTrimMemory, so a critical memory signal
     * closes the screen only while it is not in the foreground.
     */
    var isPaused: Boolean = false

    /**
     * This exact instance is given to the adapter and to the crop intent, so it must be mutated in
     * place and never reassigned.
     */
    val listItems = ArrayList<Uri>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_input_selection)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The list is restored before initView builds the adapter, so the first layout already
        // shows the restored items without an extra notify.
        if(savedInstanceState != null){
            listItems.clear()
            // A bundle without the key leaves the list empty instead of failing.
            listItems.addAll(savedInstanceState.getParcelableArrayList<Uri>("listItems") ?: ArrayList())
        }

        initView()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putParcelableArrayList("listItems", this.listItems)
    }

    // The override above runs only for persistable activities; this one on every recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("listItems", this.listItems)
    }

    fun initView(){

        ivStep = findViewById(R.id.ivStep)
        rvImages = findViewById(R.id.rvImages)
        butAddInputImage = findViewById(R.id.butAddInputImage)
        butNext = findViewById(R.id.butNext)

        supportActionBar?.setTitle(R.string.title_input)

        ivStep.setImageDrawable(resources?.getDrawable(R.drawable.ic_step2, null))

        layoutManager = LinearLayoutManager(this)
        rvImages.layoutManager = layoutManager

        val windowSize = getWindowSize(this)

        // The adapter receives listItems itself plus the remove and select listeners defined
        // below.
        adapter = InputSelectionAdapter(lifecycleScope, windowSize, listItems, null, null, onRemoveListener, onImageSelectedListener)
        rvImages.adapter = adapter

        butAddInputImage.setOnClickListener {

            // If either check reports a missing permission, the request is launched and the
            // handler returns; the picker is then opened by that launcher's callbacks instead of
            // here.
            if(needsReadStoragePermission(this)){
                Log.d(TAG, "starting permission launcher")
                readStoragePermissionLauncher.launch(arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE))
                return@setOnClickListener
            }
            if(needsMediaPermission(this)){
                Log.d(TAG, "starting permission launcher")
                mediaPermissionLauncher.launch(arrayOf<String>(Manifest.permission.READ_MEDIA_IMAGES))
                return@setOnClickListener
            }

            // CODE_FILE_SEARCH is the only request code onActivityResult acts on, which is how the
            // picked files reach processSelectedFiles.
            performFileSearch(this, CODE_FILE_SEARCH, "image/png", "image/jpeg", "image/tiff")
        }

        butNext.setOnClickListener {
            // An empty list only shows a toast; cropping starts with at least one image.
            if(listItems.size == 0){
                Toast.makeText(this, getString(R.string.err_no_input_images), Toast.LENGTH_LONG).show()
            } else {
                startCropActivity()
            }
        }
        butNext.text = getString(R.string.but_stitch)

    }

    /**
     * super is not called, so back never simply pops this screen; with CLEAR_TOP, an existing
     * PanoActivity in the task is brought forward and the activities above it, this one included,
     * are finished.
     */
    override fun onBackPressed() {
        // always go back to the pano activity
        val intent = Intent(this, PanoActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    /**
     * Up finishes the activity and still falls through to the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // close this activity when the up button is pressed
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker or any other request code leaves the list unchanged.
        if (requestCode == CODE_FILE_SEARCH && resultCode == Activity.RESULT_OK)
            processSelectedFiles(data)
    }

    /**
     * The picked URIs are appended after any already in the list, so repeated picks accumulate.
     * For example, two images already listed plus a three-image selection in clipData gives five
     * entries. When data.data is set, clipData is not read. The same URI picked twice is stored
     * twice. The adapter is notified even when data is null.
     */
    fun processSelectedFiles(data: Intent?){

        Log.d(TAG, "clip data=${data?.data} vs clipCount=${data?.clipData?.itemCount}")

        if (data != null) {
            // a single selected image comes in data.data
            if (data.data != null) {
                data.data?.let {
                    listItems.add(it)
                    Log.d(TAG, "selected one image file $it")
                }

            }
            // multiple selected images come in data.clipData
            else if(data.clipData != null) {
                data.clipData?.let {
                    for (i in 0 until it.itemCount) {
                        val clip: ClipData.Item? = it.getItemAt(i)
                        listItems.add(clip!!.uri)
                    }
                    Log.d(TAG, "selected ${it.itemCount} image files")
                }
            }
            else {
                Log.d(TAG, "No file has been selected?")
            }
        }

        adapter?.notifyDataSetChanged()
    }

    /**
     * Any running StitchingService is stopped before the new job is described. The intent carries
     * the stitch action, the full image list and a destination path computed from that list.
     */
    fun startCropActivity(){
        killServiceIfRunning(this, StitchingService::class.java)
        val intent = Intent(this, CropActivity::class.java)
        intent.action = StitchingService.ACTION_STITCH
        intent.putParcelableArrayListExtra(StitchingService.KEY_IMAGES, listItems)
        val destPath = getDestinationPath(this, listItems)
        intent.putExtra(StitchingService.KEY_DESTINATION, destPath)
        startActivityForResult(intent, ID_CROP_RESULT)

    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d(TAG, "onTrimMemory()${level}")
        // close the activity when it's paused and memory is running critically low
        if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL){
            if(isPaused){
                finish()
            }
        }
    }

    /**
     * List.remove drops only the first equal URI, so a duplicate entry needs one removal per copy.
     */
    val onRemoveListener = object: InputSelectionAdapter.OnActionListener {
        override fun onAction(uri: Uri) {
            listItems.remove(uri)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Selecting an image only logs and does not change the list.
     */
    val onImageSelectedListener = object: InputSelectionAdapter.OnActionListener {
        override fun onAction(uri: Uri) {
            Log.d(TAG, "image selected ")
        }
    }

    // Explains why the storage permission is needed and asks for it again
    private fun showStoragePermissionRationale() {
        // Building or showing the dialog can throw; the exception is logged so the request flow
        // ends quietly instead of crashing.
        try {
            AlertDialog.Builder(this)
                .setTitle("Why additional permissions?")
                .setMessage(R.string.why_need_storage_permission)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    // From Android 13 the add button asks for the media permission: ask for that one again.
                    if (needsMediaPermission(this)) {
                        mediaPermissionLauncher.launch(arrayOf(Manifest.permission.READ_MEDIA_IMAGES))
                        return@setPositiveButton
                    }
                    readStoragePermissionLauncher.launch(
                        arrayOf<String>(Manifest.permission.READ_EXTERNAL_STORAGE)
                    )
                }
                .create()
                .show()
        }
        catch (e: Exception){
            Log.d(PanoActivity.TAG, "Cannot show rationale : $e")
        }
    }

    /**
     * Created as a property initializer, so the launcher exists before onCreate and before any
     * click can use it. A grant opens the picker, the rationale callback shows the dialog, and a
     * denial warns but still opens the picker.
     */
    private val readStoragePermissionLauncher =
        registerPermissionLauncher(
            this,
            {
                performFileSearch(this, CODE_FILE_SEARCH, "image/png", "image/jpeg", "image/tiff")
                Log.d(PanoActivity.TAG, "Read storage permission granted successfully")
            },
            { result ->
                // show why the permission is needed
                showStoragePermissionRationale()
            },
            { result ->
                // permission denied: warn the user and show the image picker anyway
                applicationContext.longToast(
                    getString(R.string.warn_no_storage_permission)
                )
                performFileSearch(this, CODE_FILE_SEARCH, "image/png", "image/jpeg", "image/tiff")
            })

    /**
     * Same three outcomes as the storage launcher; only the permission that the click handler or
     * the rationale dialog requests differs.
     */
    private val mediaPermissionLauncher =
        registerPermissionLauncher(
            this,
            {
                performFileSearch(this, CODE_FILE_SEARCH, "image/png", "image/jpeg", "image/tiff")
                Log.d(PanoActivity.TAG, "Read storage permission granted successfully")
            },
            { result ->
                // show why the permission is needed
                showStoragePermissionRationale()
            },
            { result ->
                // permission denied: warn the user and show the image picker anyway
                applicationContext.longToast(
                    getString(R.string.warn_no_storage_permission)
                )
                performFileSearch(this, CODE_FILE_SEARCH, "image/png", "image/jpeg", "image/tiff")
            })

    /**
     * CODE_FILE_SEARCH links the picker request to onActivityResult, and ID_CROP_RESULT is the
     * request code used when starting CropActivity.
     */
    companion object {
        val TAG = "InputSelectionAct"
        val INPUT_LIST_PREFS = "input.list.prefs"
        val KEY_INPUT_LIST = "key.input.list"
        val CODE_STORAGE_PERMISSION = 6667
        val CODE_FILE_SEARCH = 6668
        val ID_NOTIFICATION = 7000
        val ID_CROP_RESULT= 6543

        // Removes every entry from the INPUT_LIST_PREFS file; commit writes synchronously and its
        // boolean result is ignored.
        fun clearInputList(context: Context){
            Log.d(TAG, "Clearing input list")
            context.getSharedPreferences(INPUT_LIST_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }


}
