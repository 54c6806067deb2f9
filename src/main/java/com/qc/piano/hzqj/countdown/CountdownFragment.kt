/*
 * Shows the saved countdown entries in a list and a header for the nearest future date. onResume
 * re-reads the store through CountdownUtils and rebuilds both parts. lazyLoad sets up the
 * RecyclerView, its timeline decoration, the adapter and the click handlers. Each row action
 * changes the stored data, then calls updateCountdownViews and closes that row's swipe layout.
 */
package com.qc.piano.hzqj.countdown

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.countdown.adapter.CountdownAdapter
import app.countdown.dialog.DeleteConfirmDialog
import app.core.lib.common.countdown.formatter.DateTextFormatter
import app.util.dp2px
import app.util.extClick
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseFragment
import com.qc.piano.hzqj.countdown.bean.CountdownBean
import com.qc.piano.hzqj.countdown.utils.CountdownUtils
import com.qc.piano.hzqj.countdown.view.CountdownTimelineDecoration
import kotlinx.android.synthetic.main.fragment_countdown.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class CountdownFragment : BaseFragment() {
    /**
     * Its pattern matches the strings built in the sort comparator, so it is used only to order
     * entries by date.
     */
    private val dateFormat = SimpleDateFormat("yyyy年MM月dd日")

    private var listAdapter: CountdownAdapter? = null

    override fun getLayoutId(): Int = R.layout.fragment_countdown

    // 距目标日期零点的毫秒数，已过去时为负数
    @SuppressLint("SimpleDateFormat")
    private fun millisUntilDate(dateStr: String): Long {
        val now = Calendar.getInstance()
        now.time = Date()
        val df = SimpleDateFormat("yyyy-MM-dd")
        val date = df.parse(dateStr) ?: return 0L
        val target = Calendar.getInstance()
        target.time = date
        // Clearing the time fields measures to the target day's midnight. For example, at 18:00
        // with a target of tomorrow, the result is 6 hours (21,600,000 ms). A target of today is
        // already negative.
        target.set(Calendar.HOUR_OF_DAY, 0)
        target.set(Calendar.MINUTE, 0)
        target.set(Calendar.SECOND, 0)
        target.set(Calendar.MILLISECOND, 0)
        return target.time.time - now.time.time
    }

    @SuppressLint("SetTextI18n")
    private fun updateCountdownViews() {
        // 获取当前保存的倒计时数据
        val cachedList = CountdownUtils.getCountdownList()
        // An empty store switches the whole screen to the empty layout. The header logic below is
        // then skipped.
        if (cachedList.isNotEmpty()) {
            countdown_ll_countdown.visibility = View.VISIBLE
            countdown_ll_empty.visibility = View.GONE
            // 更新适配器数据
            listAdapter?.setNewInstance(cachedList)
            // 按日期升序排列数据
            val sortedList = cachedList.sortedWith { a, b ->
                // 将日期字符串转换为时间戳再进行比较
                val dateA = dateFormat.parse("${a.mYear}年${a.mMonth}月${a.mDay}日")?.time ?: 0
                val dateB = dateFormat.parse("${b.mYear}年${b.mMonth}月${b.mDay}日")?.time ?: 0
                // The adapter above gets cachedList in stored order. This sorted copy only decides
                // which entry the header shows. A date that fails to parse counts as 0 and sorts
                // first.
                dateA.compareTo(dateB)
            }
            // 1. 过滤days<=0数据
            val filteredList = sortedList.filter {
                // Today's entries and past entries are dropped here. The header therefore never
                // counts toward a date at or before now.
                millisUntilDate("${it.mYear}-${it.mMonth}-${it.mDay}") > 0
            }.toMutableList()

            // 2. 设置第一个数据(最近一天的倒计时)
            if (filteredList.isNotEmpty()){
                countdown_tv_countdown_all.visibility = View.VISIBLE
                countdown_ll_countdown_date.visibility = View.VISIBLE
                countdown_ll_countdown_empty.visibility = View.GONE
                // After the ascending sort and the filter, index 0 is the nearest future date.
                val firstItem = filteredList[0]
                val millis = millisUntilDate("${firstItem.mYear}-${firstItem.mMonth}-${firstItem.mDay}")
                countdown_tv_countdown_time.setCDownDuration(millis)
                countdown_tv_countdown_date.text =  "${firstItem.mYear}.${firstItem.mMonth}.${firstItem.mDay}  "+DateTextFormatter.format(firstItem.mYear, firstItem.mMonth, firstItem.mDay)
            } else {
                // There are entries, but none is in the future. The list stays visible and only
                // the header switches to its empty state.
                countdown_tv_countdown_all.visibility = View.GONE
                countdown_ll_countdown_date.visibility = View.GONE
                countdown_ll_countdown_empty.visibility = View.VISIBLE
            }

        } else {
            countdown_ll_countdown.visibility = View.GONE
            countdown_ll_empty.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up entries added or edited in AddCountdownActivity.
        updateCountdownViews()
    }

    override fun lazyLoad() {
        setupTopBar(countdown_rl_top, true)

        val linearLayoutManager = object : LinearLayoutManager(context) {
            // The RecyclerView never scrolls vertically on its own.
            override fun canScrollVertically(): Boolean = false // 禁用 RecyclerView 的垂直滚动
        }

        // 设置 RecyclerView 的布局管理器
        countdown_rv_countdown.layoutManager = linearLayoutManager

        // Guards against stacking a second timeline decoration if lazyLoad runs again on the same
        // view.
        if (countdown_rv_countdown.itemDecorationCount == 0) {
            // 添加自定义的装饰器
            val lineWidth = dp2px(20f).toFloat()
            // The line width is converted from 20 dp to pixels before it is passed to the
            // decoration.
            countdown_rv_countdown.addItemDecoration(CountdownTimelineDecoration(requireContext(), lineWidth))
        }
        // 初始化适配器
        listAdapter = CountdownAdapter()
        countdown_rv_countdown.adapter = listAdapter
        // 加号跳转：无条件跳
        countdown_iv_add.extClick {
            // The add button opens the editor with a fresh CountdownBean.
            AddCountdownActivity.start(requireActivity(), CountdownBean())
        }
        listAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as CountdownBean

            when (view.id) {
                R.id.countdown_tv_top -> {
                    // The item goes back to the store through addCountdown. The views are then
                    // rebuilt from the store.
                    CountdownUtils.addCountdown(item)
                    updateCountdownViews()
                    // The row's swipe layout is closed using the item's id as a string key.
                    listAdapter?.viewBinderHelper?.closeLayout(item.id.toString())
                }
                R.id.countdown_tv_edit -> {
                    AddCountdownActivity.start(requireActivity(),item)
                    listAdapter?.viewBinderHelper?.closeLayout(item.id.toString())
                }
                R.id.countdown_tv_delete -> {
                    DeleteConfirmDialog(requireActivity()).setOnDeleteListener(object:
                        DeleteConfirmDialog.OnDeleteListener{
                            override fun onDeleteConfirmed() {
                                // The entry is removed only after the dialog confirms. The list is
                                // then rebuilt from the remaining entries.
                                CountdownUtils.removeCountdown(item)
                                updateCountdownViews()
                                listAdapter?.viewBinderHelper?.closeLayout(item.id.toString())
                            }
                        }).show()

                }
            }
        }
    }

}
