// Stand-in for the Umeng SDK's runtime log (an outside service's SDK): writes to Logcat.
package com.umeng.commonsdk.debug

import android.util.Log

object UMRTLog {
    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
