/*
 * Drives the countdown tab of MainActivity and AddCountdownActivity. launch stores the given
 * CountdownBeans through CountdownUtils and starts the main screen on tab 4. Tests then click,
 * drag and pick dates on the real views. The stored list (CountdownUtils.getCountdownList) and the
 * bound rows are compared with the expected titles, day counts and dates. Dates are built relative
 * to the current day, so the expectations hold on any run day. Where AddCountdownActivity is
 * opened, the tests pause and resume the main screen's controller around it so the list is read
 * again.
 */
package com.qc.piano.hzqj.countdown

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.countdown.dialog.SelectDateDialog
import app.util.setAgree
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.activity.MainActivity
import com.qc.piano.hzqj.countdown.bean.CountdownBean
import com.qc.piano.hzqj.countdown.utils.CountdownUtils
import com.qc.piano.hzqj.idle
import com.qc.piano.hzqj.startNext
import com.shawnlin.numberpicker.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Helpers build dates as offsets from today: day gives the Calendar, ymd gives a 1-based [year,
 * month, day], and date gives the dotted text a row shows.
 */
@RunWith(RobolectricTestRunner::class)
class CountdownTest {

    /**
     * Calendar.add carries over month and year ends, so an offset of +1 from a month's last day
     * lands on the next month's first.
     */
    private fun day(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
    /**
     * Calendar.MONTH is zero-based, hence + 1, so month values match NumberPicker and
     * SelectDateDialog input.
     */
    private fun ymd(days: Int) = day(days).run { listOf(get(Calendar.YEAR), get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH)) }
    /**
     * Joins the parts without zero padding, so a single-digit month or day stays one digit.
     */
    private fun date(days: Int) = ymd(days).joinToString(".")
    /**
     * Every seeded event carries the incident "事件".
     */
    private fun bean(id: Int, title: String, days: Int) = ymd(days).let { CountdownBean(id, title, it[0], it[1], it[2], "事件") }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = window.decorView.text(id)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun dialogClick(id: Int) = getLatestDialog().findViewById<View>(id).performClick()
    private fun titles() = CountdownUtils.getCountdownList().map { it.title }
    /**
     * Requires position i to be laid out and bound, or the !! throws.
     */
    private fun MainActivity.row(i: Int) =
        findViewById<RecyclerView>(R.id.countdown_rv_countdown).findViewHolderForAdapterPosition(i)!!.itemView

    // the countdown tab; its controller pauses and resumes the main screen around AddCountdownActivity
    private fun launch(vararg saved: CountdownBean) = run {
        // Stored consent keeps the agreement dialog from appearing over the screen.
        setAgree(true)
        saved.forEach { CountdownUtils.updateCountdown(it) }
        // Returns the controller, not the activity, so tests can pause, resume or destroy it.
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("selectTab", 4)).setup().also { idle() }
    }

    // a finger drag: down, past the touch slop, on to [to], up
    private fun drag(v: View, from: Float, to: Float, across: Boolean) {
        // All four events share one down time and are spaced 500 ms apart. The first move goes 20
        // px past the start to cross the touch slop.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to from - 20, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
            .forEachIndexed { i, (a, p) -> v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500L, a, if (across) p else 50f, if (across) 20f else p, 0)) }
    }

    @Test
    fun addedEventIsListedWithItsDayCount() {
        val ctl = launch(bean(5, "旧", -1))
        val main = ctl.get()
        main.click(R.id.countdown_iv_add)
        // Pausing the main screen before AddCountdownActivity starts lets ctl.resume() below
        // trigger the list reload, as on a device.
        ctl.pause()
        val add = startNext<AddCountdownActivity>(main)
        add.findViewById<EditText>(R.id.countdown_edt_title).setText("生日聚会快乐啊")
        // Save stays disabled until a date is confirmed, even with a title entered.
        assertFalse(add.findViewById<View>(R.id.countdown_iv_save).isEnabled)
        add.click(R.id.countdown_tv_date)
        // Sets year, month and day on the date dialog to ten days from today.
        listOf(R.id.countdown_set_year, R.id.countdown_set_month, R.id.countdown_set_day).zip(ymd(10))
            .forEach { (id, v) -> getLatestDialog().findViewById<NumberPicker>(id).value = v }
        dialogClick(R.id.countdown_tv_sure)
        assertTrue(add.findViewById<View>(R.id.countdown_iv_save).isEnabled)

        add.click(R.id.countdown_tv_incident)
        idle()
        val wheel = getLatestDialog().findViewById<View>(R.id.countdown_scroll_incident_select)
        // Rows are 44 dp; at density 2 that is 88 px.
        val rowHeight = (44 * wheel.resources.displayMetrics.density).toInt()
        // Drags up by the touch slop plus one row, moving the wheel one entry down. The assertion
        // expects that entry to be 生日.
        drag(wheel, 200f, 200f - ViewConfiguration.get(wheel.context).scaledTouchSlop - rowHeight, false)
        // Advances the looper a second so the wheel settles before its value is confirmed.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        dialogClick(R.id.countdown_tv_select_sure)
        assertEquals("生日", add.text(R.id.countdown_tv_incident))

        add.click(R.id.countdown_iv_save)
        assertTrue(add.isFinishing)
        ctl.resume()
        idle()
        // The new event is stored after the seeded one, with id 6 beside id 5.
        assertEquals(listOf("5旧事件", "6生日聚会快乐啊生日"), CountdownUtils.getCountdownList().map { "${it.id}${it.title}${it.mIncident}" })
        val rows = (0..1).map { i -> listOf(R.id.countdown_tv_title, R.id.countdown_tv_days, R.id.countdown_tv_date).map { main.row(i).text(it) } }
        // Past events read "已经" and future ones "还有", both with a positive day count. The
        // seven-character title shows its first five characters plus "...".
        assertEquals(listOf(listOf("距离 旧 已经", "1天", date(-1)), listOf("距离 生日聚会快... 还有", "10天", date(10))), rows)
    }

    @Test
    fun blankTitleIsRefused() {
        val main = launch().get()
        main.click(R.id.countdown_iv_add)
        val add = startNext<AddCountdownActivity>(main)
        add.findViewById<EditText>(R.id.countdown_edt_title).setText("   ")
        add.click(R.id.countdown_tv_date)
        // Confirms the date dialog's default, so the blank title is the only thing that can block
        // the save.
        dialogClick(R.id.countdown_tv_sure)
        add.click(R.id.countdown_iv_save)
        idle()
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)
        assertTrue(titles().isEmpty())
    }

    @Test
    fun editReplacesTheEvent() {
        val ctl = launch(bean(1, "甲", 3), bean(2, "乙", 7))
        val main = ctl.get()
        // Row 0 is 甲, the first stored event.
        main.row(0).findViewById<View>(R.id.countdown_tv_edit).performClick()
        ctl.pause()
        val add = startNext<AddCountdownActivity>(main)
        assertEquals(listOf("事件详情", "甲", date(3)), listOf(R.id.countdown_tv_title, R.id.countdown_edt_title, R.id.countdown_tv_date).map { add.text(it) })
        add.findViewById<EditText>(R.id.countdown_edt_title).setText("丙")
        add.click(R.id.countdown_iv_save)
        ctl.resume()
        idle()
        // The edited event keeps id 1 but moves to the end of the stored list, after 乙.
        assertEquals(listOf(2, 1), CountdownUtils.getCountdownList().map { it.id })
        assertEquals(listOf("乙", "丙"), titles())
        assertEquals("距离 丙 还有", main.row(1).text(R.id.countdown_tv_title))
    }

    @Test
    fun pinMovesFirstAndDeleteRemovesAfterConfirming() {
        val main = launch(bean(1, "甲", 3), bean(2, "乙", -5)).get()
        val row = main.row(1) as SwipeRevealLayout
        // A leftward drag from x=250 to x=20 opens the swipe layout to reveal the row's actions.
        drag(row, 250f, 20f, true)
        assertTrue(row.isOpened)
        row.findViewById<View>(R.id.countdown_tv_top).performClick()
        idle()
        // Pinning moves 乙 from position 1 to the front, in storage and on screen.
        assertEquals(listOf("乙", "甲"), titles())
        assertEquals("距离 乙 已经", main.row(0).text(R.id.countdown_tv_title))

        main.row(1).findViewById<View>(R.id.countdown_tv_delete).performClick()
        // Cancel leaves the list untouched; only the confirm button deletes.
        dialogClick(R.id.countdown_tv_cancel)
        assertEquals(listOf("乙", "甲"), titles())
        main.row(1).findViewById<View>(R.id.countdown_tv_delete).performClick()
        dialogClick(R.id.countdown_tv_sure)
        idle()
        assertEquals(listOf("乙"), titles())
        assertEquals(1, main.findViewById<RecyclerView>(R.id.countdown_rv_countdown).adapter!!.itemCount)
        // only a past event is left: the header shows its empty state and no countdown
        assertTrue(main.findViewById<View>(R.id.countdown_ll_countdown_empty).isShown)
        assertFalse(main.findViewById<View>(R.id.countdown_tv_countdown_time).isShown)
    }

    @Test
    fun headerCountsDownToNearestFutureEvent() {
        assertTrue(launch().get().findViewById<View>(R.id.countdown_ll_empty).isShown)
        // 丁 is today, 乙 is past and 甲 is 20 days away, so 丙 three days off is the one the header
        // must pick.
        val ctl = launch(bean(1, "甲", 20), bean(2, "乙", -5), bean(3, "丙", 3), bean(4, "丁", 0))
        val main = ctl.get()
        // Less than three whole days remain until 丙's date, so the time text starts with "2天".
        assertTrue(main.text(R.id.countdown_tv_countdown_time).startsWith("2天"))
        val weekday = SimpleDateFormat("EEEE", Locale.CHINA).format(day(3).time)
        // The date is followed by two spaces and the full weekday name in Chinese.
        assertEquals(date(3) + "  " + weekday, main.text(R.id.countdown_tv_countdown_date))
        assertFalse(main.findViewById<View>(R.id.countdown_ll_countdown_empty).isShown)
        // once the screen is gone its countdown stops ticking
        val time = main.findViewById<TextView>(R.id.countdown_tv_countdown_time)
        // After destroy, three seconds of looper time pass; unchanged text shows the ticking
        // stopped.
        ctl.pause().stop().destroy()
        val left = time.text.toString()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(left, time.text.toString())
    }

    @Test
    fun dayCountStaysWholeAcrossAClockChange() {
        // The default zone is process-wide, so the finally block restores it for later tests.
        val saved = TimeZone.getDefault()
        try {
            val zone = TimeZone.getTimeZone("America/New_York").also { TimeZone.setDefault(it) }
            // the day after the clocks go forward: the span from today holds a 23-hour day
            val days = 1 + (1..366).first { zone.getOffset(day(it).timeInMillis) > zone.getOffset(day(it - 1).timeInMillis) }
            val main = launch(bean(1, "春", days)).get()
            // The row must show a whole day count equal to the calendar-day offset.
            assertEquals("${days}天", main.row(0).text(R.id.countdown_tv_days))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun februaryHasLeapDayOnlyInLeapYears() {
        val main = launch().get()
        // Month 2 with day 1 opens February. 2100 is a century year not divisible by 400, so it
        // has 28 days; 2000 and 2024 have 29.
        val days = listOf(2100, 2000, 2024).map { year ->
            SelectDateDialog(main, year, 2, 1).apply { show() }.findViewById<NumberPicker>(R.id.countdown_set_day).maxValue
        }
        assertEquals(listOf(28, 29, 29), days)
        // the year wheel shows plain years, with no thousands separator
        val year = getLatestDialog().findViewById<NumberPicker>(R.id.countdown_set_year)
        // The latest dialog is the 2024 one. The picker's inner EditText shows its current value.
        assertEquals("2024", (0 until year.childCount).map { year.getChildAt(it) }.filterIsInstance<EditText>().single().text.toString())
    }

    // ImmersionBar pads each bar with the status bar's height; the bar's content sits centred below it
    @Test
    fun topBarsCentreTheirContentBelowTheStatusBar() {
        val main = launch().get()
        main.click(R.id.countdown_iv_add)
        val add = startNext<AddCountdownActivity>(main)
        // Runs the same check on both screens' top bars.
        listOf(main, add).map { it.findViewById<ViewGroup>(R.id.countdown_rl_top) }.forEach { bar ->
            assertTrue(bar.paddingTop > 0)
            (0 until bar.childCount).map { bar.getChildAt(it) }.forEach {
                // The middle of the area below the padding is (paddingTop + height) / 2. With
                // paddingTop 50 and height 150 that is 100, and each child's centre must be within
                // 1 px of it.
                assertEquals((bar.paddingTop + bar.height) / 2f, (it.top + it.bottom) / 2f, 1f)
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun closedRowShowsOnlyItsCard() {
        val row = launch(bean(1, "甲", 3)).get().row(0)
        val shot = Bitmap.createBitmap(row.width, row.height, Bitmap.Config.ARGB_8888)
        // Draws the whole row, including any strip behind the card that is not covered.
        row.draw(Canvas(shot))
        // no pixel of the red 删除 strip behind the card shows
        val red = (0 until row.width).flatMap { x -> (0 until row.height).map { y -> shot.getPixel(x, y) } }
            .count { Color.alpha(it) > 0 && Color.red(it) - Color.green(it) > 100 }
        assertEquals(0, red)
    }
}
