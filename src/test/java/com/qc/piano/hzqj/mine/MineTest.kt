/*
 * Tests the settings screen (MineActivity), opened from the home tab, and the screens it leads to.
 * openMine keeps the launched main screen in a file-level field, so tests can check that both
 * activities finish. Feedback tests submit through FeedbackActivity and read what StubServer
 * recorded. The stub's feedback list is cleared before each test, and the network is marked
 * online. Revoking consent and deleting the account both end with stored consent cleared and every
 * activity finishing after a three-second delay.
 */
package com.qc.piano.hzqj.mine

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.activity.stack.DeviceId
import app.util.isAgree
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.activity.MainActivity
import com.qc.piano.hzqj.app.MyApplication
import com.qc.piano.hzqj.idle
import com.qc.piano.hzqj.item
import com.qc.piano.hzqj.launchMain
import com.qc.piano.hzqj.menu
import com.qc.piano.hzqj.online
import com.qc.piano.hzqj.open
import com.qc.piano.hzqj.openFeedback
import com.qc.piano.hzqj.startNext
import com.qc.piano.hzqj.titles
import com.qc.piano.hzqj.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.util.concurrent.TimeUnit

/**
 * A getter, so each use reads the current test's application, cast to MyApplication for initSdk.
 */
private val app get() = RuntimeEnvironment.getApplication() as MyApplication

/**
 * Set only by openMine; reading it in a test that never called openMine throws.
 */
private lateinit var main: MainActivity

private fun openMine(): MineActivity {
    main = launchMain(1)
    return open(main, R.id.tv_piano_record)
}

/**
 * Returns the intent the click asked for without starting it, so only its extras are checked.
 */
private fun opened(mine: MineActivity, id: Int) =
    mine.findViewById<View>(id).performClick().let { shadowOf(mine).nextStartedActivity }

/**
 * Confirms the most recent dialog through its tv_sure button.
 */
private fun sure() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).performClick()

/**
 * Delegates to the generic openFeedback in TestSupport, which takes an Activity; the two differ in
 * parameters, so this call does not recurse.
 */
private fun openFeedback(): FeedbackActivity = openFeedback(openMine())

private fun FeedbackActivity.fill(content: String, phone: String) {
    findViewById<EditText>(R.id.etContent).setText(content)
    findViewById<EditText>(R.id.etPhone).setText(phone)
    findViewById<View>(R.id.btnSubmit).performClick()
    // idle() runs what the submit click posted before the caller checks toasts.
    idle()
}

/** Settings, reached from the home tab's tv_piano_record. */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    @Before
    fun setUp() {
        StubServer.start()
        // The stub's recorded feedbacks are cleared so single() and isEmpty() see only this test's
        // submits.
        StubServer.feedbacks.clear()
        online(true)
        // As MyApplication.onCreate does with consent stored (in the main-named process, which this
        // host is not): registers the callbacks that keep ActivityStack.
        app.initSdk()
    }

    @After
    fun tearDown() = StubServer.stop()

    @Test
    fun menuAndCards() {
        val mine = openMine()
        // Three menu rows under the default channel; the vivo test expects one fewer.
        assertEquals(listOf("意见反馈", "撤销同意用户协议", "账号注销"), titles(mine))
        assertTrue(menu(mine).all { it.findViewById<ImageView>(R.id.ivIcon).drawable != null })
        assertEquals("user_agreement", opened(mine, R.id.yhxy).getStringExtra("url"))
        assertEquals("privacy_agreement", opened(mine, R.id.yszc).getStringExtra("url"))
        // getIntExtra defaults to 0 here, so a missing extra fails the test.
        assertEquals(2, opened(mine, R.id.tv_beian).getIntExtra("type", 0))
        mine.findViewById<View>(R.id.bbgx).performClick()
        idle()
        assertEquals("您已是最新版本", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun vivoChannelHasNoAccountDeletion() {
        // The channel meta-data is changed before openMine, so the menu is built from
        // "vivo_store".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("UMENG_CHANNEL", "vivo_store")
        assertEquals(listOf("意见反馈", "撤销同意用户协议"), titles(openMine()))
    }

    @Test
    fun goodFeedbackReachesServerAndCloses() {
        val fb = openFeedback()
        fb.findViewById<View>(R.id.rbBug).performClick()
        fb.fill("  按键没有声音  ", "13800138000")
        // The submit goes to the stub over HTTP and comes back on another thread, so the looper
        // runs until the screen finishes.
        waitUntil { fb.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // The content arrives trimmed of its spaces. rbBug is recorded as feedbackType 3.0.
        val sent = mapOf("feedbackType" to 3.0, "content" to "按键没有声音", "contactInformation" to "13800138000",
            "deviceId" to DeviceId.getDeviceId(), "appVersion" to "1.0.0")
        assertEquals(sent, StubServer.feedbacks.single())
    }

    @Test
    fun feedbackRefusals() {
        val fb = openFeedback()
        online(false)
        fb.fill("内容", "13800138000")
        assertEquals("当前网络错误，请检查网络", ShadowToast.getTextOfLatestToast())
        online(true)
        // Waits 2.1 s of wall-clock time before the next submit; Thread.sleep moves real time, not
        // the looper's clock.
        Thread.sleep(2100)
        fb.fill("   ", "13800138000")
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100)
        // Ten digits, one short of the eleven-digit number above, so it is refused.
        fb.fill("内容", "1380013800")
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        // 200 characters reach the input limit, and the screen says so with a toast as the text
        // changes.
        fb.findViewById<EditText>(R.id.etContent).setText("琴".repeat(200))
        idle()
        assertEquals("已达到最大输入限制", ShadowToast.getTextOfLatestToast())
        // No refusal reaches the server, and the screen stays open.
        assertTrue(StubServer.feedbacks.isEmpty() && !fb.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun feedbackFieldsStandApartFromThePage() {
        val fb = openFeedback()
        idle()
        val shot = fb.window.decorView.run { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) } }
        listOf(R.id.etContent, R.id.etPhone).map { fb.findViewById<View>(it) }.forEach { field ->
            val at = IntArray(2).also { field.getLocationInWindow(it) }
            // Samples each field at its vertical middle in window coordinates.
            val y = at[1] + field.height / 2
            // the page beside the field, and the field's own empty right end
            assertNotEquals(shot.getPixel(at[0] - 4, y), shot.getPixel(at[0] + field.width - 6, y))
        }
    }

    @Test
    fun contactServiceCopiesNumber() {
        val fb = openFeedback()
        fb.findViewById<View>(R.id.tvContactService).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("123456789", dialog.findViewById<TextView>(R.id.tv_kf2).text.toString())
        dialog.findViewById<View>(R.id.tv_copy).performClick()
        idle()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0)
        assertEquals("123456789", clip.text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        // Copying also closes the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun revokeAgreementClearsConsentAndFinishesAll() {
        val mine = openMine()
        item(mine, "撤销同意用户协议").performClick()
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text
        // The dialog text names the app through its app_name string.
        assertTrue(text.contains(app.getString(R.string.app_name)))
        sure()
        idle()
        assertEquals("已撤销协议，3s后将自动退出应用", ShadowToast.getTextOfLatestToast())
        // Consent is still stored until the three-second delay runs out.
        assertTrue(isAgree())
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
        assertFalse(isAgree())
        // main is the screen openMine launched; finishing it too shows every activity was closed.
        assertTrue(mine.isFinishing && main.isFinishing)
    }

    @Test
    fun accountDeletionTakesTwoConfirmations() {
        val mine = openMine()
        item(mine, "账号注销").performClick()
        // The first dialog only warns; deletion needs a second confirmation.
        assertEquals("注销提示", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text)
        sure()
        idle()
        assertEquals("确认注销", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text)
        // While the second dialog waits, three seconds pass with nothing cleared and nothing
        // finished.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
        assertTrue(isAgree() && !mine.isFinishing)
        sure()
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
        assertEquals("已注销，3s后将自动退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(isAgree())
        assertTrue(mine.isFinishing && main.isFinishing)
    }

    @Test
    fun aboutUsShowsManifestVersion() {
        val mine = openMine()
        mine.findViewById<View>(R.id.gywm).performClick()
        val about: AboutUsActivity = startNext(mine)
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        // The screen shows the package's versionName with a "V" in front.
        assertEquals("V$version", about.findViewById<TextView>(R.id.tv_version).text.toString())
    }
}
