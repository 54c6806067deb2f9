// Stand-in for the Umeng analytics SDK (an outside service that cannot be reached here):
// keeps the called members and only records that it was set up.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    var initialized = false
        private set

    @JvmStatic
    fun preInit(context: Context, appKey: String, channel: String) {
    }

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String) {
        initialized = true
    }

    @JvmStatic
    fun setProcessEvent(enable: Boolean) {
    }
}
