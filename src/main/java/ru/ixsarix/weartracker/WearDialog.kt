/*
 * Lets callers set a dialog's header, text, question and two button actions in one chain, then
 * shows a WearDialogFragment on the activity's fragment manager under the tag "WearDialog".
 */
package ru.ixsarix.weartracker

import androidx.fragment.app.FragmentActivity

class WearDialog(private val activity: FragmentActivity) {

    private val fragment = WearDialogFragment()

    fun show() {
        fragment.show(activity.supportFragmentManager, "WearDialog")
    }

    fun setHead(id: Int): WearDialog {
        fragment.setHead(id)
        return this
    }
    fun setText(id: Int): WearDialog {
        fragment.setText(id)
        return this
    }
    fun setQuestion(id: Int): WearDialog {
        fragment.setQuestion(id)
        return this
    }
    /**
     * An imageResId of 0 keeps the button image from the layout.
     */
    fun setOkButton(onClick: () -> Unit, imageResId: Int = 0): WearDialog {
        fragment.setOkButton(onClick, imageResId)
        return this
    }
    fun setCancelButton(onClick: () -> Unit, imageResId: Int = 0): WearDialog {
        fragment.setCancelButton(onClick, imageResId)
        return this
    }
}
