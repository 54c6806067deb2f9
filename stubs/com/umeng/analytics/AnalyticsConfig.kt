// Stand-in for the Umeng analytics SDK's AnalyticsConfig (an outside service): the channel comes
// from the manifest's UMENG_CHANNEL meta-data, as the app reads it.
package com.umeng.analytics

import android.content.Context
import android.content.pm.PackageManager

object AnalyticsConfig {
    @JvmStatic
    fun getChannel(context: Context): String? = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("UMENG_CHANNEL")
    } catch (e: Exception) {
        null
    }
}
