/*
 * Shows a screen with a fixed title and the app version, where a back button closes the activity;
 * the layout comes from getLayoutId and initView fills in its views.
 */
package com.qc.piano.hzqj.mine

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.getAppVersionName
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity

/**
 * 关于我们
 */
class AboutUsActivity : BaseActivity(){

    override fun getLayoutId()= R.layout.activity_about_us

    override fun initView() {
        setupTopBar(findViewById<RelativeLayout>(R.id.rl_top),true)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text="关于我们"
        // A version name of 1.2.0 is shown as V1.2.0.
        findViewById<TextView>(R.id.tv_version).text="V"+ getAppVersionName()
    }

}
