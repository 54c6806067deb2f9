/*
 * Asks the user to confirm withdrawing consent, showing fixed text with the app name inserted
 * three times. Callers chain setOnSure and setOnCancel. Each button runs its own callback, if one
 * is set, and then closes the dialog.
 */
package app.ui.contact

import android.app.Activity
import android.widget.TextView
import app.activity.stack.SpannableBuilder
import app.ui.base.BaseDialog
import app.util.extClick
import com.qc.piano.hzqj.R

class DeleteUserDialog(context: Activity) : BaseDialog(context) {

    private var sureCallback: (() -> Unit)? = null
    private var cancelCallback: (() -> Unit)? = null

    override val layoutId: Int = R.layout.dialog_delete_user

    fun setOnCancel(callback: () -> Unit): DeleteUserDialog {
        cancelCallback = callback
        return this
    }

    fun setOnSure(callback: () -> Unit): DeleteUserDialog {
        sureCallback = callback
        return this
    }

    override fun initViews() {
        // The click lambdas read the callback fields when clicked, not when built, so a callback
        // set any time before the click is the one that runs.
        findViewById<TextView>(R.id.tv_sure).extClick {
            sureCallback?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).extClick {
            cancelCallback?.invoke()
            dismiss()
        }
        val tv = findViewById<TextView>(R.id.tv_content)
        // The text is built from separate pieces so that the app name comes from string resources
        // rather than being fixed in the text.
        tv.text = SpannableBuilder()
            .append("撤销同意隐私政策及用户协议后，将清空当前所有信息并退出应用。如果您撤回对")
            .append(context.getString(R.string.app_name))
            .append("隐私政策的同意，我们将会停止收集您的个人信息，并按照法律规定删除应用所收集的个人信息，但其他法律法规对于个人信息保存期限有明确规定的除外。因为")
            .append(context.getString(R.string.app_name))
            .append("服务的提供依赖于必要的个人信息收集，如您撤销同意，则视为您不同意我们继续向您提供")
            .append(context.getString(R.string.app_name))
            .append("的服务。确定撤销?")
            .build()
    }


    override fun computeWidthRatio(): Float = 0.8f
}
