/*
 * The application sets a global context and MMKV and gives each non-main process its own WebView
 * data directory suffix. It stops there unless the process name matches the hard-coded package
 * string. In that process it starts analytics only after the user has agreed, then preloads
 * sounds. Once analytics starts, it also tracks activities in ActivityStack.
 */
package com.qc.piano.hzqj.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import androidx.multidex.MultiDex
import app.activity.stack.ActivityStack
import app.audio.SoundManager
import app.util.getChannel
import app.util.getMainProcessName
import app.util.isAgree
import com.tencent.mmkv.MMKV
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import kotlin.properties.Delegates

class MyApplication : Application(), Application.ActivityLifecycleCallbacks {
    val PROCESSNAME = "com.qc.piano.hzqj"

    companion object {
        @get:JvmStatic
        @set:JvmStatic
        var CONTEXT: Context by Delegates.notNull()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }

    fun initSdk() {
        // preInit comes before init, and both calls use the same channel from getChannel().
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", getChannel())
        UMConfigure.init(
            this,
            "YOUR_UMENG_APP_KEY", getChannel(),
            UMConfigure.DEVICE_TYPE_PHONE, ""
        )
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        UMConfigure.setProcessEvent(true)
        // The callbacks are registered only here, so ActivityStack sees activities only after
        // initSdk has run; a second call would register them again.
        registerActivityLifecycleCallbacks(this)
    }


    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        // Activities are added on every resume rather than on creation.
        ActivityStack.getInstance().addActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        ActivityStack.getInstance().removeActivity(activity)
    }

    override fun onCreate() {
        super.onCreate()
        CONTEXT = applicationContext
        MMKV.initialize(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // WebView 数据目录隔离（API 28+）
            val processName = getMainProcessName()


            // The suffix must be set before this process first uses WebView.
            if (packageName != processName) {
                //进程名与包名不同时，在首次调用WebView前为该进程指定数据目录后缀。

                WebView.setDataDirectorySuffix(processName!!)

            }
        }
        // Other processes return here, so they never start the SDK or load sounds.
        if (!TextUtils.equals(PROCESSNAME, getMainProcessName())) {
            return
        }
        if (isAgree()) {
            initSdk()
        }
        SoundManager.preload(this)
    }
}
