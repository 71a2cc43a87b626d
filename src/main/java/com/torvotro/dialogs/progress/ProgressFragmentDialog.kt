/*
 * Shows a progress message in a dialog that the user cannot cancel. It inflates a layout chosen by
 * the caller and writes the message into a TextView within it. newInstance calls setProperties to
 * store the layout id, TextView id and message, and they must be set before the view is created.
 * onSaveInstanceState writes all three into the Bundle and onCreate reads them back, so a
 * recreated fragment builds the same view. onCreateDialog removes the title bar.
 */
package com.torvotro.dialogs.progress

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class ProgressFragmentDialog : DialogFragment() {

    /**
     * Stays 0 until setProperties runs, and onCreateView inflates whatever id is stored here.
     */
    private var layoutId = 0
    private var textViewId = 0
    /**
     * setProperties must run before onCreateView, because reading an uninitialized lateinit
     * property throws.
     */
    private lateinit var message: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val savedMessage = savedInstanceState?.getString("progress_message")
        // Restores only when a message was saved; the two ids are written in the same step, so
        // this one check covers all three values.
        if (savedInstanceState != null && savedMessage != null) {
            setProperties(savedInstanceState.getInt("progress_layout_id"), savedInstanceState.getInt("progress_text_view_id"), savedMessage)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves nothing if setProperties never ran, which matches the check on restore in
        // onCreate.
        if (::message.isInitialized) {
            outState.putInt("progress_layout_id", layoutId)
            outState.putInt("progress_text_view_id", textViewId)
            outState.putString("progress_message", message)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(layoutId, container)
        (layout.findViewById<View>(textViewId) as TextView).text = message
        // With this set, back presses and touches outside the dialog do not dismiss it; only code
        // can close it.
        isCancelable = false
        return layout
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before content is added, so the title bar is removed
        // here, ahead of onCreateView.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    fun setProperties(layoutId: Int, textViewId: Int, message: String) {
        this.layoutId = layoutId
        this.textViewId = textViewId
        this.message = message
    }

    companion object {
        fun newInstance(layoutId: Int, textViewId: Int, message: String): ProgressFragmentDialog {
            val progressDialog = ProgressFragmentDialog()
            progressDialog.setProperties(layoutId, textViewId, message)
            return progressDialog
        }
    }
}
