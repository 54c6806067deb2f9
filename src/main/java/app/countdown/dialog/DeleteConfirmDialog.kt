/*
 * Shows a confirmation dialog at 80% width for deleting a countdown. The sure button notifies the
 * optional listener and then dismisses; cancel, back or an outside tap only dismiss.
 */
package app.countdown.dialog

import android.app.Activity
import android.widget.TextView
import app.ui.base.BaseDialog
import com.qc.piano.hzqj.R

/**
 * 删除倒数日确认弹窗
 *
 */
class DeleteConfirmDialog (activity: Activity) : BaseDialog(activity) {
    override val layoutId: Int = R.layout.dialog_delete_countdown

    override fun computeWidthRatio(): Float = .8f

    interface OnDeleteListener {
        fun onDeleteConfirmed()
    }

    private var deleteListener: OnDeleteListener? = null

    /**
     * Returns this so the call can be chained straight after the constructor.
     */
    fun setOnDeleteListener(lisenter: OnDeleteListener) :DeleteConfirmDialog{
        deleteListener = lisenter
        return this
    }

    override fun initViews() {
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        findViewById<TextView>(R.id.countdown_tv_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.countdown_tv_sure).setOnClickListener {
            // With no listener set, the dialog simply closes.
            deleteListener?.onDeleteConfirmed()
            dismiss()
        }
    }
}
