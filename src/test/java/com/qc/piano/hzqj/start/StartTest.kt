/*
 * Robolectric tests of the launch flow: the consent dialog on the splash screen, the agreement
 * pages it links to, and the main screen's tabs and double-back exit. Each test builds an activity
 * with Robolectric, acts on its views or on the latest dialog, then checks stored consent,
 * finishing state, loaded addresses or selected tabs. The shared helpers startNext, idle and
 * waitUntil follow started activities and run pending or background work. The agreement test
 * starts StubServer before the splash launches and stops it in finally, so it is stopped even when
 * an assertion fails.
 */
package com.qc.piano.hzqj.start

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import app.activity.stack.ActivityStack
import app.util.getMmkvString
import app.util.isAgree
import app.util.setAgree
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.activity.MainActivity
import com.qc.piano.hzqj.activity.SplashActivity
import com.qc.piano.hzqj.countdown.CountdownFragment
import com.qc.piano.hzqj.idle
import com.qc.piano.hzqj.mine.WebAgreeActivity
import com.qc.piano.hzqj.startNext
import com.qc.piano.hzqj.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.util.concurrent.TimeUnit

/**
 * setup() runs create, start, resume and visible before get(), so a dialog the splash shows during
 * those steps can be read as soon as this returns.
 */
private fun launchSplash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

/**
 * If no dialog has been shown, getLatestDialog returns null and this call throws, which fails the
 * test.
 */
private fun consentView(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun agreeStoresConsentAndOpensMainAfterTheAnimation() {
        val splash = launchSplash()
        // Tapping agree must store consent at once, before any timer runs.
        consentView(R.id.tv_agree).performClick()
        assertTrue(isAgree())

        // A back press, down then up, during the wait must not finish the splash.
        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Idling 2900 ms and then 100 more brackets the delay: not finishing at 2900 ms but
        // finishing by 3000 ms pins the hand-off to the main screen into that last 100 ms.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        assertFalse(splash.isFinishing)

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(splash.isFinishing)
        // startNext builds the activity the splash asked to start, so the assertion below sees it
        // as the top of ActivityStack.
        val main = startNext<MainActivity>(splash)
        // initSdk registered the callbacks that keep ActivityStack
        assertTrue(ActivityStack.getInstance().getTopActivity() === main)
    }

    @Test
    fun disagreeClosesAndALaterLaunchWithConsentSkipsTheDialog() {
        val splash = launchSplash()
        // Disagree closes the splash straight away and leaves consent unset.
        consentView(R.id.tv_disagree).performClick()
        assertTrue(splash.isFinishing)
        assertFalse(isAgree())

        // Clearing the dialog record means getLatestDialog returns null unless the second launch
        // shows a dialog of its own.
        ShadowDialog.reset()
        setAgree(true)
        launchSplash()
        // With consent stored, the second splash shows no consent dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun agreementAddressesAreFetchedStoredAndLoaded() {
        StubServer.start()
        try {
            val splash = launchSplash()
            // The fetch runs in the background, so this polls until the user agreement address is
            // stored; the privacy address is read only after that.
            waitUntil { getMmkvString("user_agreement").isNotEmpty() }
            val privacy = getMmkvString("privacy_agreement")
            assertEquals("https://app-api.example/protocol/privacy.html", privacy)

            consentView(R.id.tv_privacy).performClick()
            val web = startNext<WebAgreeActivity>(splash)
            val webView = web.findViewById<WebView>(R.id.webView)
            // The page loads exactly the stored address, not one fetched anew.
            assertEquals(privacy, shadowOf(webView).lastLoadedUrl)
            // A page title arriving from the web view must not replace the title the screen was
            // opened with.
            shadowOf(webView).webChromeClient!!.onReceivedTitle(webView, "page")
            assertEquals("隐私协议", web.findViewById<TextView>(R.id.tv_title).text)

            // type 0 fetches again before loading
            val user = Robolectric.buildActivity(
                WebAgreeActivity::class.java,
                Intent().putExtra("url", "user_agreement").putExtra("title", "用户协议").putExtra("type", 0)
            ).setup().get().findViewById<WebView>(R.id.webView)
            // Loading waits on a fresh fetch, so the test polls until the web view has loaded
            // something.
            waitUntil { shadowOf(user).lastLoadedUrl != null }
            assertEquals("https://app-api.example/protocol/user.html", shadowOf(user).lastLoadedUrl)
        } finally {
            StubServer.stop()
        }
    }

    @Test
    fun tabsSwitchSurviveRecreateAndBackTwiceFinishes() {
        setAgree(true)
        // The selectTab extra with value 2 picks tab_2 on creation.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("selectTab", 2)).setup()
        assertTrue(controller.get().findViewById<View>(R.id.tab_2).isSelected)

        controller.get().findViewById<View>(R.id.tab_4).performClick()
        // idle runs the pending fragment transaction so the countdown fragment is attached and
        // visible.
        idle()
        val countdown = controller.get().supportFragmentManager.findFragmentByTag(MainActivity.TAG_COUNTDOWN)
        assertTrue(countdown is CountdownFragment && countdown.isVisible)
        assertFalse(controller.get().findViewById<View>(R.id.tab_2).isSelected)

        // recreate passes through saved state; the chosen tab must come back and the countdown
        // fragment must be restored once, not added a second time.
        val main = controller.recreate().get()
        assertTrue(main.findViewById<View>(R.id.tab_4).isSelected)
        assertEquals(1, main.supportFragmentManager.fragments.count { it is CountdownFragment })

        // The first back press only shows the press-again toast; the second finishes the activity.
        main.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
