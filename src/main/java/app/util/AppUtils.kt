/*
 * Groups app-wide helpers: permission checks and requests, string emptiness tests, version and
 * channel lookup, dp conversion, reading the current process name, toasts, the agreement flag,
 * throttled clicks, activity launching and a connectivity check. Permission checks, toasts and the
 * network check all go through MyApplication.CONTEXT, so they work from any caller. The agreement
 * flag is stored and read through setMmkv and getMmkvBoolean.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.jakewharton.rxbinding.view.RxView
import com.qc.piano.hzqj.app.MyApplication
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.AnalyticsConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.concurrent.TimeUnit
import app.dialog.PermissionRationaleDialog
import org.jetbrains.anko.runOnUiThread

/**
 * If every permission is already held, function runs at once and no dialog appears. Otherwise
 * TopPermissionDialog stays up while the system request runs and is dismissed on the result.
 * requestEachCombined emits one result for the whole set, so function runs only when all
 * permissions are granted. On any denial, PermissionRationaleDialog is shown with the same type.
 */
fun FragmentActivity.checkPermisssion(type:Int = 1,permissions: Array<String>, function: (() -> Unit)? = null){

    if(isGranted( *permissions)){
        function?.invoke();
        return;
    }

    val topPermissionDialog = TopPermissionDialog(this, type)
    topPermissionDialog.show()

    RxPermissions(this).requestEachCombined( *permissions)
                .subscribe { p ->
                    topPermissionDialog.dismiss()

                    if (p.granted) { // 用户已经同意该权限
                        function?.invoke();
                    } else {
                        PermissionRationaleDialog(this, type).show()
                    }

                }


}


/**
 * Returns false at the first permission not held. With no arguments it returns true.
 */
fun isGranted( vararg permissions:String):Boolean{

    permissions.forEach {
        if (!hasPermission(it)) {
            return false
        }
    }
    return true
}

private fun hasPermission(permission:String): Boolean {
    return ActivityCompat.checkSelfPermission(MyApplication.CONTEXT, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Each getter hands out the same mutable private array, so a caller that writes into it changes it
 * for every later caller.
 */
fun getPermissionExternal() = STORAGE_PERMISSIONS
fun getPermissionCamera() = CAMERA_PERMISSIONS
fun getPermissionLocation() = LOCATION_PERMISSIONS

/**相机*/
private val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

/**定位 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
)

private val STORAGE_PERMISSIONS = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE 
        )  

/**
 * True for any non-null string with at least one character, so "   " counts as not empty here,
 * unlike isBlank.
 */
fun isNotEmptyOrNull(content: String?): Boolean {
    if(content ==null || content.isEmpty()){
        return false;
    }
    return true;

}

/**
 * True for null, for "" and for strings made only of Character.isWhitespace chars. "a " returns
 * false at its first char.
 */
fun isBlank(content: String?): Boolean {

    if (content == null) {
        return true
    }
    val strLen: Int = content.length
    for (i in 0 until strLen) {
        if (!Character.isWhitespace(content[i])) {
            return false
        }
    }

    return true
}

const val
        AGREE_TITLE      = "title"

const val
        AGREE_URL      = "url"

const val
        AGREE_TYPE      = "type"

const val AGREEMENT_USER = "user_agreement"
const val AGREEMENT_PRIVACY = "privacy_agreement"
const val AGREEMENT_SDK_LIST = "sdk_list_agreement"
const val AGREEMENT_DETAILED_LIST = "detailed_list_agreement"

const val BEIAN_URL = "https://beian.miit.gov.cn/#/Integrated/recordQuery"

/**
 * If the package name is blank or the lookup throws, the result stays "". A found package with no
 * versionName yields null.
 */
fun Context.getAppVersionName(): String? {
    val packageName = this.packageName
    var versionName: String? = ""
    if (!isBlank(packageName)) {
        try {
            val packageManager: PackageManager = this.packageManager
            val packageInfo: PackageInfo? = packageManager.getPackageInfo(packageName, 0)
            versionName = packageInfo?.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    return versionName
}

/**
 * The fallback channel from AnalyticsConfig is used only when the lookup throws. If there is no
 * meta-data at all, the result is "".
 */
fun Context.getChannel(): String {
    var channel = ""
    try {
        val appInfo: ApplicationInfo = this.getPackageManager()
            .getApplicationInfo(this.packageName, PackageManager.GET_META_DATA)
        if (appInfo.metaData != null) {
            channel = appInfo.metaData.get("UMENG_CHANNEL").toString()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        channel = AnalyticsConfig.getChannel(this) ?: ""
    }
    return channel
}

 /**
  * Uses the system display metrics rather than a context's, and truncates the result: 1.5 dp at
  * density 3.0 gives 4.5, returned as 4.
  */
 fun dp2px(dp: Float):Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp,
        Resources.getSystem().displayMetrics
    ).toInt()
}

/**
 * Returns the first line of /proc/self/cmdline for the running process, trimmed. Any exception
 * returns null, including the NullPointerException raised when readLine finds an empty file. The
 * reader is closed in finally either way.
 */
fun getMainProcessName(): String? {
    var reader: BufferedReader? = null
    try {
        reader = BufferedReader(FileReader(File("/proc/self/cmdline")))
        val processName = reader.readLine()

        // index is the first char kept and length the last. When every char is trimmed, index
        // passes length and the result is "".
        var length: Int = processName.length - 1
        var index = 0
        var fromEnd = false

        // trims characters <= ' ' from both ends
        while (index <= length) {
            // Phase one (fromEnd false) skips leading chars from the front; phase two walks back
            // from the end until it meets a char above ' '.
            val c = processName[if (fromEnd) length else index]

            val isTrimmed = c <= ' '
            if (!fromEnd) {
                if (isTrimmed) {
                    ++index
                    continue
                }

                // Once the first char above ' ' is found, trimming switches to the end without
                // moving index.
                fromEnd = true
                continue
            }

            if (!isTrimmed) {
                break
            }

            --length
        }
        // Example: "  app" followed by a NUL gives index 2 and length 4, so subSequence(2, 5)
        // returns "app".
        return processName.subSequence(index, length + 1).toString()
    } catch (e: Exception) {
        e.printStackTrace()

        return null
    } finally {
        reader?.close()
    }
}

/**
 * Runs on the UI thread so worker threads can call it. The toast uses the application context, not
 * the receiver.
 */
fun Context.showShortToast(strMsg: String) {
    runOnUiThread {
        Toast.makeText(MyApplication.CONTEXT, strMsg, Toast.LENGTH_SHORT).show()
    }
}

fun Context.showLongToast(strMsg: String) {
    runOnUiThread {
        Toast.makeText(MyApplication.CONTEXT, strMsg, Toast.LENGTH_LONG).show()
    }
}

const val IS_AGREE = "app_is_agree";

/**
 * False when the key was never written.
 */
fun isAgree(): Boolean {
    return getMmkvBoolean(IS_AGREE)
}

fun setAgree(value:Boolean) {
    setMmkv(IS_AGREE,value)
}

/**
 * throttleFirst passes the first click and then drops clicks for time milliseconds, 2000 by
 * default.
 */
fun View.extClick(time: Long = 2000, click: (() -> Unit)? = null) {
    RxView.clicks(this).throttleFirst(time, TimeUnit.MILLISECONDS).
    subscribe {
        click?.invoke()
    }
}

/**
 * Starts an activity with the given extras; the one way the screens start each other.
 */
inline fun <reified T : Activity> Context.internalStartActivity(vararg params: Pair<String, Any?>) =
    internalStartActivity(this, T::class.java, params)

/**
 * Only Int and String values become extras; any other type, and null, is silently dropped. A
 * context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK, which startActivity needs outside
 * an activity.
 */
fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
    val intent = Intent(ctx, activity)
    params.forEach { (key, value) ->
        when (value) {
            is Int -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
        }
    }
    if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(intent)
}

/**
 * True when the active network can reach the internet.
 */
fun isInternetAvailable(): Boolean {
    val cm = MyApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Returns false when there is no active network or it has no capabilities. The check is only
    // NET_CAPABILITY_INTERNET, not validated reachability.
    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
