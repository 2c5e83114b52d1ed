/*
 * Shows a non-cancelable progress dialog with a title and a cancel button, added to the fragment
 * manager under its class name as tag, which hide, isAdded and isVisible use to find it again. The
 * companion's show builds an instance through create and adds it. Pressing the button calls the
 * host's CancelListener, obtained by casting the host in onAttach, with the stored cancel code,
 * then dismisses. Title, cancel code and the dismissed flag are written to the saved state and
 * read back in onCreateDialog, since create sets them as plain fields.
 */
package eu.dranovo.panotool

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class ProgressDialog : DialogFragment() {
    lateinit var tvTitle: TextView
    lateinit var butCancel: Button

    private var title: String? = null
    private var cancelListener: CancelListener? = null
    /**
     * Starts true so the first show proceeds; show sets it false, and apart from that it only
     * changes when restored from saved state.
     */
    private var dismissed = true
    /**
     * Handed unchanged to CancelListener.onCancel when the button is pressed; 0 until create sets
     * it.
     */
    private var cancelCode: Int = 0

    interface CancelListener {
        fun onCancel(cancelCode: Int)
    }

    companion object {

        private val TAG = "ProgressDialog"

        val KEY_CANCEL_CODE = "key.cancel.code"

        fun show(activity: AppCompatActivity, title: String, cancelCode: Int) {
            val progressDialog = create(title, cancelCode)

            if (progressDialog.isAdded || progressDialog.isVisible)
                return

            progressDialog.show(activity.supportFragmentManager)
        }

        fun hide(activity: AppCompatActivity) {
            try {
                // findFragmentByTag returns null when no dialog was added; the cast to
                // ProgressDialog then throws and the catch prints it, so hide does nothing.
                val progressDialog = activity.supportFragmentManager
                    .findFragmentByTag(ProgressDialog::class.java.name) as ProgressDialog

                if (progressDialog.isAdded || progressDialog.isVisible) {
                    progressDialog.dismiss()
                }

                Log.d(TAG, "hiding dialog no except")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun isAdded(activity: AppCompatActivity): Boolean {
            try {
                val progressDialog = activity.supportFragmentManager
                    .findFragmentByTag(ProgressDialog::class.java.name)

                // Returns false when no fragment carries the tag.
                progressDialog?.let {
                    return progressDialog.isAdded
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }


            return false
        }

        fun isVisible(activity: AppCompatActivity): Boolean {
            try {
                val progressDialog = activity.supportFragmentManager
                    .findFragmentByTag(ProgressDialog::class.java.name)

                progressDialog?.let {
                    return progressDialog.isVisible
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        fun create(title: String, cancelCode: Int): ProgressDialog {
            val progressDialog = ProgressDialog()
            progressDialog.title = title
            progressDialog.cancelCode = cancelCode
            return progressDialog
        }
    }

    /**
     * Stored under three keys that onCreateDialog reads back, so the key strings must match in
     * both places.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putBoolean("dismissed", dismissed)
        outState.putInt(KEY_CANCEL_CODE, cancelCode)
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Get the layout inflater
        val dialog = Dialog(requireActivity())
        val inflater = requireActivity().layoutInflater

        // Inflate and set the layout for the dialog
        val dialogView = inflater.inflate(R.layout.dialog_progress, null)

        // init must run before the restore below because it sets the lateinit tvTitle used there;
        // it first writes the current title, which the restore then overwrites.
        init(dialogView, dialog)

        // Android requires requestWindowFeature before setContentView and throws otherwise.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        if (savedInstanceState != null) {
            dismissed = savedInstanceState.getBoolean("dismissed")
            title = savedInstanceState.getString("title")
            tvTitle.text = title
            cancelCode = savedInstanceState.getInt(KEY_CANCEL_CODE)
        }

        // Back presses and outside touches then don't close the dialog, so the button is the only
        // path that reaches the CancelListener.
        isCancelable = false

        return dialog
    }


    private fun init(dialogView: View, dialog: Dialog) {
        tvTitle = dialogView.findViewById(R.id.tvTitle)
        butCancel = dialogView.findViewById(R.id.butCancel)

        tvTitle.text = title

        butCancel.setOnClickListener {
            cancelListener?.onCancel(cancelCode)
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns at once unless dismissed is true; a null fragmentManager turns every step into a
     * no-op, and an IllegalStateException, which FragmentManager throws on commit after the host
     * has saved its state, is printed.
     */
    fun show(fragmentManager: FragmentManager?) {
        if (!dismissed) {
            return
        }

        dismissed = false

        try {
            val ft = fragmentManager?.beginTransaction()
            // The class name is the same tag the companion looks up; a fragment already under it
            // is removed in the same transaction, so the new one replaces it.
            val prev = fragmentManager?.findFragmentByTag(this.javaClass.name)
            if (prev != null && ft != null) {
                ft.remove(prev)
            }
            ft?.add(this, this.javaClass.name)
            ft?.commit()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Throws ClassCastException when the host does not implement CancelListener;
            // cancelListener then stays null and the button only dismisses.
            cancelListener = context as CancelListener
        } catch (e: ClassCastException) {
            Log.e(TAG, "Activity did not implement CancelListener")
        }

    }
}
