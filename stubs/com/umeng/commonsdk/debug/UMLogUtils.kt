// Stand-in for the Umeng SDK's debug log helpers (an outside service's SDK): formats the
// link it is given, logs to Logcat.
package com.umeng.commonsdk.debug

object UMLogUtils {
    @JvmStatic
    fun makeUrl(url: String): String = "[$url]"
}
