/*
 * Shows a year/month/day picker dialog. initViews seeds the three NumberPickers with the given
 * values and uses today's date for any of them that is zero. It then caps the day picker at the
 * month's length and recomputes that cap whenever the year or month changes. Confirm reads the
 * pickers' current values and passes them to the listener, and cancel only dismisses.
 */
package app.countdown.dialog

import android.app.Activity
import android.widget.TextView
import app.ui.base.BaseDialog
import com.qc.piano.hzqj.R
import com.shawnlin.numberpicker.NumberPicker
import java.util.Calendar

/**
 * 选择日期的弹窗
 *
 */
class SelectDateDialog(
    activity: Activity,
    private val initYear: Int = 0,
    private val initMonth: Int = 0,
    private val initDay: Int = 0
) : BaseDialog(activity) {
    override val layoutId: Int = R.layout.dialog_select_countdown_date
    override fun computeWidthRatio(): Float = .8f
    /**
     * Captured when the dialog is built; its date fills any init value that is zero.
     */
    private val calendar = Calendar.getInstance()

    fun interface OnDateSelectListener {
        fun onDateSelected(year: Int, month: Int, day: Int)
    }

    private var dateSelectListener: OnDateSelectListener? = null

    fun setOnDateSelectListener(lisenter: OnDateSelectListener) {
        dateSelectListener = lisenter
    }

    override fun initViews() {
        with(
            findViewById<NumberPicker>(R.id.countdown_set_year)
        ) {
            setValue(if (initYear == 0) calendar.get(Calendar.YEAR) else initYear)
        }
        with(
            findViewById<NumberPicker>(R.id.countdown_set_month)
        ) {
            // Calendar.MONTH counts from zero, so March gives 2 + 1 = 3 on the 1 to 12 picker.
            setValue(if (initMonth == 0) calendar.get(Calendar.MONTH) + 1 else initMonth)
        }
        with(
            findViewById<NumberPicker>(R.id.countdown_set_day)
        ) {
            setValue(if (initDay == 0) calendar.get(Calendar.DAY_OF_MONTH) else initDay)
        }
        // Runs once after seeding so the cap matches the initial year and month, not only later
        // changes.
        updateDayRange()
        findViewById<NumberPicker>(R.id.countdown_set_year).setOnValueChangedListener { _, _, _ ->
            updateDayRange()
        }
        // The day picker has no listener because the day has no effect on the range.
        findViewById<NumberPicker>(R.id.countdown_set_month).setOnValueChangedListener { _, _, _ ->
            updateDayRange()
        }
        val tvSure = findViewById<TextView>(R.id.countdown_tv_sure)
        tvSure.setOnClickListener {
            // Values are read at click time, and the month is already 1-based.
            val year = findViewById<NumberPicker>(R.id.countdown_set_year).value
            val month = findViewById<NumberPicker>(R.id.countdown_set_month).value
            val day = findViewById<NumberPicker>(R.id.countdown_set_day).value
            dateSelectListener?.onDateSelected(year, month, day)
            dismiss()
        }
        val tvCancel = findViewById<TextView>(R.id.countdown_tv_cancel)
        tvCancel.setOnClickListener { dismiss() }
    }

    private fun updateDayRange() {
        val year = findViewById<NumberPicker>(R.id.countdown_set_year).value
        val month = findViewById<NumberPicker>(R.id.countdown_set_month).value
        val dayPicker = findViewById<NumberPicker>(R.id.countdown_set_day)
        // For example, February 2024 gives 29, February 2023 gives 28, and June gives 30.
        val daysInMonth = when (month) {
            // Leap years: divisible by 4, except centuries not divisible by 400 (1900, 2100).
            2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
        // Only the upper bound is set here; the minimum comes from the layout.
        dayPicker.maxValue = daysInMonth
    }
}
