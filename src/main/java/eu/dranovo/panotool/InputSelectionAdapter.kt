/*
 * Shows a list of image Uris as RecyclerView rows, decoding each into a bitmap off the main thread
 * and tracking one selected row. On bind, the Uri is read on main and an IO job is launched in the
 * supplied scope; that job then switches back to Main to recycle the old bitmap, show the new one
 * and wire the buttons. Tapping an image moves selectedPos and rebinds the old and new rows so
 * their selected state refreshes. Each optional listener receives the Uri of its row.
 */
package eu.dranovo.panotool

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InputSelectionAdapter(
    private val scope: CoroutineScope,
    private val windowSize: Point,
    private val fileList: List<Uri>,
    val onShareListener: OnActionListener?,
    val onSaveListener: OnActionListener?,
    val onRemoveListener: OnActionListener?,
    val onImageSelectedListener: OnActionListener?
    ) : RecyclerView.Adapter<InputSelectionAdapter.ViewHolder>() {

    interface OnActionListener {
        fun onAction(uri: Uri)
    }

    /**
     * Index of the highlighted row, or NO_POSITION before any tap; only onClick changes it.
     */
    var selectedPos: Int = RecyclerView.NO_POSITION
        private set

    inner class ViewHolder(v: View,
                           var imageView: ImageView,
                           var shareButton: ImageButton,
                           var saveButton: ImageButton,
                           var removeButton: ImageButton) :
        RecyclerView.ViewHolder(v), View.OnClickListener {

        /** The bind still decoding for this holder; a rebind cancels it, so it can't set an old item late. */
        var decoding: Job? = null

        override fun onClick(view: View) {
            // adapterPosition is NO_POSITION while the holder is being removed or not yet laid
            // out, so such taps are ignored.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION)
                return

            // Both the old and the new position are rebound, which makes onBindViewHolder
            // recompute isSelected for each.
            notifyItemChanged(selectedPos)
            selectedPos = position
            notifyItemChanged(selectedPos)
        }

        init {
            // This listener lasts only until the first bind finishes, which replaces it with one
            // that also notifies onImageSelectedListener.
            imageView.setOnClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_image, parent, false)
        return ViewHolder(
            view,
            view.findViewById(R.id.iv_image),
            view.findViewById(R.id.ibShare),
            view.findViewById(R.id.ibSave),
            view.findViewById(R.id.ibRemove)
        )
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Decoding reads from the content resolver, so it runs on the IO dispatcher rather than
        // blocking the UI thread. The item is read here, on main, while position still points at it.
        val uri = fileList[position]
        holder.decoding?.cancel()
        holder.decoding = scope.launch(Dispatchers.IO) {

            val image: Bitmap? = try {
                // The window width is passed as the size target for decoding.
                decodeSampledBitmap(holder.imageView.context.contentResolver, uri, windowSize.x)
            } catch (ex: Exception) {
                Log.d(TAG, "Could not decodeSampleBitmap($uri): $ex")
                // A failed decode yields null, so the view is cleared instead of keeping the old
                // image.
                null
            }

            // Changes must be done on UI thread
            withContext(Dispatchers.Main) {
                // Recycle previous bitmap
                try {
                    // Runs before setImageBitmap, so the bitmap being recycled is the one this row
                    // showed before.
                    val prevBitmapDrawable = holder.imageView.drawable as BitmapDrawable?
                    prevBitmapDrawable?.bitmap?.recycle()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // Show the bitmap
                holder.imageView.setImageBitmap(image)


                // A missing listener hides its button, so a null share or save action is never
                // offered.
                if (onShareListener == null) {
                    holder.shareButton.visibility = View.GONE
                } else {
                    holder.shareButton.visibility = View.VISIBLE
                    holder.shareButton.setOnClickListener { onShareListener.onAction(uri) }
                }

                if (onSaveListener == null) {
                    holder.saveButton.visibility = View.GONE
                } else {
                    holder.saveButton.visibility = View.VISIBLE
                    holder.saveButton.setOnClickListener { onSaveListener.onAction(uri) }
                }

                // The remove button stays visible even when onRemoveListener is null; a tap then
                // does nothing.
                holder.removeButton.setOnClickListener { onRemoveListener?.onAction(uri) }
                holder.imageView.setOnClickListener { holder.onClick(it); onImageSelectedListener?.onAction(uri) }

                // Uses the position captured at bind time, so the highlight matches the row this
                // bind was for.
                holder.itemView.isSelected = selectedPos == position
            }
        }
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    companion object {
        private val TAG = "PanoAdapter"
    }
}
