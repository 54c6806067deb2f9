/*
 * Tests the piano screen and the recordings tab. A touch on PianoKeyboardView must play the sample
 * of the key under it through SoundManager's SoundPool, and the scroll bar must shift which keys
 * are under the finger. Recording stops into a new entry listed first. Rename and delete act on
 * both the file and the stored entry. Entries are seeded with insert before launchMain(2), so the
 * recordings tab lists them when it is created. ShadowInstantSoundPool makes every sample report
 * loaded inside load(), so SoundManager's counting can be checked when loads finish synchronously.
 */
package com.qc.piano.hzqj.piano

import android.Manifest
import android.content.Context
import android.media.SoundPool
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.SoundManager
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.activity.MainActivity
import com.qc.piano.hzqj.idle
import com.qc.piano.hzqj.launchMain
import com.qc.piano.hzqj.open
import com.qc.piano.hzqj.piano.activity.PianoPlayActivity
import com.qc.piano.hzqj.piano.bean.RecordBean
import com.qc.piano.hzqj.piano.utils.getRecordList
import com.qc.piano.hzqj.piano.utils.insert
import com.qc.piano.hzqj.piano.widget.PianoKeyboardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A pool whose samples finish loading at once, before load() returns, as on a fast device. */
@Implements(SoundPool::class)
class ShadowInstantSoundPool : ShadowSoundPool() {
    /**
     * notifyResourceLoaded runs before load() returns, so the load listener fires before the
     * caller has the sample id.
     */
    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int =
        super.load(context, resId, priority).also { notifyResourceLoaded(resId, true) }
}

@RunWith(RobolectricTestRunner::class)
class PianoRecordTest {

    /**
     * Opens the piano from the home tab's tv_play, on a given main screen or a fresh one.
     */
    private fun openPiano(main: MainActivity = launchMain(1)): PianoPlayActivity = open(main, R.id.tv_play)

    private fun touch(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down and up share one timestamp, a tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
    }

    // Native graphics lays the window out as a device does: the top bar's status-bar inset lands
    // before the keyboard locks its size.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun touchPlaysTheKeyUnderIt_andScrollMovesTheKeys() {
        val activity = openPiano()
        val piano = activity.findViewById<PianoKeyboardView>(R.id.piano_view)
        // Reads SoundManager's private soundPool field by reflection, so the shadow can report
        // which resources were played.
        val pool = SoundManager::class.java.getDeclaredField("soundPool")
            .apply { isAccessible = true }.get(SoundManager) as SoundPool
        val played = shadowOf(pool).apply { clearPlayed() }
        // A white key is 45 dp wide. The width check shows the keyboard is narrower than its 52
        // white keys, so part of it must scroll into view.
        val whiteW = 45 * activity.resources.displayMetrics.density
        assertTrue(piano.width > 0 && piano.width < 52 * whiteW)

        // Near the bottom edge only white keys lie under the finger.
        touch(piano, whiteW / 2, piano.height - 5f)       // white key 0: A0
        assertTrue(played.wasResourcePlayed(R.raw.piano_1))
        // x = whiteW is the border between the first two white keys. At the top, the black key
        // covers it.
        touch(piano, whiteW, 5f)                          // first black key: A#0
        assertTrue(played.wasResourcePlayed(R.raw.piano_2))
        played.clearPlayed()
        touch(piano, whiteW + 2, piano.height * 0.65f)    // below the black keys (0.62 of the keyboard): B0
        assertTrue(played.wasResourcePlayed(R.raw.piano_3))
        // played is cleared before this touch, so this shows the black key did not sound at this
        // height.
        assertFalse(played.wasResourcePlayed(R.raw.piano_2))

        val seek = activity.findViewById<SeekBar>(R.id.sb_scroll)
        // Scrolling to the end brings the last white key to the right edge.
        seek.progress = seek.max
        played.clearPlayed()
        touch(piano, piano.width - whiteW / 2, piano.height - 5f) // last white key: C8
        assertTrue(played.wasResourcePlayed(R.raw.piano_88))
        assertFalse(played.wasResourcePlayed(R.raw.piano_1))
    }

    @Test @Config(shadows = [ShadowInstantSoundPool::class])
    fun samplesThatLoadAtOnceAreCounted_andAReloadAfterReleaseCountsAfresh() {
        // release() first, so preload starts from an empty pool whatever earlier tests loaded.
        val app = RuntimeEnvironment.getApplication()
        SoundManager.release()
        SoundManager.preload(app)
        assertTrue(SoundManager.isLoaded())
        SoundManager.release()
        SoundManager.preload(app)
        // After release and a second preload the count reads 88/88, not a total carried over from
        // the first load.
        assertEquals("加载进度: 88/88", SoundManager.getProgressText())
    }

    @Test
    fun recordingStopsIntoOneNewEntryOfTheRecordingsTab_newestFirst() {
        seed("older")
        // Granted before launch so recording can start without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = launchMain(1)
        val activity = openPiano(main)
        val record = activity.findViewById<TextView>(R.id.tv_record)
        record.performClick()
        idle()
        assertEquals("停止", record.text.toString())
        // Lets 600 ms of real time pass while recording runs.
        Thread.sleep(600)
        record.performClick()
        idle()
        assertEquals("录音已保存", ShadowToast.getTextOfLatestToast())
        activity.finish()

        val list = getRecordList()
        // The seeded entry plus one new one; a second stop must not add more.
        assertEquals(2, list.size)
        assertTrue(list[0].path.startsWith(activity.getExternalFilesDir(null)!!.path) && list[0].path.endsWith(".mp3"))
        main.findViewById<View>(R.id.tab_2).performClick()
        idle()
        assertEquals(File(list[0].path).name, recordRow(main, 0).findViewById<TextView>(R.id.tv_file_name).text.toString())
        // The new recording is listed first and the seeded one second.
        assertEquals("older.mp3", recordRow(main, 1).findViewById<TextView>(R.id.tv_file_name).text.toString())
    }

    private fun recordRow(main: MainActivity, pos: Int): View =
        main.findViewById<RecyclerView>(R.id.rv_audio_list).findViewHolderForAdapterPosition(pos)!!.itemView

    private fun seed(name: String): File {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "$name.mp3").apply { writeText("x") }
        // 65,000 is what the rename test expects to show as 00:01:05, that is one minute and five
        // seconds.
        insert(RecordBean(1, file.path, 65_000, "1B", 0))
        return file
    }

    @Test
    fun renameKeepsTheDialogOpenOnABlankName_andRenamesFileAndEntryOnAGoodOne() {
        val file = seed("old")
        val main = launchMain(2)
        idle()
        val row = recordRow(main, 0)
        assertEquals("old.mp3", row.findViewById<TextView>(R.id.tv_file_name).text.toString())
        assertEquals("00:01:05", row.findViewById<TextView>(R.id.tv_duration).text.toString())
        row.findViewById<View>(R.id.iv_more).performClick()
        row.findViewById<View>(R.id.tv_rename).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_name).setText("  ")
        // A blank name is refused with a toast, and the dialog stays open.
        dialog.findViewById<View>(R.id.bt_set).performClick()
        idle()
        assertEquals("请输入修改的名称", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.et_name).setText("new")
        dialog.findViewById<View>(R.id.bt_set).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals("重命名成功", ShadowToast.getTextOfLatestToast())
        val renamed = File(file.parent, "new.mp3")
        assertTrue(renamed.exists() && !file.exists())
        // The stored path now points at the renamed file, in the same directory.
        assertEquals(renamed.absolutePath, getRecordList()[0].path)
        assertEquals("new.mp3", recordRow(main, 0).findViewById<TextView>(R.id.tv_file_name).text.toString())
    }

    @Test
    fun deleteRemovesFileAndEntry() {
        val file = seed("gone")
        val main = launchMain(2)
        idle()
        recordRow(main, 0).findViewById<View>(R.id.iv_more).performClick()
        // The row is looked up again after iv_more, so the click reaches the bound row's
        // tv_delete.
        recordRow(main, 0).findViewById<View>(R.id.tv_delete).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_set).performClick()
        idle()
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertFalse(file.exists())
        assertTrue(getRecordList().isEmpty())
        val rv = main.findViewById<RecyclerView>(R.id.rv_audio_list)
        assertEquals(1, rv.adapter!!.itemCount) // the empty view
        // The one remaining item is the empty view, which has no tv_file_name.
        assertNull(rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_file_name))
    }
}
