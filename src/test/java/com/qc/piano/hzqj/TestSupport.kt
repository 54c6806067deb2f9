package com.qc.piano.hzqj

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.util.setAgree
import com.qc.piano.hzqj.activity.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The main screen as a launch with consent stored reaches it, on the given tab. */
fun launchMain(tab: Int = 1): MainActivity {
    setAgree(true)
    return Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("selectTab", tab)).setup().get()
}

/** Starts the activity that [from] asked for last, as the host would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> startNext(from: Activity): T {
    val intent = shadowOf(from).nextStartedActivity
    val cls = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** Clicks [id] on [from] and starts what it asked for. */
fun <T : Activity> open(from: Activity, id: Int): T {
    from.findViewById<View>(id).performClick()
    idle()
    return startNext<T>(from).also { idle() }
}

/** The settings screen's menu rows, their titles, and the row titled [title]. */
fun menu(mine: Activity) = mine.findViewById<LinearLayout>(R.id.menuContainer).let { c ->
    (0 until c.childCount).map { c.getChildAt(it) }
}

fun titles(mine: Activity) = menu(mine).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

fun item(mine: Activity, title: String) = menu(mine)[titles(mine).indexOf(title)]

/** Settings → 意见反馈. */
fun <T : Activity> openFeedback(mine: Activity): T = item(mine, "意见反馈").performClick().let { startNext(mine) }

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for work that comes back from other threads. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        idle()
    }
}

/** The active network as a device online or not (Robolectric's default lacks the internet capability). */
fun online(on: Boolean) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
