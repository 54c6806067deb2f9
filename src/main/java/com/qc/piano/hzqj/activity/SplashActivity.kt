/*
 * Runs the app's startup screen: it asks for consent to the privacy and user agreements if it has
 * not already been given, plays a splash animation, then opens MainActivity. initView starts a
 * background fetch of the agreement URLs, then either plays the animation directly or shows
 * AgreementDialog, whose agree callback stores consent, calls initSdk and plays the animation. The
 * animation posts navigateRunnable on mainHandler, which starts MainActivity and finishes this
 * activity.
 */
package com.qc.piano.hzqj.activity

import android.view.KeyEvent
import android.view.View
import app.activity.stack.AgreementDialog
import app.util.AGREEMENT_PRIVACY
import app.util.AGREEMENT_USER
import app.util.AGREE_TITLE
import app.util.AGREE_TYPE
import app.util.AGREE_URL
import app.util.internalStartActivity
import app.util.isAgree
import app.util.setAgree
import app.util.setMmkv
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.app.MyApplication
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.mine.WebAgreeActivity
import com.qc.piano.hzqj.okhttp.getProtocolList
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {

    /**
     * Kept as a field so showSplashAnimation posts the same Runnable instance each time.
     */
    private val navigateRunnable = Runnable { navigateToMain() }

    private fun navigateToMain() {
        internalStartActivity<MainActivity>()
        finish()
    }

    // Loads the agreement URLs and caches them; failures are ignored
    private fun fetchAgreements() {
        // This scope is created here and is not tied to the activity's lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = getProtocolList()
                // Only code 200 is read. Items with protocolType 1 are stored under the privacy
                // key and items with type 2 under the user key. Other types are skipped, and a
                // null URL is stored as an empty string.
                if (result?.code == 200) {
                    result.data?.forEach { item ->
                        if (item?.protocolType == 1) {
                            setMmkv(AGREEMENT_PRIVACY, item.protocolUrl ?: "")
                        }
                        if (item?.protocolType == 2) {
                            setMmkv(AGREEMENT_USER, item.protocolUrl ?: "")
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun showAgreementDialog() {
        AgreementDialog(
            activity = this,
            onAgree = {
                setAgree(true)
                (application as MyApplication).initSdk()
                showSplashAnimation()
            },
            onDisagree = { finish() },
            onPrivacy = {
                internalStartActivity<WebAgreeActivity>(
                    AGREE_URL to AGREEMENT_PRIVACY, AGREE_TITLE to "隐私协议", AGREE_TYPE to 1
                )
            },
            onUser = {
                internalStartActivity<WebAgreeActivity>(
                    AGREE_URL to AGREEMENT_USER, AGREE_TITLE to "用户协议", AGREE_TYPE to 1
                )
            }
        ).show()
    }

    private fun showSplashAnimation() {
        iv_ani.visibility = View.VISIBLE
        iv_ani.playAnimation()
        // navigateToMain runs 3000 ms after the animation starts.
        mainHandler.postDelayed(navigateRunnable, 3000)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes Back, so it cannot close the splash screen. Other keys go to the
        // default handling.
        if (event!!.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun initView() {
        // The fetch starts before the consent check, so it runs whether or not the user has
        // agreed.
        fetchAgreements()
        if (isAgree()) {
            showSplashAnimation()
        } else {
            showAgreementDialog()
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }
}
