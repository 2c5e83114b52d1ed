/*
 * Runs the crop step of the panorama flow. When started with the stitch action, it launches
 * StitchingService and shows a progress dialog. The completion broadcast, or a start intent that
 * already carries the result, then loads the stitched file into the CropImageView. The crop button
 * saves the cropped image asynchronously, and onCropImageComplete then moves on to PanoActivity.
 * cropImagePath is the shared state: it is kept in the saved instance state so that a recreated
 * activity reloads the file instead of stitching again. The receiver lives from onResume to
 * onPause, and the view listeners from onStart to onStop.
 */
package eu.dranovo.panotool

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import eu.dranovo.panotool.cropper.CropImage
import eu.dranovo.panotool.cropper.CropImageOptions
import eu.dranovo.panotool.cropper.CropImageView
import eu.dranovo.panotool.prefs.PreferenceProvider

import java.io.File
import java.io.IOException

class CropActivity : AppCompatActivity(),
        CropImageView.OnSetImageUriCompleteListener,
        CropImageView.OnCropImageCompleteListener,  ProgressDialog.CancelListener {
    lateinit var cropImageView: CropImageView
    lateinit var ivStep : ImageView
    lateinit var butNext : Button
    /**
     * Path of the stitched panorama shown in the view. It stays null until a result file is known
     * and is saved across recreation.
     */
    var cropImagePath : String? = null
    /**
     * Default crop settings. The rotation step, the output size and the target URI all come from
     * here; only the compress format can be changed, by a preference in cropImage.
     */
    var cropOptions =  CropImageOptions()

    override fun onSetImageUriComplete(view: CropImageView, uri: Uri?, error: Exception?) {
        Log.d(TAG, "onSetImageUriComplete")
    }

    /**
     * Runs after saveCroppedImageAsync finishes. result may be null, in which case a null URI is
     * passed to addImgToGallery.
     */
    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult?) {
        Log.d(TAG, "onCropImageComplete: $result")
        InputSelectionActivity.clearInputList(this)

        val intent = Intent(this, PanoActivity::class.java)
        // CLEAR_TASK removes this activity and everything else in the task, so back from
        // PanoActivity cannot return to cropping.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(PanoActivity.KEY_CAN_SHOW_AD, true)
        startActivity(intent)

        addImgToGallery(this, result?.uri)
    }


    companion object {
        val TAG = "CropActivity"
        val  CODE_PROGRESS = 6669
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_crop)
        try {
            initView()

            // On first launch savedInstanceState is null, so the path is null and the starting
            // intent is processed.
            cropImagePath = savedInstanceState?.getString("cropImagePath")
            Log.d(TAG, "cropImagePath=" + cropImagePath)

            // If the saved file has been deleted, this falls back to the starting intent, which
            // may start stitching again.
            if (cropImagePath != null && File(cropImagePath!!).exists()) {
                cropImageView.setImageUriAsync(Uri.fromFile(File(cropImagePath!!)))
            } else {
                processStartingIntent()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The framework calls this overload only for activities set to persist across reboots; the
     * one-argument overload below covers normal recreation.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        Log.d(TAG, "onSaveInstanceState(): $cropImagePath")

        outState.putString("cropImagePath", cropImagePath)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d(TAG, "onSaveInstanceState(PersistableBundle): $cropImagePath")

        outState.putString("cropImagePath", cropImagePath)
    }


    override fun onStart() {
        super.onStart()
        // Listeners are attached only while the activity is started, so the view keeps no
        // reference to it while it is stopped.
        cropImageView.setOnCropImageCompleteListener(this)
        cropImageView.setOnSetImageUriCompleteListener(this)
    }

    override fun onStop() {
        super.onStop()
        cropImageView.setOnCropImageCompleteListener(null)
        cropImageView.setOnSetImageUriCompleteListener(null)
    }

    override fun onResume() {
        super.onResume()
        // Tells the service by broadcast that this screen is in the foreground.
        notifyService(StitchingService.ACTION_ACTIVITY_RESUMED)
        val filter = IntentFilter(StitchingService.ACTION_STITCHING_COMPLETED)
        registerReceiver(stitchingReceiver, filter)

        // If stitching is still running when the user returns, the progress dialog is shown again,
        // but only if it is not already visible, to avoid a duplicate.
        if (isServiceRunning(this, StitchingService::class.java)){
            if (!ProgressDialog.isVisible(this)){
                ProgressDialog.show(this, getString(R.string.progress_proc), CODE_PROGRESS)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        notifyService(StitchingService.ACTION_ACTIVITY_PAUSED)
        // Must stay paired with registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(stitchingReceiver)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_crop, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_flip -> cropImageView.flipImageHorizontally()
            // Rotating left uses the negative of the configured step, for example -90 for a step
            // of 90.
            R.id.action_rotate_left -> rotateImage(-cropOptions.rotationDegrees)
            R.id.action_rotate_right -> rotateImage(cropOptions.rotationDegrees)
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Handles the stitching-finished broadcast. Because the user is looking at this screen, it
     * hides the progress dialog and cancels the finished notification.
     */
    val stitchingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.getAction() == StitchingService.ACTION_STITCHING_COMPLETED) {
                ProgressDialog.hide(this@CropActivity)

                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(StitchingService.ID_PANO_FINISHED)

                // Destination comes from the intent that started this activity
                val destination = this@CropActivity.intent.getStringExtra(StitchingService.KEY_DESTINATION)
                val err = intent?.getStringExtra(StitchingService.KEY_ERROR)

                // A non-empty error takes precedence over any result. It is shown both as a toast
                // and in a dialog.
                if (!err.isNullOrEmpty()){
                    longToast(applicationContext, "error: $err")
                    showInDialog("error: $err")
                }else if ((destination != null) && (destination.isNotEmpty()) && (File(destination).exists())){
                    cropImagePath = destination
                    cropImageView.setImageUriAsync(Uri.fromFile(File(cropImagePath!!)))
                } else {
                    longToast(applicationContext,"Something went wrong!")
                }
            }
        }
    }

    private fun showInDialog(err: String) {
        // Any failure while building or showing the dialog is printed instead of escaping from the
        // receiver.
        try {
            val builder = AlertDialog.Builder(this).setMessage(err).setTitle("Stitching error")
            val dialog = builder.create()
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun initView(){
        cropImageView = findViewById<CropImageView>(R.id.cropImageView)
        ivStep = findViewById(R.id.ivStep)
        butNext = findViewById(R.id.butNext)

        supportActionBar?.setTitle(R.string.title_crop)
        ivStep.setImageDrawable(resources?.getDrawable(R.drawable.ic_step3, null))
        butNext.setOnClickListener{
            cropImage()
        }
        butNext.setText(getString(R.string.but_crop))
    }

    /**
     * Only two actions are handled. Any other non-null action does nothing and leaves the view
     * empty.
     */
    fun processStartingIntent(){
        val intent = getIntent()
        Log.d(TAG, "Processign starting intent..." + intent?.getAction())
        if (intent != null){
            if (intent.getAction() == StitchingService.ACTION_STITCH){
                val stitchIntent = Intent(this, StitchingService::class.java)

                stitchIntent.action = StitchingService.ACTION_STITCH
                // The image URIs and the destination path are passed unchanged from the starting
                // intent to the service.
                stitchIntent.putExtra(StitchingService.KEY_IMAGES, intent.getParcelableArrayListExtra<Uri>(StitchingService.KEY_IMAGES))

                stitchIntent.putExtra(StitchingService.KEY_DESTINATION, intent.getStringExtra(StitchingService.KEY_DESTINATION))

                startService(stitchIntent)

                ProgressDialog.show(this, getString(R.string.progress_proc), CODE_PROGRESS)
            } else if (intent.getAction() ==StitchingService.ACTION_STITCHING_COMPLETED){
                // Here the panorama already exists. A missing extra or a missing file ends the
                // activity with a toast.
                cropImagePath = intent.getStringExtra(StitchingService.KEY_RESULT)
                if ((cropImagePath != null) && (File(cropImagePath!!).exists())){
                    cropImageView.setImageUriAsync(Uri.fromFile(File(cropImagePath!!)))
                } else {
                    longToast(applicationContext, "Error: Panorama not generated")
                    finish()
                }
            }
        } else {
            Log.d(TAG, "no startingIntent!")
            finish()
        }
    }

    /**
     * Execute crop image and save the result tou output uri.
     */
    fun cropImage() {
        // The save-format setting, when switched on, picks the format of the written file
        val prefs = PreferenceProvider.getDefaultSharedPreferences(this)
        if (prefs.getBoolean(getString(R.string.key_enable_image_save_format), false)) {
            // valueOf needs the stored text to match a CompressFormat constant name exactly, such
            // as "PNG".
            cropOptions.outputCompressFormat = Bitmap.CompressFormat.valueOf(
                prefs.getString(getString(R.string.key_save_image_format), "JPEG"))
        }
        // When no output is wanted, the activity finishes at once with RESULT_OK, a null URI and
        // sample size 1.
        if (cropOptions.noOutputImage) {
            setResult(null, null, 1)
        } else {
            // The save runs asynchronously, and its completion arrives in onCropImageComplete.
            val outputUri = getOutputUri()
            cropImageView.saveCroppedImageAsync(
                    outputUri,
                    cropOptions.outputCompressFormat,
                    cropOptions.outputCompressQuality,
                    cropOptions.outputRequestWidth,
                    cropOptions.outputRequestHeight,
                    cropOptions.outputRequestSizeOptions
            )
        }
    }

    /**
     * Get Android uri to save the cropped image into.<br></br>
     * Use the given in options or create a temp file.
     */
    fun getOutputUri(): Uri {
        var outputUri = cropOptions.outputUri
        if (outputUri == null || outputUri == Uri.EMPTY) {
            try {
                // JPEG maps to .jpg and PNG to .png; every other format gets .webp.
                val ext =
                        if (cropOptions.outputCompressFormat == Bitmap.CompressFormat.JPEG)
                            ".jpg"
                        else if (cropOptions.outputCompressFormat == Bitmap.CompressFormat.PNG) ".png" else ".webp"
                val outDir = File(cacheDir, PanoActivity.FINAL_PANOS_DIR)
                if (!outDir.exists()) {
                    outDir.mkdirs()
                }
                // createTempFile creates an empty file and inserts random digits between the
                // prefix and the suffix, for example pano_<millis><digits>.jpg in the final panos
                // folder of the cache directory.
                outputUri = Uri.fromFile(File.createTempFile("pano_" + System.currentTimeMillis(), ext, outDir))
            } catch (e: IOException) {
                throw RuntimeException("Failed to create temp file for output image", e)
            }

        }
        // Non-null at this point, because it either came from the options or was just created.
        return outputUri!!
    }

    /**
     * Result with cropped image data or error if failed.
     */
    fun setResult(uri: Uri?, error: Exception?, sampleSize: Int) {
        // 204 is the crop error result code
        val resultCode = if (error == null) RESULT_OK else 204
        // The result code is RESULT_OK without an error and 204 with one, and the activity
        // finishes right after.
        setResult(resultCode, getResultIntent(uri, error, sampleSize))
        finish()
    }

    /**
     * Get intent instance to be used for the result of this activity.
     */
    fun getResultIntent(uri: Uri?, error: Exception?, sampleSize: Int): Intent {
        val result = CropImage.ActivityResult(
                cropImageView.imageUri,
                uri,
                error,
                cropImageView.cropPoints,
                cropImageView.cropRect,
                cropImageView.rotatedDegrees,
                cropImageView.wholeImageRect,
                sampleSize)
        val intent = Intent()
        // Every extra of the starting intent is copied first, then the crop result is added under
        // its own key.
        intent.putExtras(getIntent())
        intent.putExtra("CROP_IMAGE_EXTRA_RESULT", result)
        return intent
    }

    /**
     * Rotate the image in the crop image view.
     */
    protected fun rotateImage(degrees: Int) {
        cropImageView.rotateImage(degrees)
    }

    /**
     * Cancelling the progress dialog stops the stitching service and closes this screen.
     */
    override fun onCancel(cancelCode: Int) {
        killServiceIfRunning(this, StitchingService::class.java)
        finish()
    }

    fun notifyService(action: String) {
        // The broadcast carries only the action, with no extras.
        val broadcast = Intent(action)
        sendBroadcast(broadcast)
    }

    /**
     * super is not called. CLEAR_TOP brings the existing InputSelectionActivity forward and
     * finishes the activities above it in the task, which includes this one when they share a
     * task.
     */
    override fun onBackPressed() {
        val intent = Intent(this, InputSelectionActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
