/*
 * Runs panorama stitching as a foreground Android service: it takes a list of image URIs and a
 * destination path, decodes the images into native code to build the panorama, writes it to disk,
 * and reports the result by broadcast and notification. onStartCommand saves the request in a
 * private preferences file before starting work, so that a restart by the system with a null
 * intent can rebuild the request from that file. onPostExecute clears the file once a result
 * exists. handleStitching does the work on an AsyncTask in the thread pool, and its result Intent
 * carries either KEY_RESULT or KEY_ERROR. A second AsyncTask, started in onCreate, logs memory
 * figures each second until stitching ends, and onDestroy ends the whole process.
 */
package eu.dranovo.panotool

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import eu.dranovo.panotool.prefs.PreferenceProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.roundToInt

class StitchingService : Service() {

    /**
     * Kept as a field so that onPostExecute can cancel the logging loop. It is null until onCreate
     * runs.
     */
    var countTask: AsyncTask<String, Void, Void>? = null

    override fun onLowMemory() {
        Log.d(TAG, "tst onLowMemory() called")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d(TAG, "onTrimMemory level=$level")
        // Only the RUNNING_LOW and RUNNING_CRITICAL levels get their own log line. No memory is
        // released here.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
            Log.d(TAG, "TRIM_MEMORY_RUNNING_LOW")
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
            Log.d(TAG, "ran low on memory - TRIM_MEMORY_RUNNING_CRITICAL")
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        Native.init()

        // TST - count run time
        countTask = object : AsyncTask<String, Void, Void>(){
            override fun doInBackground(vararg params: String?): Void? {
                var startTime = System.currentTimeMillis()
                val runtime = Runtime.getRuntime()

                // The loop ends only when cancel() sets isCancelled. Nothing else stops it.
                while(!isCancelled) {
                    var passedSec = (System.currentTimeMillis() - startTime)/1000
                    // The percentage is free memory over the memory already allocated: 50 MB free
                    // out of 200 MB total logs 25.
                    Log.d(TAG, "running for $passedSec free memory=${runtime.freeMemory()} (${(100f*runtime.freeMemory()/runtime.totalMemory()).roundToInt()}) maxMemory=${runtime.maxMemory()} vs totalMemory=${runtime.totalMemory()}")

                    Thread.sleep(1000)
                }
                return null
            }

        }

        // execute() uses AsyncTask's serial executor. This loop never finishes by itself, so
        // handleStitching must use THREAD_POOL_EXECUTOR, or its task would queue behind this loop
        // and never run.
        countTask?.execute(TAG)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: ${intent?.action}")
        super.onStartCommand(intent, flags, startId)

        // In case we are killed and process gets restarted the action will be null
        if (intent?.action == null)
            // A toast tells the user why the service came back with no command.
            Toast.makeText(this, getString(R.string.warn_low_memory), Toast.LENGTH_LONG).show()


        // Switch to foreground
        switchToForeground()

        // This is the same file that onPostExecute clears once a result exists.
        val prefs = getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)

        if (intent?.action == ACTION_STITCH){
            // Cache the input, so a service restarted after a kill can stitch it again
            prefs.edit()
                .putStringSet(KEY_IMAGES, intent.getParcelableArrayListExtra<Uri>(KEY_IMAGES)
                    ?.map { it.toString() }?.toSet())
                .putString(KEY_DESTINATION, intent.getStringExtra(KEY_DESTINATION))
                .commit()
            // commit() writes synchronously, so the cached input is on disk before the background
            // work starts.
            handleStitching(intent)
        }
        else{
            // If service was killed, the intent will not contain input params anymore
            // Restore input from preferences (null on first creation)
            val savedImages = prefs.getStringSet(KEY_IMAGES, null)
                    ?.map { Uri.parse(it) }
            val savedDestination = prefs.getString(KEY_DESTINATION, null)

            Log.d(TAG, "restarting foreground from cached input ${savedImages?.size} " +
                    "images to dest")

            // The request is rebuilt only when both images and destination were cached. If either
            // is missing, nothing is started.
            if (savedImages != null && savedDestination != null) {
                // The rebuilt Intent uses the same extras as a fresh request, so handleStitching
                // reads both kinds the same way.
                val intent = Intent(ACTION_STITCH).apply {
                    putParcelableArrayListExtra(KEY_IMAGES, ArrayList(savedImages))
                    putExtra(KEY_DESTINATION, savedDestination)
                }

                handleStitching(intent)
            }
        }

        // START_STICKY asks the system to recreate the service after a kill. The system then calls
        // onStartCommand with a null intent, which takes the restore branch above.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")

        // The whole process ends here, together with any task that is still running.
        System.exit(0)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Not a bound service - no Binder class
        return null
    }

    /**
     * Maps the preference value to the integer that is passed as algValue to
     * Native.generatePanoFromImgs.
     */
    private val featureAlgs = mapOf<String, Int>(
        "ORB" to 0,
        "AKAZE" to 1,
        "BRISK" to 2)

    /**
     * Validates the request and builds a result Intent. A single image is copied unchanged. With
     * two or more images, each one is decoded, handed to Native, and the output is saved. The
     * result is broadcast from onPostExecute.
     */
    fun handleStitching(intent: Intent?){
        Log.d(TAG, "handleStitching")

        object : AsyncTask<Void, Void, Intent>() {
            override fun doInBackground(vararg params: Void?): Intent? {
                // Raise thread priorty to reduce chances alg is evicted if OS needs memory
                // Default is THREAD_PRIORITY_BACKGROUND
                Process.setThreadPriority(-9)

                val images = intent?.getParcelableArrayListExtra<Uri>(KEY_IMAGES)
                val destination = intent?.getStringExtra(KEY_DESTINATION)
                val result = Intent(ACTION_STITCHING_COMPLETED)

                // A null list and an empty list get the same error.
                if (images == null || images.isEmpty()) {
                    Log.d(TAG, getString(R.string.err_no_input_images))
                    result.putExtra(KEY_ERROR, getString(R.string.err_no_input_images))
                    return result
                }

                Log.d(TAG, "stiching destination=$destination")

                if (destination.isNullOrBlank()) {
                    Log.d(TAG, getString(R.string.err_no_dest))
                    result.putExtra(KEY_ERROR, getString(R.string.err_no_dest))
                    return result
                }

                // If file already exists, delete it.
                val destinationFile = File(destination)
                // The old file is deleted first, so the existence check at the end cannot take a
                // stale file for a new result.
                if (destinationFile.exists())
                    destinationFile.delete()

                // Allow user to crop a single image
                if (images.size == 1) {
                    Log.d(TAG, "Only 1 image selected. Allow to crop it")
                    // The bytes are copied as they are, with no decoding, so the single image
                    // keeps its original format and size.
                    contentResolver.openInputStream(images.first())?.use { input ->
                        File(destination).outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    result.putExtra(KEY_RESULT, destination)
                    return result
                }

                // Get user settings
                val sp = PreferenceProvider.getDefaultSharedPreferences(this@StitchingService)
                val useScanMode = sp.getBoolean(getString(R.string.key_enable_scan_mode), false)
                // Without saved settings, scan mode is off and the output quality is 100.
                val outQuality = sp.getInt(getString(R.string.key_stitch_out_quality), 100)

                val enableSubsampling = sp.getBoolean(getString(R.string.key_enable_sample_size), false)
                val panoSubsamplingSizeStr = sp.getString(getString(R.string.key_sample_size), "")
                // An empty or non-numeric value gives null. Subsampling is then skipped even when
                // it is enabled.
                val panoSubsamplingSize = panoSubsamplingSizeStr?.toIntOrNull()

                val strAlg = sp.getString(getString(R.string.key_feature_alg),
                    getString(R.string.default_feature_alg))
                // An unknown or missing name falls back to 0, the same as "ORB".
                val algValue = featureAlgs.get(strAlg) ?: 0

                val PANO_THRESH_DIV = 100.0

                // Except 0-100, reinterpret to 0-1
                val confThresPercent = sp.getInt(getString(R.string.key_set_pano_confidence_thresh), 100)
                // A stored value of 75 becomes 0.75.
                val confThres = confThresPercent/PANO_THRESH_DIV

                Log.d(TAG, "Pano settings useScanMode=$useScanMode | outQuality=$outQuality " +
                        "| enable subsampling=$enableSubsampling | feature alg=$strAlg " +
                        "($algValue) |pano confidence thresh=$confThresPercent")

                try {
                    // Important to reset this before adding images in multiple runs
                    Native.clearImgs()

                    // Init native part and pass images
                    images.forEach {
                        // Reduce each photo by the chosen sample size when subsampling is enabled
                        val bitmap = if (enableSubsampling && panoSubsamplingSize != null) {
                            val opt = BitmapFactory.Options().apply {
                                // The decoder rounds this down to a power of two; 4 takes a
                                // 4000x3000 image to 1000x750.
                                inSampleSize = panoSubsamplingSize
                            }
                            // If decoding fails, !! throws inside the try block. The catch below
                            // then turns that into an error result.
                            contentResolver.openInputStream(it).use { input -> BitmapFactory.decodeStream(input, Rect(), opt) }!!
                        } else{
                            contentResolver.openInputStream(it).use { input -> BitmapFactory.decodeStream(input) }
                        }
                        // The image is copied to ARGB_8888 so that Native always gets a single
                        // pixel format, whatever the decoder produced. The premultiplied flag is
                        // passed along.
                        val argbBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
                        Native.addImg(argbBitmap, argbBitmap.isPremultiplied)
                        // Both bitmaps are recycled only after addImg has returned.
                        bitmap.recycle()
                        argbBitmap.recycle()
                    }

                    // --- Run algorithm in native part
                    Native.generatePanoFromImgs(useScanMode, algValue, confThres)?.let {
                        // Nothing is saved when the native call returns null. The missing-file
                        // check below then reports the error.
                        saveStitchedImage(it, destination, outQuality)
                        it.recycle()
                    }
                } catch (e: Exception) {
                    // This also catches IOException from saveStitchedImage. A null message becomes
                    // "Unknown error".
                    val errMsg = e.message ?: "Unknown error"
                    Log.d(TAG, "generatePanoFromImgs() throws: $e")
                    result.putExtra(KEY_ERROR, errMsg)
                    return result
                } finally {
                    //--- clear images to free up memory
                    Native.clearImgs()
                }

                // Do not report success if file is missing
                if (!File(destination).exists()) {
                    Log.d(TAG, getString(R.string.err_no_dest))
                    result.putExtra(KEY_ERROR, getString(R.string.err_no_dest))
                    return result
                }

                result.putExtra(KEY_RESULT, destination)
                return result
            }

            // Runs on the main thread with whatever Intent doInBackground returned, success or
            // error alike.
            override fun onPostExecute(result: Intent) {
                super.onPostExecute(result)

                Log.d(TAG, "onPostExecute")

                // After stitching, clear the cached input so a restarted
                // service does not trigger stitching again
                val prefs = getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                // clear() removes every key in this file, so a later restart finds no images and
                // starts nothing.
                prefs.edit().clear().commit()

                // Inform any connected activities ASAP
                sendBroadcast(result)

                // Show as notification if activity stays in background
                showFinishedNotification(result)

                // Stop foreground service
                // After sending broadcast with result - otherwise results won't arrive
                try {
                    // Stops the memory-logging loop started in onCreate.
                    countTask?.cancel(true)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                // stopSelf leads to onDestroy, which exits the process. That is why the broadcast
                // and the notification are sent first.
                stopSelf()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

    }

    /**
     * Creates any missing parent directories, then picks the format from the file extension:
     * "PANO.JPG" gives JPEG, while "pano.webp" or a name without an extension gives PNG, which
     * ignores quality. The bitmap is recycled after it is written.
     */
    @Throws(IOException::class)
    private fun saveStitchedImage(stitched: Bitmap, dest: String, quality: Int){
        val destFile  = File(dest)
        val dir = destFile.parentFile
        if (!dir.exists())
            dir.mkdirs()

        FileOutputStream(destFile).use {
            val ext = destFile.extension.toLowerCase(Locale.ROOT)
            val compressFormat = when (ext) {
                in arrayListOf("jpeg", "jpg") -> Bitmap.CompressFormat.JPEG
                else -> Bitmap.CompressFormat.PNG
            }

            stitched.compress(compressFormat, quality, it)
            it.flush()

            stitched.recycle()
        }

    }

    /** Create notification and switch to foreground **/
    fun switchToForeground() {
        // Tapping the ongoing notification opens InputSelectionActivity. Its request code 0 is
        // also used by showFinishedNotification, but with a different activity.
        val notificationPendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, InputSelectionActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)

        // Notification channels exist only from Android O. The channel is created on every call,
        // with vibration and sound turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME,
                importance)
            mChannel.description = getString(R.string.notifictaion_desc)

            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mChannel.enableVibration(false)
            mChannel.setSound(null, null)
            mNotificationManager.createNotificationChannel(mChannel)
        }

        // Use NotificationCompat to add support for pre orio
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getText(R.string.running_title))
            .setContentText(getText(R.string.running_message))
            .setSmallIcon(R.drawable.ic_pano_notification)
            .setContentIntent(notificationPendingIntent)
            .setTicker(getText(R.string.running_ticker))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVibrate(longArrayOf( 0L))

        val notification = builder.build()

        // Notification ID cannot be 0.
        startForeground(InputSelectionActivity.ID_NOTIFICATION, notification)
    }

    /**
     * Points the notification at CropActivity with the result path. For an error result that extra
     * is null. FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
     * exists.
     */
    fun showFinishedNotification(result: Intent){
        val notificationIntent = Intent(this, CropActivity::class.java)
                .apply {
                    action = ACTION_STITCHING_COMPLETED
                    putExtra(KEY_RESULT, result.getStringExtra(KEY_RESULT))
                }


        val contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)


        // setAutoCancel removes the notification once it is tapped. DEFAULT_ALL applies the
        // default sound, vibration and lights to this notification.
        var builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.done_title))
                .setContentText(getString(R.string.done_message))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setTicker(getString(R.string.running_ticker))
                .setContentIntent(contentIntent)

        val mNotifyMgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // notify
        mNotifyMgr.notify(ID_PANO_FINISHED, builder.build())
    }

    /**
     * These keys and actions are shared with callers: KEY_IMAGES holds an ArrayList of Uri, and
     * KEY_DESTINATION holds a file path string.
     */
    companion object {
        val TAG = "StitchingService-"

        // Input - array of images
        val KEY_IMAGES = "imgs"

        // Output - destination where to save stitched pano
        val KEY_DESTINATION = "dest.path"

        // Output - path of the stitched pano
        val KEY_RESULT = "key.result"

        // Ouput - error during stitching
        val KEY_ERROR = "key.error"

        // Preferences to save intent inputs
        val KEY_PREFS = "stitch.prefs"

        val NOTIFICATION_CHANNEL_ID = "eu.sixo.stitching.id"
        val NOTIFICATION_CHANNEL_NAME = "eu.sixo.stitching.name"

        val ACTION_STITCHING_COMPLETED = "StitchingService.stitching.completed"
        val ACTION_STITCH = "StitchingService.stitch"

        val ACTION_ACTIVITY_PAUSED = "StitchingService.activity.paused"
        val ACTION_ACTIVITY_RESUMED = "StitchingService.activity.resumed"

        /**
         * The notification ID used when the finished notification is posted in
         * showFinishedNotification.
         */
        val ID_PANO_FINISHED = 6623
    }
}
