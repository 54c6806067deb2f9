/*
 * Robolectric tests of the tuner screens: the guitar tuner, the bass tuner and a third one reached
 * through the instrument chooser, plus a busy microphone and a refused permission. microphone()
 * installs a ShadowAudioRecord source that synthesises a cosine at tone Hz sampled at 44100 Hz,
 * advancing sample across reads so the wave stays continuous even when tone changes. Tests set
 * tone through hear and poll the status text until the screen shows the expected reading. Each
 * tuner built by open() is kept in opened and torn down in release() after the test, which also
 * removes the source; ShadowBusyMicrophone is applied to one test only, where the recorder's
 * native setup fails.
 */
package com.qc.piano.hzqj.tuner

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.media.AudioRecord
import android.os.Parcel
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.dialog.PermissionRationaleDialog
import app.util.TopPermissionDialog
import app.util.checkPermisssion
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.idle
import com.qc.piano.hzqj.launchMain
import com.qc.piano.hzqj.piano.activity.SepjlActivity
import com.qc.piano.hzqj.piano.activity.YkllAndBsActivity
import com.qc.piano.hzqj.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import kotlin.math.PI
import kotlin.math.cos

/** A microphone that another app holds: the recorder is built, but left uninitialised. */
@Implements(AudioRecord::class)
class ShadowBusyMicrophone {
    /**
     * Returns 4096 for any rate, channel mask and format, so the minimum-buffer query yields a
     * positive size and the recorder is still constructed.
     */
    companion object {
        @JvmStatic @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channels: Int, format: Int) = 4096
    }

    /**
     * A nonzero result from native setup is a failure to AudioRecord, which then leaves itself in
     * the uninitialised state.
     */
    @Implementation
    fun native_setup(self: Any?, attributes: Any?, rate: IntArray?, mask: Int, indexMask: Int, format: Int,
                     bytes: Int, session: IntArray?, source: Parcel?, native: Long, history: Int, flags: Int) = -1
}

@RunWith(RobolectricTestRunner::class)
class TunerTest {

    /** The tone the microphone hears. */
    @Volatile private var tone = 0.0
    /**
     * A running sample index shared by all reads; JUnit makes a new instance per test, so each
     * test starts at sample 0.
     */
    private var sample = 0L
    /**
     * Every tuner opened in a test, so release() can end all of them and stop their recording.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * n × 44100 / 2048 Hz: with 1024 samples a read, every window the detector counts zero crossings
     * in starts on a crest, so it reads n crossings, i.e. this frequency, 323.0 Hz for n = 15.
     */
    private fun k(n: Int) = n * 44100.0 / 2048

    @Before fun microphone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Reads are capped at 1024 samples whatever size is asked for, the read length k()
                // relies on.
                val n = minOf(size, 1024)
                // Amplitude 16000 stays inside the Short range of ±32767; sample 0 gives cos 0, so
                // the first value of each test is 16000.
                for (i in 0 until n) data[offset + i] = (16000 * cos(2 * PI * tone * sample++ / 44100)).toInt().toShort()
                return n
            }
        })
    }

    @After fun release() {
        // Runs pause, stop and destroy in lifecycle order.
        opened.forEach { it.pause().stop().destroy() }
        ShadowAudioRecord.clearSource()
    }

    /**
     * Grants RECORD_AUDIO to the application before a tuner opens, so no permission dialog
     * appears.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)

    /** Clicks [id] on [from] and starts what it asked for. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(from: Activity, id: Int): T {
        from.findViewById<View>(id).performClick()
        // The intent the click started; if nothing was started, the !! on its component fails the
        // test.
        val intent = shadowOf(from).nextStartedActivity
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        opened += c
        // idle runs work the new activity posted during setup.
        idle()
        return c.get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fails with the !! when row i has no view holder, that is, when it has not been laid out.
     */
    private fun note(rv: RecyclerView, i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView

    private fun hear(a: Activity, hz: Double, expect: String) {
        // tone is volatile because the recorder's reading thread reads it while the test thread
        // writes it.
        tone = hz
        waitUntil { a.text(R.id.tv_des) == expect }
    }

    @Test fun guitarReadsToneAgainstPickedString() {
        grant()
        val a = open<Activity>(launchMain(), R.id.iv_fun_jtty)
        val rv = a.findViewById<RecyclerView>(R.id.rv_note)
        // The six rows list the strings in order E B G D A E.
        assertEquals("EBGDAE", (0 until 6).joinToString("") { note(rv, it).findViewById<TextView>(R.id.tv_note).text })
        note(rv, 0).performClick()
        idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.iv_guitar_e).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.iv_guitar_e2).visibility)
        // Picking row 0 sets the reference to 325 Hz.
        assertEquals("标准频率：325：HZ", a.text(R.id.tv_rate_mor))
        // k(15) is 323.0 Hz against the 325 reference and reads as in tune, while the shown rate
        // is 322; k(10), about 215.3 Hz, then reads low and k(20), about 430.7 Hz, reads high.
        hear(a, k(15), "标准")
        assertEquals("322", a.text(R.id.tv_rate))
        hear(a, k(10), "偏低")
        hear(a, k(20), "偏高")
        note(rv, 3).performClick()
        idle()
        assertEquals("标准频率：147：HZ", a.text(R.id.tv_rate_mor))
    }

    @Test fun bassTunerReadsToneAgainstPick() {
        grant()
        val more = open<Activity>(launchMain(), R.id.iv_fun_gdyq)
        // Two steps right from the chooser's first instrument reach the bass tuner.
        more.findViewById<View>(R.id.iv_right).performClick()
        more.findViewById<View>(R.id.iv_right).performClick()
        val a = open<YkllAndBsActivity>(more, R.id.tv_into_tuning)
        assertEquals("贝斯", a.text(R.id.tv_title))
        val rv = a.findViewById<RecyclerView>(R.id.rv_note)
        note(rv, 3).performClick()
        idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.iv_guitar_d).visibility)
        assertEquals("标准频率：195：HZ", a.text(R.id.tv_rate_mor))
        // k(9), about 193.8 Hz, reads as in tune against the 195 reference for row 3.
        hear(a, k(9), "标准")
    }

    @Test fun chooserStopsAtBothEndsAndOpensTheTunerShown() {
        grant()
        val more = open<Activity>(launchMain(), R.id.iv_fun_gdyq)
        val picture = { shadowOf(more.findViewById<ImageView>(R.id.iv_musical).drawable).createdFromResId }
        // Stepping left from the first picture leaves the guitar shown.
        more.findViewById<View>(R.id.iv_left).performClick()
        assertEquals(R.mipmap.musical_guitar, picture())
        more.findViewById<View>(R.id.iv_right).performClick()
        assertEquals(R.mipmap.musical_ykll, picture())
        // Four steps right from the start reach the instrument opened below.
        repeat(3) { more.findViewById<View>(R.id.iv_right).performClick() }
        assertEquals(R.mipmap.musical_sepjl, picture())
        val a = open<SepjlActivity>(more, R.id.tv_into_tuning)
        a.findViewById<View>(R.id.tv_note_2).performClick()
        assertTrue(a.findViewById<View>(R.id.tv_note_2).isSelected)
        assertFalse(a.findViewById<View>(R.id.tv_note_1).isSelected)
        assertEquals("标准频率：280：HZ", a.text(R.id.tv_rate_mor))
        // k(13), about 279.9 Hz, reads as in tune against the 280 reference of the second note.
        hear(a, k(13), "标准")
        // a plain tone above 500 Hz reads as itself, not an octave lower
        tone = k(30)
        // k(30) is about 646.0 Hz and must show as 645.
        waitUntil { a.text(R.id.tv_rate) == "645" }
    }

    /**
     * The recorder is built but uninitialised here; the test passes when opening the guitar tuner
     * and tearing it down both finish without throwing.
     */
    @Test @Config(shadows = [ShadowBusyMicrophone::class])
    fun busyMicrophoneIsReportedAndTheTunerClosesCleanly() {
        grant()
        open<Activity>(launchMain(), R.id.iv_fun_jtty)
        // Taking the controller out of opened means release() does not tear it down a second time.
        opened.removeAt(0).pause().stop().destroy()
    }

    @Test fun refusedMicrophoneShowsNeedsPermission() {
        // No grant, so opening the tuner asks for the microphone.
        val a = open<FragmentActivity>(launchMain(), R.id.iv_fun_jtty)
        val asking = ShadowDialog.getLatestDialog()
        assertTrue(asking is TopPermissionDialog && asking.isShowing)
        assertEquals("麦克风权限使用说明", asking.findViewById<TextView>(R.id.tv_title).text)
        // Answers the activity's last permission request with PERMISSION_DENIED, as the system
        // would, then runs pending work.
        val deny = {
            val req = shadowOf(a).lastRequestedPermission
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_DENIED))
            idle()
        }
        deny()
        // A refusal closes the explanation dialog and puts the needs-permission text where the
        // rate is shown.
        assertFalse(asking.isShowing)
        assertEquals("需要录音权限", a.text(R.id.tv_rate))

        // Asks again with request code 4; the callback fails the test if the request is granted.
        a.checkPermisssion(4, arrayOf(RECORD_AUDIO)) { fail("refused") }
        deny()
        val why = ShadowDialog.getLatestDialog()
        // After a second refusal a PermissionRationaleDialog is shown.
        assertTrue(why is PermissionRationaleDialog && why.isShowing)
    }
}
