/*
 * Shows a list of image file paths in a RecyclerView, one row per path, decoding each image on an
 * IO coroutine from the given scope and setting it on the main thread. Each row's share, save,
 * crop and remove buttons and its image pass that row's path to the matching listener, and the
 * share and save buttons are hidden when their listener is null. Tapping an image moves a single
 * selection index, and both the old and new rows are rebound so their isSelected state is
 * recomputed. getSelectedPos exposes that index to callers.
 */
package eu.dranovo.panotool

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only windowSize.x is used, passed with each path to decodeSampledBitmapFromFile; fileList is
 * read by position, so its order is the row order.
 */
class PanoAdapter(
    private val scope: CoroutineScope,
    private val windowSize: Point,
    private val fileList: List<String>,
    private val onShareListener: OnActionListener?,
    private val onSaveListener: OnActionListener?,
    private val onRemoveListener: OnActionListener?,
    private val onImageSelectedListener: OnActionListener?,
    private val onCrop: OnActionListener?)
    : RecyclerView.Adapter<PanoAdapter.ViewHolder>() {

    interface OnActionListener {
        fun onAction(path: String)
    }

    /**
     * Holds the row's child views, found once in onCreateViewHolder, and handles image clicks by
     * moving the adapter-wide selection.
     */
    inner class ViewHolder(v: View,
                           var imageView: ImageView,
                           var shareButton: ImageButton,
                           var saveButton: ImageButton,
                           var removeButton: ImageButton,
                           var cropButton: ImageButton
    ) :
        RecyclerView.ViewHolder(v), View.OnClickListener {

        /** The decode for the path this holder shows; a rebind cancels it, so it can't set its image late. */
        var decoding: Job? = null

        init {
            imageView.setOnClickListener(this)
        }

        override fun onClick(view: View) {

            // NO_POSITION means the holder has no current adapter position, so there is no row to
            // select and the click is dropped.
            val absPos = adapterPosition
            if(absPos == RecyclerView.NO_POSITION)
                return

            // Updating old as well as new positions
            notifyItemChanged(selectedPos)
            // Example: row 2 is selected and row 5 is tapped; row 2 is notified first, selectedPos
            // becomes 5, then row 5 is notified, and both rebinds recompute isSelected.
            selectedPos = absPos
            notifyItemChanged(selectedPos)
        }
    }

    /**
     * Index of the selected row, or NO_POSITION before any image tap; every holder reads and
     * writes it through the inner class.
     */
    private var selectedPos = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanoAdapter.ViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_image, parent, false)

        return ViewHolder(v,
            v.findViewById(R.id.iv_image),
            v.findViewById(R.id.ibShare),
            v.findViewById(R.id.ibSave),
            v.findViewById(R.id.ibRemove),
            v.findViewById(R.id.ibCrop)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every click listener below captures this path, so a reused holder reports the path of
        // its latest bind.
        val path: String = fileList[position]

        // Recycle the previously shown bitmap
        try {
            // A BitmapDrawable is present only after a decode has finished; on a fresh holder the
            // drawable is null and nothing is recycled, and any exception is printed while binding
            // goes on.
            var oldBm = (holder.imageView.drawable as BitmapDrawable?)?.bitmap
            oldBm?.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Cleared before the new decode starts so the row shows nothing, rather than the previous
        // path's image, until decoding finishes.
        holder.imageView.setImageDrawable(null)

        holder.decoding?.cancel()
        holder.decoding = scope.launch(Dispatchers.IO) {
            // Stays null if decoding throws, so the image view is then set to no bitmap.
            var decodedSampledBM: Bitmap? = null
            try {
                decodedSampledBM =
                    decodeSampledBitmapFromFile(path, windowSize.x)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Views are only touched on the main thread, so the result is switched back;
            // withContext also checks for cancellation, so a cancelled job stops here.
            withContext(Dispatchers.Main) {
                holder.imageView.setImageBitmap(decodedSampledBM)
            }
        }

        // Visibility is set in both branches because holders are reused across rows.
        if (onShareListener == null) {
            holder.shareButton.visibility = GONE
        } else {
            holder.shareButton.visibility = VISIBLE
            holder.shareButton.setOnClickListener {
                onShareListener?.onAction(path)
            }
        }

        if (onSaveListener == null) {
            holder.saveButton.visibility = GONE
        } else {
            holder.saveButton.visibility = VISIBLE
            holder.saveButton.setOnClickListener {
                onSaveListener?.onAction(path)
            }
        }

        // The crop and remove buttons stay visible even when their listener is null; a click then
        // does nothing.
        holder.cropButton.setOnClickListener {
            onCrop?.onAction(path)
        }


        holder.removeButton.setOnClickListener {
            onRemoveListener?.onAction(path)
        }

        // This replaces the listener set in the ViewHolder init, so it selects the row too before
        // image clicks go to onImageSelectedListener.
        holder.imageView.setOnClickListener {
            holder.onClick(it)
            onImageSelectedListener?.onAction(path)
        }

        // Recomputed on every bind, which is what the two notifyItemChanged calls in onClick
        // trigger.
        holder.itemView.isSelected = selectedPos == position
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    fun getSelectedPos(): Int {
        return selectedPos
    }

    companion object {
        private const val TAG = "PanoAdapter"
    }
}
