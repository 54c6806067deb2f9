package app.core.lib.common.countdown.formatter

import java.util.Calendar

/**
 * The text shown after a countdown date: its day of the week.
 */
object DateTextFormatter {
    private val weekDays = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")

    /**
     * Months count 1-12, e.g. format(2025, 1, 1) gives "星期三".
     */
    fun format(year: Int, month: Int, day: Int): String {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(year, month - 1, day)
        return weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]
    }
}
