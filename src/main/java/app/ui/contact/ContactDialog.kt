/*
 * Contact dialog at 0.8 of the screen width that shows one fixed text, with a close icon and a
 * button that copies that text.
 */
package app.ui.contact

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.BaseDialog
import app.util.extClick
import app.util.showShortToast
import com.qc.piano.hzqj.R

class ContactDialog(context: Activity) : BaseDialog(context) {

    override val layoutId = R.layout.dialog_contact

    override fun initViews() {
        findViewById<TextView>(R.id.tv_kf2).text = "123456789"
        findViewById<ImageView>(R.id.iv_fock).extClick {
            dismiss()
        }

        findViewById<TextView>(R.id.tv_copy).extClick {

            // Copies the same text shown in tv_kf2 to the clipboard, shows a toast and closes the
            // dialog, since the base dialog cannot be cancelled.
            val cm: ClipboardManager = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // 将文本内容放到系统剪贴板里。
            cm.setPrimaryClip(ClipData.newPlainText("客服QQ", "123456789"))
            activity?.showShortToast("复制成功")
            dismiss()
        }
    }

    override fun computeWidthRatio(): Float {
        return 0.8f
    }

}
