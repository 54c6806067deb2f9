package app.util

import android.app.Activity
import android.view.Gravity
import android.widget.TextView
import app.ui.base.BaseDialog
import com.qc.piano.hzqj.R

/**
 * Shown at the top of the screen while the system asks for a permission, telling what it is for.
 * type: 1 storage, 4 microphone.
 */
class TopPermissionDialog(context: Activity, private val type: Int) : BaseDialog(context) {

    override val layoutId: Int = R.layout.dialog_top_permission

    override fun computeWidthRatio(): Float = 0.9f

    override fun initViews() {
        window?.setGravity(Gravity.TOP)
        when (type) {
            4 -> {
                findViewById<TextView>(R.id.tv_title).text = "麦克风权限使用说明"
                findViewById<TextView>(R.id.tv_content).text = "用于录制演奏和调音时识别乐器发出的声音频率"
            }
            else -> {
                findViewById<TextView>(R.id.tv_title).text = "存储权限使用说明"
                findViewById<TextView>(R.id.tv_content).text = "用于将图片和录音保存到您的设备"
            }
        }
    }
}
