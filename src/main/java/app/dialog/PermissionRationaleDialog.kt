package app.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.TextView
import app.ui.base.BaseDialog
import app.util.extClick
import com.qc.piano.hzqj.R

/**
 * Shown when a permission was refused: says what it is needed for and can open the app's settings
 * page, where it can be allowed. type: 1 storage, 4 microphone.
 */
class PermissionRationaleDialog(context: Activity, private val type: Int) : BaseDialog(context) {

    override val layoutId: Int = R.layout.dialog_permission_rationale

    override fun computeWidthRatio(): Float = 0.8f

    override fun initViews() {
        findViewById<TextView>(R.id.tv_content).text = when (type) {
            4 -> "录音和调音需要麦克风权限，请在设置中允许使用麦克风"
            else -> "保存图片和录音需要存储权限，请在设置中允许访问存储"
        }
        findViewById<TextView>(R.id.tv_cancel).extClick {
            dismiss()
        }
        findViewById<TextView>(R.id.tv_setting).extClick {
            activity?.let {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", it.packageName, null)
                it.startActivity(intent)
            }
            dismiss()
        }
    }
}
