/*
 * Decodes an image off the main thread and keeps the untouched original alongside a rotated or
 * flipped copy built from it. That copy is drawn scaled to fit, with the crop window on top.
 * fitMatrix maps image to view pixels for drawing, and inverseMatrix maps each touch back so the
 * window is always edited in image pixels. A gesture starts in startDrag, which records the
 * grabbed edges and start state, continues through drag and ends in releaseDrag. Saving crops the
 * shown copy on another thread and reports back on the main thread.
 */
package eu.dranovo.panotool.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Shows an image scaled to fit, centred, with a crop window over it. The window is dragged by its
 * edges and corners or moved as a whole. It is kept in pixels of the shown image (after rotation
 * and flipping) and resets to the whole image whenever the shown image changes.
 */
class CropImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnSetImageUriCompleteListener {
        fun onSetImageUriComplete(view: CropImageView, uri: Uri?, error: Exception?)
    }

    interface OnCropImageCompleteListener {
        fun onCropImageComplete(view: CropImageView, result: CropResult?)
    }

    /**
     * [uri] is the written image, null when [error] is set.
     */
    class CropResult(val uri: Uri?, val error: Exception?)

    enum class RequestSizeOptions { NONE }

    /**
     * Set only when a decode succeeds; a failed load keeps the previous uri.
     */
    var imageUri: Uri? = null
        private set
    /**
     * Kept in 0..359; flips do not change it.
     */
    var rotatedDegrees = 0
        private set

    /**
     * Corners clockwise from top-left: a window of 10, 20, 110, 70 gives 10,20, 110,20, 110,70,
     * 10,70.
     */
    val cropPoints: FloatArray
        get() = if (shown == null) FloatArray(0) else floatArrayOf(
                cropWindow.left, cropWindow.top, cropWindow.right, cropWindow.top,
                cropWindow.right, cropWindow.bottom, cropWindow.left, cropWindow.bottom)

    /**
     * Each side is rounded to the nearest whole pixel, so 10.4 becomes 10 and 110.6 becomes 111.
     */
    val cropRect: Rect?
        get() = if (shown == null) null else Rect().also { cropWindow.round(it) }

    val wholeImageRect: Rect?
        get() = shown?.let { Rect(0, 0, it.width, it.height) }

    /**
     * Never changed by rotating or flipping; shown is rebuilt from it and transform each time, so
     * repeated turns do not resample an already resampled image.
     */
    private var original: Bitmap? = null
    private var shown: Bitmap? = null
    /** Rotations and flips in call order, from the original bitmap to the shown one. */
    private val transform = Matrix()
    private val cropWindow = RectF()

    /** Shown image to view coordinates, and back. */
    private val fitMatrix = Matrix()
    private val inverseMatrix = Matrix()
    /**
     * View pixels per image pixel; drag divides by it to turn the view-pixel minimum size into
     * image pixels.
     */
    private var fitScale = 1f

    private val mainHandler = Handler(Looper.getMainLooper())
    private var uriListener: OnSetImageUriCompleteListener? = null
    private var cropListener: OnCropImageCompleteListener? = null

    private val density = resources.displayMetrics.density
    /**
     * 24 dp in view pixels: 48 at a density of 2.
     */
    private val touchRadius = 24 * density
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = Color.argb(136, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * density
    }
    private val imageBounds = RectF()
    private val windowBounds = RectF()

    /**
     * Set together in startDrag and cleared by releaseDrag; while all five are false, drag does
     * nothing.
     */
    private var dragLeft = false
    private var dragTop = false
    private var dragRight = false
    private var dragBottom = false
    private var dragMove = false
    /**
     * drag always measures from these start values rather than the last move, so a clamped step
     * does not carry into the next one.
     */
    private val dragStartWindow = RectF()
    private val dragStart = PointF()

    fun setOnSetImageUriCompleteListener(listener: OnSetImageUriCompleteListener?) {
        uriListener = listener
    }

    fun setOnCropImageCompleteListener(listener: OnCropImageCompleteListener?) {
        cropListener = listener
    }

    /**
     * Decodes the image on a background thread. On success it replaces the shown image, with no
     * rotation or flip. The listener is called on the main thread either way.
     */
    fun setImageUriAsync(uri: Uri) {
        val resolver = context.contentResolver
        Thread {
            val result = runCatching {
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                        ?: throw IOException("Cannot decode image: $uri")
            }
            // A Throwable that is not an Exception, such as OutOfMemoryError, is wrapped so the
            // listener gets an Exception or null.
            val error = result.exceptionOrNull()?.let { it as? Exception ?: RuntimeException(it) }
            // View state changes only on the main thread, and the listener runs after the new
            // image is in place.
            mainHandler.post {
                // On failure nothing here changes and the old image stays shown.
                result.getOrNull()?.let {
                    imageUri = uri
                    original = it
                    transform.reset()
                    rotatedDegrees = 0
                    showBitmap(it)
                }
                uriListener?.onSetImageUriComplete(this, uri, error)
            }
        }.start()
    }

    fun flipImageHorizontally() {
        if (original == null) return
        // postScale adds the flip after all earlier steps, so it mirrors the image as currently
        // shown, whatever rotation came before.
        transform.postScale(-1f, 1f)
        showTransformed()
    }

    fun rotateImage(degrees: Int) {
        if (original == null) return
        transform.postRotate(degrees.toFloat())
        // Keeps the sum in 0..359 for negative steps too: 0 plus -90 gives -90 % 360 = -90, + 360
        // = 270, % 360 = 270.
        rotatedDegrees = ((rotatedDegrees + degrees) % 360 + 360) % 360
        showTransformed()
    }

    /**
     * Cuts [cropRect] out of the shown image and writes it to [saveUri] on a background thread.
     * The listener gets the result on the main thread. With [RequestSizeOptions.NONE], the only
     * option, the requested size is not used.
     */
    fun saveCroppedImageAsync(saveUri: Uri?, saveCompressFormat: Bitmap.CompressFormat,
                              saveCompressQuality: Int, reqWidth: Int, reqHeight: Int,
                              options: RequestSizeOptions) {
        // Captured now, so a rotation made while the worker runs does not change what is saved.
        val bitmap = shown
        val rect = cropRect
        val resolver = context.contentResolver
        Thread {
            val result = runCatching {
                if (bitmap == null || rect == null) throw IllegalStateException("No image to crop")
                if (saveUri == null) throw IllegalArgumentException("No output uri")
                // The rect lies inside the bitmap because drag keeps the window within 0..width
                // and 0..height, and rounding those bounds stays within them.
                val cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
                val out = resolver.openOutputStream(saveUri) ?: throw IOException("Cannot open $saveUri")
                out.use {
                    // compress reports failure by returning false, turned here into an exception
                    // for the result.
                    if (!cropped.compress(saveCompressFormat, saveCompressQuality, it)) {
                        throw IOException("Cannot write $saveUri")
                    }
                }
                saveUri
            }
            val error = result.exceptionOrNull()?.let { it as? Exception ?: RuntimeException(it) }
            val cropResult = CropResult(result.getOrNull(), error)
            mainHandler.post { cropListener?.onCropImageComplete(this, cropResult) }
        }.start()
    }

    private fun showTransformed() {
        val src = original ?: return
        // With a rotation in the matrix the new bitmap takes the turned bounds: a 60 x 30 image
        // turned 90 degrees becomes 30 x 60.
        showBitmap(Bitmap.createBitmap(src, 0, 0, src.width, src.height, transform, true))
    }

    private fun showBitmap(bitmap: Bitmap) {
        shown = bitmap
        cropWindow.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        // Ends any gesture in progress, whose start window belongs to the old image.
        releaseDrag()
        updateFitMatrix()
        invalidate()
    }

    private fun updateFitMatrix() {
        val bitmap = shown
        fitMatrix.reset()
        fitScale = 1f
        // Before layout the view is 0 x 0 and the identity is kept; onSizeChanged recomputes once
        // a size is known.
        if (bitmap != null && width > 0 && height > 0) {
            // Scale of the tighter side: a 200 x 100 image in a 1080 x 600 view gives min(5.4, 6)
            // = 5.4, drawn 1080 x 540 and moved down (600 - 540) / 2 = 30.
            fitScale = min(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            fitMatrix.setScale(fitScale, fitScale)
            fitMatrix.postTranslate((width - bitmap.width * fitScale) / 2, (height - bitmap.height * fitScale) / 2)
        }
        fitMatrix.invert(inverseMatrix)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateFitMatrix()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = shown ?: return
        canvas.drawBitmap(bitmap, fitMatrix, bitmapPaint)

        imageBounds.set(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        fitMatrix.mapRect(imageBounds)
        fitMatrix.mapRect(windowBounds, cropWindow)
        val img = imageBounds
        val win = windowBounds
        // Above and below span the full image width, left and right only the window's height, so
        // no area is dimmed twice.
        canvas.drawRect(img.left, img.top, img.right, win.top, dimPaint)
        canvas.drawRect(img.left, win.bottom, img.right, img.bottom, dimPaint)
        canvas.drawRect(img.left, win.top, win.left, win.bottom, dimPaint)
        canvas.drawRect(win.right, win.top, img.right, win.bottom, dimPaint)
        canvas.drawRect(win, borderPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (shown == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch that grabs nothing is left to other views.
                if (!startDrag(event.x, event.y)) return false
                // Stops a scrolling parent from taking over the gesture mid-drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> drag(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Applies the final position before the grab is released.
                drag(event.x, event.y)
                releaseDrag()
            }
        }
        return true
    }

    /**
     * Grabs the edges within [touchRadius] of the touch (two of them at a corner), or else the
     * whole window when the touch is inside it.
     */
    private fun startDrag(x: Float, y: Float): Boolean {
        val win = windowBounds
        // Recomputed here rather than relying on the last onDraw, which may predate a layout
        // change.
        fitMatrix.mapRect(win, cropWindow)
        val alongVertical = y >= win.top - touchRadius && y <= win.bottom + touchRadius
        val alongHorizontal = x >= win.left - touchRadius && x <= win.right + touchRadius
        val dl = abs(x - win.left)
        val dr = abs(x - win.right)
        val dt = abs(y - win.top)
        val db = abs(y - win.bottom)
        // When a touch is equally near both sides of a narrow window, <= lets left win and < keeps
        // right from also being grabbed; top and bottom break ties the same way.
        dragLeft = alongVertical && dl <= touchRadius && dl <= dr
        dragRight = alongVertical && dr <= touchRadius && dr < dl
        dragTop = alongHorizontal && dt <= touchRadius && dt <= db
        dragBottom = alongHorizontal && db <= touchRadius && db < dt
        // Moving the whole window needs a touch inside it and away from every edge.
        dragMove = !(dragLeft || dragRight || dragTop || dragBottom) && win.contains(x, y)
        if (!(dragLeft || dragRight || dragTop || dragBottom || dragMove)) return false

        dragStartWindow.set(cropWindow)
        // Stored in image pixels so drag subtracts points in the same space.
        val p = toImage(x, y)
        dragStart.set(p[0], p[1])
        return true
    }

    /**
     * Moves the grabbed edges by the touch offset since ACTION_DOWN, in image pixels, keeping the
     * window inside the image and at least 2 * touchRadius (in view pixels) wide and high.
     */
    private fun drag(x: Float, y: Float) {
        val bitmap = shown ?: return
        if (!(dragLeft || dragRight || dragTop || dragBottom || dragMove)) return
        val p = toImage(x, y)
        val dx = p[0] - dragStart.x
        val dy = p[1] - dragStart.y
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        val s = dragStartWindow
        cropWindow.set(s)
        if (dragMove) {
            // Clamped so the window stays in the image: with width 200, left 50, right 150 and dx
            // 80, the move is cut to 50.
            cropWindow.offset(dx.coerceIn(-s.left, w - s.right), dy.coerceIn(-s.top, h - s.bottom))
        } else {
            // 2 * touchRadius view pixels in image pixels: 96 / 5.4 is about 17.8; capped at the
            // image size for very small images.
            val minW = min(2 * touchRadius / fitScale, w)
            val minH = min(2 * touchRadius / fitScale, h)
            // Each dragged edge stays inside the image and at least the minimum away from the
            // opposite edge of the start window.
            if (dragLeft) cropWindow.left = max(0f, min(s.left + dx, s.right - minW))
            if (dragRight) cropWindow.right = min(w, max(s.right + dx, s.left + minW))
            if (dragTop) cropWindow.top = max(0f, min(s.top + dy, s.bottom - minH))
            if (dragBottom) cropWindow.bottom = min(h, max(s.bottom + dy, s.top + minH))
        }
        invalidate()
    }

    private fun releaseDrag() {
        dragLeft = false
        dragTop = false
        dragRight = false
        dragBottom = false
        dragMove = false
    }

    private fun toImage(x: Float, y: Float): FloatArray {
        val p = floatArrayOf(x, y)
        inverseMatrix.mapPoints(p)
        return p
    }
}
