/*
 * A template activity: each subclass supplies its layout id and initView, and onCreate runs theme,
 * layout, system bar styling and then initView in that order. The shared mainHandler is emptied on
 * destroy.
 */
package com.qc.piano.hzqj.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.activity.stack.AgreementDialog
import com.gyf.immersionbar.ImmersionBar
import com.qc.piano.hzqj.R

abstract class BaseActivity : AppCompatActivity() {

    val mainHandler = Handler(Looper.getMainLooper())

    abstract fun getLayoutId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        ImmersionBar.with(this).statusBarDarkFont(true)
            .navigationBarColor(R.color.color_ffffff).init()
        initView()
    }

    fun setupTopBar(rlTop: View, isDark: Boolean) {
        AgreementDialog.applyTopBarInset(this, rlTop)
        AgreementDialog.applyStatusBarMode(this, isDark)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, so posted work never runs after
        // destroy.
        mainHandler.removeCallbacksAndMessages(null)
    }

}
