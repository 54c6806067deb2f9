package app.activity.stack

import android.app.Activity
import android.view.View
import android.widget.TextView
import app.ui.base.BaseDialog
import com.gyf.immersionbar.ImmersionBar
import com.qc.piano.hzqj.R

/**
 * Consent dialog shown on a first launch: agree, disagree, and links to the privacy policy and the
 * user agreement. The links leave the dialog open.
 */
class AgreementDialog(
    activity: Activity,
    private val onAgree: () -> Unit,
    private val onDisagree: () -> Unit,
    private val onPrivacy: () -> Unit,
    private val onUser: () -> Unit
) : BaseDialog(activity) {

    companion object {
        /** Gives the top bar the status bar's height on top, so its content sits below it. */
        fun applyTopBarInset(activity: Activity, topBar: View) {
            ImmersionBar.setTitleBar(activity, topBar)
        }

        /** Dark or light status bar font. */
        fun applyStatusBarMode(activity: Activity, isDark: Boolean) {
            ImmersionBar.with(activity).statusBarDarkFont(isDark).init()
        }
    }

    override val layoutId = R.layout.dialog_agreement

    override fun computeWidthRatio(): Float = 0.85f

    override fun initViews() {
        findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            dismiss()
            onAgree()
        }
        findViewById<TextView>(R.id.tv_disagree).setOnClickListener {
            dismiss()
            onDisagree()
        }
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener { onPrivacy() }
        findViewById<TextView>(R.id.tv_user).setOnClickListener { onUser() }
    }
}
