/*
 * Shows one of two account-cancellation prompts, chosen by mode. Mode 1 gives the final
 * confirmation texts, and any other mode gives the earlier warning. Callers chain setOnSure and
 * setOnCancel. Each button runs its callback, if set, and then dismisses.
 */
package app.ui.contact

import android.app.Activity
import android.text.Html
import android.widget.TextView
import app.ui.base.BaseDialog
import app.util.extClick
import com.qc.piano.hzqj.R

class UnAccountDialog(context: Activity, var mode: Int) : BaseDialog(context) {

    private var sureCallback: (() -> Unit)? = null
    private var cancelCallback: (() -> Unit)? = null

    override val layoutId: Int = R.layout.dialog_un_account

    fun setOnCancel(callback: () -> Unit): UnAccountDialog {
        cancelCallback = callback
        return this
    }

    fun setOnSure(callback: () -> Unit): UnAccountDialog {
        sureCallback = callback
        return this
    }

    override fun initViews() {
        // Only exactly 1 selects the confirmation variant; 0, negative or any other value falls
        // through to the warning texts.
        if (mode == 1) {
            findViewById<TextView>(R.id.tv_sure).text = "确定"
            findViewById<TextView>(R.id.tv_title).text = "确认注销"
            // Html.fromHtml renders the font tag, so the quoted phrase appears in red.
            findViewById<TextView>(R.id.tv_content).text =
                Html.fromHtml("我们将<font color=\"#FF3E3E\">彻底删除你的相关信息</font>，一旦删除将不可恢复，请确认是否注销")
        } else {
            findViewById<TextView>(R.id.tv_sure).text = "注销"
            findViewById<TextView>(R.id.tv_title).text = "注销提示"
            findViewById<TextView>(R.id.tv_content).text =
                Html.fromHtml("注销账号是<font color=\"#FF3E3E\">不可恢复的操作，</font>操作之前请确认与账号相关的服务均可进行妥善处理")
        }
        // The callback runs before dismiss, so it executes while the dialog is still showing; an
        // unset callback just closes the dialog.
        findViewById<TextView>(R.id.tv_sure).extClick {
            sureCallback?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).extClick {
            cancelCallback?.invoke()
            dismiss()
        }
    }


    override fun computeWidthRatio(): Float = 0.8f
}
