/*
 * Asks for a new record name in the et_name field and passes the trimmed text to a confirm
 * callback. Cancel calls its own callback and closes the dialog. Confirm closes the dialog only
 * when the name passes the emptiness check; otherwise the dialog stays open and shows a toast.
 */
package app.theory.dialog

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ui.base.BaseDialog
import app.util.isNotEmptyOrNull
import app.util.showShortToast
import com.qc.piano.hzqj.R

class RecordRenameDialog(context: Activity): BaseDialog(context) {
    override val layoutId: Int = R.layout.dialog_record_rename
    private var confirmListener: ((String) -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null

    override fun computeWidthRatio(): Float = 0.8f

    override fun initViews() {
        findViewById<TextView>(R.id.bt_set).setOnClickListener { onConfirmClick(it) }
        findViewById<TextView>(R.id.bt_quit).setOnClickListener { onCancelClick(it) }
    }

    /**
     * The callback gets the trimmed name; the method returns the dialog so the setters can be
     * chained.
     */
    fun setConfirmListener(listener: (String) -> Unit): RecordRenameDialog {
        this.confirmListener = listener
        return this
    }
    fun setCancelListener(listener: () -> Unit): RecordRenameDialog {
        this.cancelListener = listener
        return this
    }

    private fun onConfirmClick(view: View) {
        // Trimming comes first, so input of only spaces, such as "  ", becomes an empty string
        // before the check.
        val name = findViewById<EditText>(R.id.et_name).text.trim().toString()
        if (isNotEmptyOrNull(name)) {
            // Reads and trims the field again instead of reusing name; nothing runs between the
            // two reads, so the text is the same.
            confirmListener?.invoke(findViewById<EditText>(R.id.et_name).text.trim().toString())
            dismiss()
        }else{
            // The dialog is not dismissed here, so the user can fix the input and press confirm
            // again.
            activity?.showShortToast("请输入修改的名称")
        }
    }

    private fun onCancelClick(view: View) {
        cancelListener?.invoke()
        dismiss()
    }
}
