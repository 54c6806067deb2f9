/*
 * Binds each CountdownBean to an item_countdown row that shows how many days remain until the
 * bean's date, or how many have passed since it. daysUntil sets both today and the target date to
 * midnight and returns the signed day difference. convert chooses the "还有" or "已经" wording from
 * the sign of that difference. A shared ViewBinderHelper tracks each row's swipe layout by item id
 * so that only one row can be open at a time, and every bind reapplies lockDrag.
 */
package app.countdown.adapter

import android.annotation.SuppressLint
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.countdown.bean.CountdownBean
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 倒数日适配器
 *
 */
class CountdownAdapter : BaseQuickAdapter<CountdownBean, BaseViewHolder>(R.layout.item_countdown) {
    /**
     * One instance serves all rows and remembers each swipe layout's open state under the id
     * string that convert passes in.
     */
    var viewBinderHelper: ViewBinderHelper? = ViewBinderHelper()

    /**
     * convert reads this on each bind, so a change only reaches rows after they are rebound.
     */
    var lockDrag = false

    //达到一个只能打开其中一条item
    init {
        viewBinderHelper!!.setOpenOnlyOne(true)
        // Registering these ids routes taps on them to the adapter's item child click listener.
        addChildClickViewIds(R.id.countdown_ll_main)
        addChildClickViewIds(R.id.countdown_tv_top)
        addChildClickViewIds(R.id.countdown_tv_edit)
        addChildClickViewIds(R.id.countdown_tv_delete)
        addChildClickViewIds(R.id.countdown_cl_countdown)
    }

    /**
     * 计算当前日期距离另一个日期的天数(如果是过去的时间则相反)
     *
     * @param endString 结束日期（格式：“yyyy-MM-dd”）
     * @return 天数
     * @throws ParseException 日期格式解析异常
     */
    @SuppressLint("SimpleDateFormat")
    fun daysUntil(endString: String): Int {
        // 当前日期
        val start = Calendar.getInstance()
        start.time = Date()
        // Zeroing the time fields leaves only the calendar dates. Otherwise at 18:00, today's own
        // date would give -0.75 days and round to -1.
        start[Calendar.HOUR_OF_DAY] = 0
        start[Calendar.MINUTE] = 0
        start[Calendar.SECOND] = 0
        start[Calendar.MILLISECOND] = 0

        // 结束日期
        val endDate = SimpleDateFormat("yyyy-MM-dd").parse(endString)
        val end = Calendar.getInstance()
        end.time = endDate
        end[Calendar.HOUR_OF_DAY] = 0
        end[Calendar.MINUTE] = 0
        end[Calendar.SECOND] = 0
        end[Calendar.MILLISECOND] = 0


        // 计算天数
        val diffInMillis = end.time.time - start.time.time
        // Both calendars sit at midnight, so dividing by 86,400,000 ms gives whole days, e.g.
        // 172,800,000 ms becomes 2; rounding absorbs the hour a clock change adds or removes.
        return Math.round(diffInMillis / (1000.0 * 60 * 60 * 24)).toInt()
    }

    override fun convert(holder: BaseViewHolder, item: CountdownBean) {
        // The date string is built without zero padding, which daysUntil accepts.
        val days = daysUntil("${item.mYear}-${item.mMonth}-${item.mDay}")
        // Titles longer than five characters are cut down, e.g. "国庆节假期安排" becomes "国庆节假期...".
        val titleEnd = if (item.title.length <= 5) item.title else item.title.substring(0, 5) + "..."
        // A date of today gives 0 and takes the "还有" branch.
        if (days >= 0) {
            holder.setText(R.id.countdown_tv_title, "距离 $titleEnd 还有")
            holder.setText(R.id.countdown_tv_days, "${days}天")
        } else {
            holder.setText(R.id.countdown_tv_title, "距离 $titleEnd 已经")
            // Past dates come back negative, so the sign is flipped for display, e.g. -3 becomes
            // "3天".
            holder.setText(R.id.countdown_tv_days, "${-days}天")
        }
        holder.setText(R.id.countdown_tv_date, "${item.mYear}.${item.mMonth}.${item.mDay}")
        // Binding by id restores the open or closed state on recycled views. Two items with the
        // same id would share one state.
        viewBinderHelper!!.bind(
            holder.getView(R.id.countdown_countdown_swipe_layout),
            item.id.toString()
        )
        holder.getView<SwipeRevealLayout>(R.id.countdown_countdown_swipe_layout)
            .setLockDrag(lockDrag)
    }
}
