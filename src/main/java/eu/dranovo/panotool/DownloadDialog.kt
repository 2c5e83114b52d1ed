/*
 * Offers a dialog for picking a writable storage folder and reports the choice to the host. A
 * caller builds an instance through one of the create overloads, then calls show(), which adds the
 * fragment under its class name. onCreateDialog inflates the layout, and init fills a spinner from
 * getAvailableDirsList through DirSpinnerAdapter. The download and cancel buttons call back to the
 * host's DownloadListener, which onAttach picks up from the context. Path, title, extra and the
 * dismissed flag are written in onSaveInstanceState and read back in onCreateView.
 */
package eu.dranovo.panotool

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import java.io.File

class DownloadDialog : DialogFragment() {

    /**
     * Guards show(), which only proceeds while this is true and sets it false before adding the
     * fragment.
     */
    private var dismissed = true
    private var titleTv: TextView? = null
    private var spinDestination: Spinner? = null
    private var title: String? = null
    private var path: String? = null
    /**
     * Parcelable handed in by the second create overload; when set, it takes precedence over path
     * for KEY_EXTRA in the download click.
     */
    private var extra : Parcelable? = null
    private var downloadBut: Button? = null
    private var cancelBut : Button? = null
    /**
     * Set in onAttach only when the host context implements DownloadListener. Every callback goes
     * through a safe call, so with no such host the buttons just dismiss.
     */
    private var downloadListener : DownloadListener? = null

    companion object{
        private val TAG = "DownloadDialog"
        private val SELECT_DIR_REQUEST = 5675
        val ACTION_DISMISS_DOWNLOAD = 9998
        val ACTION_DISMISS_CANCEL = 8999

        val KEY_PATH = "key.package"
        val KEY_EXTRA = "key.extra"
        val KEY_TITLE = "key.message"
        val KEY_DISMISSED = "key.dismissed"
        val KEY_SELECTED = "key.selected"


        /**
         * Sets the fields directly rather than through fragment arguments, so after a recreation
         * they come back only from the bundle written in onSaveInstanceState.
         */
        fun create( title: String?, path: String?  ): DownloadDialog {
            val res = DownloadDialog()
            res.title = title
            res.path = path
            return res
        }

        /**
         * Like the other overload, but with an extra instead of a path; path stays null, so the
         * download button passes no source file to onDownload.
         */
        fun create( title: String?, extra: Parcelable?  ): DownloadDialog {
            val res = DownloadDialog()
            res.title = title
            res.extra = extra
            return res
        }
    }

    /**
     * Host callbacks: onCancel after the cancel button or a cancel of the dialog, and onDownload
     * with the source file and the chosen folder.
     */
    interface DownloadListener{
        fun onCancel()
        fun onDownload(src : File, destDir: File)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PATH, path)
        outState.putString(KEY_TITLE, title)
        outState.putBoolean(KEY_DISMISSED, dismissed)
        // The Parcelable is stored only when present; on restore, a missing key reads back as
        // null.
        extra?.let {
            outState.putParcelable(KEY_EXTRA, extra)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context?.let {
            if(context is DownloadListener){
                downloadListener = context
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The bundle is non-null only on recreation, when the values set by create() are gone and
        // must be taken from it.
        if(savedInstanceState != null){
            path = savedInstanceState.getString(KEY_PATH)
            title = savedInstanceState.getString(KEY_TITLE)
            title?.let {
                titleTv!!.setText(title)
            }
            dismissed = savedInstanceState.getBoolean(KEY_DISMISSED)
            extra  = savedInstanceState.getParcelable(KEY_EXTRA)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity!!
        val dialog = Dialog(context)
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_download, null)

        init(dialogView, dialog)

        // requestWindowFeature has to run before setContentView, since Android rejects feature
        // requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        // The size is set after the content so the dialog wraps the inflated layout; the soft
        // keyboard starts hidden.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        return dialog
    }


    private fun init(dialogView: View, dialog : Dialog){

        spinDestination = dialogView.findViewById(R.id.til)
        // List order becomes spinner order, so the Downloads folder, when writable, is the first
        // and default entry.
        val availableDirsList = getAvailableDirsList()
        val adapter = DirSpinnerAdapter(this.requireContext(), R.layout.item_download_dir, availableDirsList)
        spinDestination!!.adapter = adapter
        adapter.notifyDataSetChanged()

        downloadBut = dialogView.findViewById(R.id.but_download)
        downloadBut!!.setOnClickListener{
            dismiss()
            val dataIntent = Intent()
            // With no writable directory listed there is nothing to save to.
            val selectedFolder = spinDestination!!.selectedItem as File? ?: return@setOnClickListener
            dataIntent.putExtra(KEY_PATH, selectedFolder.absolutePath)
            if(extra != null){
                dataIntent.putExtra(KEY_EXTRA, extra)
            }else if (path != null){
                dataIntent.putExtra(KEY_EXTRA, path)
            }
            // Second dismiss() after the first in this listener. A dialog made with an extra has
            // no source file to hand on.
            path?.let { downloadListener?.onDownload(File(it), selectedFolder) }
            dismiss()
        }

        cancelBut = dialogView.findViewById(R.id.butCancel)
        // dismiss() does not trigger onCancel(), so this button reports onCancel once; a back
        // press reaches the listener through onCancel below instead.
        cancelBut!!.setOnClickListener{
            downloadListener?.onCancel()
            dismiss()
        }

        titleTv = dialogView.findViewById(R.id.tvTitle)
        titleTv!!.setText(title)


    }

    /**
     * The tag is the class name, so an earlier instance still under that tag is removed in the
     * same transaction before this one is added. Any exception from the transaction is printed and
     * swallowed, and dismissed stays false afterwards.
     */
    fun show(fragmentMgr : FragmentManager) {
        try{
            if(!dismissed){
                return
            }

            dismissed = false
            val ft = fragmentMgr.beginTransaction()
            val prev = fragmentMgr.findFragmentByTag(javaClass.name)
            if (prev != null) {
                ft.remove(prev)
            }
            ft.add(this, javaClass.name)
            ft.commit()
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Runs when the dialog is cancelled rather than dismissed, so the host hears onCancel even
     * without the cancel button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        downloadListener?.onCancel()
    }

    /**
     * Shows each File by its last path segment in tv_device; for example, a File for
     * /sdcard/Pictures is shown as Pictures.
     */
    class DirSpinnerAdapter(context: Context, resource: Int, items: List<File>) : ArrayAdapter<File>(context, resource, R.id.tv_device, items){
        var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getInflatedView(position, convertView, parent)
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return getInflatedView(position, convertView, parent)
        }

        fun getInflatedView(
            position: Int,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            // A new row is inflated on every call and convertView is not reused. The same layout
            // serves both the closed spinner and its drop-down list.
            val inflatedView = inflater.inflate(R.layout.item_download_dir, parent, false)
            val deviceName = inflatedView.findViewById<TextView>(R.id.tv_device)
            getItem(position)?.let {
                deviceName.text = it.name
            }

            return inflatedView
        }
    }

    /**
     * Each public folder is created if missing and then kept only if writable. Downloads is
     * checked with canWrite alone, the others with exists and canWrite. The app-specific external
     * dirs come last.
     */
    fun getAvailableDirsList(): List<File> {
        val result = ArrayList<File>()

        var file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        tryMkdirsIfDoesntExist(file)
        if(file.canWrite() ){
            result.add(file)
        }
        file =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        tryMkdirsIfDoesntExist(file)
        if(file.exists() && file.canWrite() ){
            result.add(file)
        }

        file =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS)
        tryMkdirsIfDoesntExist(file)
        if(file.exists() && file.canWrite() ) {
            result.add(file)
        }

        file =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        tryMkdirsIfDoesntExist(file)
        if(file.exists() && file.canWrite() ) {
            result.add(file)
        }

        file =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        tryMkdirsIfDoesntExist(file)
        if(file.exists() && file.canWrite() ) {
            result.add(file)
        }

        // Entries can be null for a storage volume that is not available, hence the nullable
        // element type and the null check before canWrite.
        val externalFilesDirs : Array<File?> = ContextCompat.getExternalFilesDirs(requireContext().applicationContext, null)
        for (externalPath in externalFilesDirs) {
            tryMkdirsIfDoesntExist(externalPath)
            if (externalPath != null && externalPath.canWrite()){
                result.add(externalPath)
            }

        }

        return result
    }

    /**
     * A false return from mkdirs is ignored and exceptions are only printed, so the caller's
     * exists and canWrite checks decide whether the folder is used.
     */
    private fun tryMkdirsIfDoesntExist(file: File?) {
        try {
            if(file != null) {
                if (!file.exists()) {
                    file.mkdirs()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
