/*
 * Wraps OpenCV's stitcher for Android bitmaps. addImg turns each bitmap into a three-channel BGR
 * Mat and appends it to a list held by this singleton. generatePanoFromImgs stitches everything in
 * that list and turns the panorama back into an ARGB_8888 bitmap. init must run before any Mat is
 * made. Stitching does not empty the list, so images stay in it until clearImgs releases them.
 */
package eu.dranovo.panotool

import android.graphics.Bitmap
import org.bytedeco.javacpp.IntPointer
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.global.opencv_core.CV_8UC4
import org.bytedeco.opencv.global.opencv_imgproc.COLOR_BGR2BGRA
import org.bytedeco.opencv.global.opencv_imgproc.COLOR_BGRA2BGR
import org.bytedeco.opencv.global.opencv_imgproc.cvtColor
import org.bytedeco.opencv.global.opencv_stitching
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.MatVector
import org.bytedeco.opencv.opencv_features2d.AKAZE
import org.bytedeco.opencv.opencv_features2d.BRISK
import org.bytedeco.opencv.opencv_features2d.ORB
import org.bytedeco.opencv.opencv_stitching.Stitcher

/**
 * The stitching part, OpenCV's Stitcher through the JavaCPP presets. Images are kept as BGR Mats
 * between addImg and generatePanoFromImgs.
 */
object Native {
    /**
     * Holds native Mats owned by this object; each stays allocated until clearImgs releases it.
     */
    private val imgs = ArrayList<Mat>()

    fun init() {
        // Loads the native libraries behind the stitching presets; Mat and Stitcher calls need
        // them loaded first.
        Loader.load(opencv_stitching::class.java)
    }

    fun clearImgs() {
        imgs.forEach { it.release() }
        imgs.clear()
    }

    /**
     * getPixels always gives un-premultiplied ARGB, so a premultiplied bitmap needs no more work.
     */
    fun addImg(bitmap: Bitmap, isPremultiplied: Boolean) {
        // One int per pixel, row by row: a 4 x 2 bitmap gives 8 ints, exactly the 32 bytes of a 4
        // x 2 CV_8UC4 Mat.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // On little-endian machines an ARGB int lies in memory as B,G,R,A bytes.
        val bgra = Mat(bitmap.height, bitmap.width, CV_8UC4)
        // Copies the ints straight into the Mat's buffer, which works because a freshly created
        // Mat is continuous with no row padding.
        IntPointer(bgra.data()).put(pixels, 0, pixels.size)
        val bgr = Mat()
        cvtColor(bgra, bgr, COLOR_BGRA2BGR)
        bgra.release()
        imgs.add(bgr)
    }

    /**
     * featureAlg: 0 ORB, 1 AKAZE, 2 BRISK. Throws when the stitcher fails, naming its status.
     */
    fun generatePanoFromImgs(useScanMode: Boolean, featureAlg: Int, confidenceThresh: Double): Bitmap? {
        val stitcher = Stitcher.create(if (useScanMode) Stitcher.SCANS else Stitcher.PANORAMA)
        // Any value other than 1 or 2, such as -1 or 3, falls back to ORB.
        stitcher.setFeaturesFinder(when (featureAlg) {
            1 -> AKAZE.create()
            2 -> BRISK.create()
            else -> ORB.create()
        })
        stitcher.setPanoConfidenceThresh(confidenceThresh)

        val pano = Mat()
        // The vector is built from the whole list, so every image added since the last clearImgs
        // takes part.
        val status = stitcher.stitch(MatVector(*imgs.toTypedArray()), pano)
        if (status != Stitcher.OK) {
            throw IllegalStateException(when (status) {
                Stitcher.ERR_NEED_MORE_IMGS -> "Need more images: too few photos overlap"
                Stitcher.ERR_HOMOGRAPHY_EST_FAIL -> "Homography estimation failed: the photos do not match"
                Stitcher.ERR_CAMERA_PARAMS_ADJUST_FAIL -> "Camera parameters adjustment failed"
                else -> "Stitching failed with status $status"
            })
        }

        val bgra = Mat()
        // BGR2BGRA adds an alpha byte of 255, so on little-endian machines each four bytes read
        // back as one opaque ARGB int.
        cvtColor(pano, bgra, COLOR_BGR2BGRA)
        val pixels = IntArray(bgra.cols() * bgra.rows())
        // Reads cols * rows ints from the start of the buffer, which matches the pixel count
        // because the converted Mat is continuous.
        IntPointer(bgra.data()).get(pixels)
        val result = Bitmap.createBitmap(bgra.cols(), bgra.rows(), Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, bgra.cols(), 0, 0, bgra.cols(), bgra.rows())
        pano.release()
        bgra.release()
        return result
    }
}
