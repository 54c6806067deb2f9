/*
 * A confirm-or-cancel dialog for deleting a record. Each of its two buttons calls its own optional
 * callback and then closes the dialog.
 */
package app.theory.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.ui.base.BaseDialog
import com.qc.piano.hzqj.R

class RecordDeleteDialog(context: Activity):BaseDialog(context) {
    override val layoutId: Int = R.layout.dialog_record_delete

    private var confirmListener: (() -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null


    override fun computeWidthRatio(): Float = 0.8f

    override fun initViews() {
        // 使用 onClick 点击事件绑定
        findViewById<TextView>(R.id.bt_set).setOnClickListener { onConfirmClick(it) }
        findViewById<TextView>(R.id.bt_quit).setOnClickListener { onCancelClick(it) }
    }

    /**
     * Returns the dialog so that callers can chain the confirm and cancel setters before showing
     * it.
     */
    fun setConfirmListener(listener: () -> Unit): RecordDeleteDialog {
        this.confirmListener = listener
        return this
    }

    fun setCancelListener(listener: () -> Unit): RecordDeleteDialog {
        this.cancelListener = listener
        return this
    }

    /**
     * The callback runs before dismiss, so the dialog is still open while it runs; if no listener
     * is set, the dialog just closes.
     */
    private fun onConfirmClick(view: View) {
        confirmListener?.invoke()
        dismiss()
    }

    /**
     * Closes the dialog the same way as confirm, but calls the cancel callback instead.
     */
    private fun onCancelClick(view: View) {
        cancelListener?.invoke()
        dismiss()
    }

}
