/*
 * Builds a confirmation dialog from the confirmation_dialog layout, with an optional header, body
 * and question and with OK and cancel image buttons. The setters only store resource ids and
 * listeners, and onCreateDialog reads them while it builds the view, so they must be called before
 * the dialog is created. Each button runs its stored listener, if one was set, and then cancels
 * the dialog.
 */
package ru.ixsarix.weartracker

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class WearDialogFragment : DialogFragment() {

    private var headText: String? = null
    private var headResId = 0
    private var textText: String? = null
    private var textResId = 0
    private var questionText: String? = null
    private var questionResId = 0
    private var okButtonListener: (() -> Unit)? = null
    private var okButtonResId = 0
    private var cancelButtonListener: (() -> Unit)? = null
    private var cancelButtonResId = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.confirmation_dialog, null)
        setText(view.findViewById(R.id.cd_header), headText, headResId)
        setText(view.findViewById(R.id.cd_text), textText, textResId)
        setText(view.findViewById(R.id.cd_question), questionText, questionResId)
        val okButton = view.findViewById<ImageButton?>(R.id.cd_ok_button)
        // With an id of 0 the layout's own image stays.
        if (okButtonResId != 0 && okButton != null) okButton.setImageResource(okButtonResId)
        okButton?.setOnClickListener {
            okButtonListener?.invoke()
            // cancel() runs after the listener, so the dialog closes even when no listener was
            // set.
            dialog?.cancel()
        }
        val cancelButton = view.findViewById<ImageButton?>(R.id.cd_cancel_button)
        if (cancelButtonResId != 0 && cancelButton != null) cancelButton.setImageResource(cancelButtonResId)
        cancelButton?.setOnClickListener {
            cancelButtonListener?.invoke()
            dialog?.cancel()
        }
        return AlertDialog.Builder(requireContext(), R.style.AlertDialogWear)
            .setView(view)
            .create()
    }

    /**
     * A view missing from the layout is skipped. With neither a string nor a resource id the view
     * is hidden, so unset parts take no space, and a given string wins over the resource id.
     */
    private fun setText(v: TextView?, txt: String?, id: Int) {
        if (v == null) return
        if (txt == null && id == 0) {
            v.visibility = View.GONE
            return
        }
        v.visibility = View.VISIBLE
        var text = txt
        if (text == null) text = context?.resources?.getText(id).toString()
        v.text = text
    }

    fun setHead(id: Int) {
        headResId = id
    }
    fun setText(id: Int) {
        textResId = id
    }
    fun setQuestion(id: Int) {
        questionResId = id
    }
    fun setOkButton(listener: () -> Unit, imageResId: Int = 0) {
        okButtonListener = listener
        okButtonResId = imageResId
    }
    fun setCancelButton(listener: () -> Unit, imageResId: Int = 0) {
        cancelButtonListener = listener
        cancelButtonResId = imageResId
    }
}
