/*
 * Shows the license text from an app asset in a full-screen dialog and reports whether the user
 * accepts it. onAttach takes the host context as the OnEulaCheckedListener, and onCreateDialog
 * inflates the layout and wires the agree and disagree buttons to it. onCreateView then fills the
 * text view from messageText. show() adds the fragment under its class name once per instance, and
 * cancelling the dialog counts as a decline.
 */
package eu.dranovo.panotool

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * End User License Agreement
 */
class EulaChecker : DialogFragment() {

    /**
     * show() proceeds only while this is true and then sets it false, so a second call on the same
     * instance does nothing.
     */
    private var dismissed = true

    companion object {

        val TAG = "EulaChecker"

        // preference identifiers
        private val EULA_ACCEPTED_KEY = "EulaAccepted"
        private val EULA_LAST_APP_VERSION = "EulaLastAppVersion"

        private val DEFAULT_TITLE = "License Agreement"
        private val AGREE_TEXT = "Agree"
        private val DISAGREE_TEXT = "Disagree"

        /**
         * Name of the asset that messageText reads.
         */
        val LICENSE_FILE_NAME = "eula_1.0.txt"

        // create uses defaults
        fun create(): EulaChecker {
            return EulaChecker()
        }
    }

    /**
     * Host callbacks: onAccept from the agree button, and onDecline from the disagree button or a
     * cancel.
     */
    interface OnEulaCheckedListener {
        fun onAccept()
        fun onDecline()
    }

    private var tvEula: TextView? = null
    private var agreeBut: Button? = null
    private var disagreeBut: Button? = null


    private var listener: OnEulaCheckedListener? = null

    /**
     * Reads the whole asset line by line, ending each line with a newline. If the asset cannot be
     * opened, the exception is printed and an empty string is returned.
     */
    internal val messageText: String
        get() {
            val builder = StringBuilder()
            try {
                val input = requireContext().assets.open(LICENSE_FILE_NAME)
                val reader = BufferedReader(InputStreamReader(input))

                // the loop ends when readLine() returns null at the end of the file
                while (true) {
                    // A null from readLine() cannot be held in this non-null String, so the end of
                    // the file throws into the catch below; the text read so far stays in the
                    // builder and is returned.
                    val line: String = reader.readLine()
                    builder.append(line).append("\n")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return builder.toString()
        }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.eula, null)


        // get views
        tvEula = dialogView.findViewById(R.id.tv_eula)
        agreeBut = dialogView.findViewById(R.id.but_agree)
        disagreeBut = dialogView.findViewById(R.id.but_disagree)

        // set button handlers to communicate back to parent Activity
        agreeBut!!.setOnClickListener {
            listener?.onAccept()
            dismiss()
        }

        disagreeBut!!.setOnClickListener {
            listener?.onDecline()
            dismiss()
        }
        dialog.setContentView(dialogView)
        // MATCH_PARENT on both axes makes the dialog fill the screen; it is set after
        // setContentView.
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        return dialog

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // tvEula is assigned in onCreateDialog; if it is still null here, the text is left unset.
        // The asset is read again each time the view is created.
        tvEula?.let {
            it.text = messageText
        }

        return super.onCreateView(inflater, container, savedInstanceState)

    }

    /**
     * Uses the class name as tag and removes any earlier fragment under it in the same
     * transaction. Exceptions from commit are not caught here.
     */
    fun show(fragmentMgr : FragmentManager) {
        if(!dismissed){
            return
        }

        dismissed = false
        val ft = fragmentMgr.beginTransaction()
        val prev = fragmentMgr.findFragmentByTag(this.javaClass.name)
        if (prev != null) {
            ft.remove(prev)
        }
        ft.add(this, this.javaClass.name)
        ft.commit()
    }

    override fun onCancel(dialog: DialogInterface) {
        // A back press or other cancel reports onDecline before the base handling, the same as the
        // disagree button does.
        listener?.onDecline()
        super.onCancel(dialog)
    }

    /**
     * If the host does not implement OnEulaCheckedListener, the cast fails, the error is logged
     * and listener stays null, so both buttons then only dismiss.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Verify that the host implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = context as OnEulaCheckedListener

        } catch (e: ClassCastException) {
            // The hosting activity does not implement the listener interface
            Log.e(TAG, "Activity did not implement CancelListener")
        }

    }


}
