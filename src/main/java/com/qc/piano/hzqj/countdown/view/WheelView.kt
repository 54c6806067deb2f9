/*
 * A ScrollView whose single LinearLayout holds a blank padding row, the items, then another blank
 * row, all of one fixed height, so scrolling to index * itemHeight puts item index in the middle.
 * Lifting the finger starts settleCheck, which waits for the scroll to stop, snaps to the nearest
 * row, recolors the rows and calls the listener.
 */
package com.qc.piano.hzqj.countdown.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 滚轮选择：a vertical list of strings that snaps to the nearest item once a drag or fling stops
 * and reports the item in the middle row.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ScrollView(context, attrs) {

    abstract class OnWheelViewListener {
        abstract fun onSelected(selectedIndex: Int, item: String)
    }

    // 选中项上下各留的空行数
    private val offset = 1
    /**
     * 44dp in pixels, truncated; e.g. density 3 gives 132.
     */
    private val itemHeight = (44 * context.resources.displayMetrics.density).toInt()
    private val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var items: List<String> = emptyList()
    /**
     * Index into items, not into the padded rows; row i shows item i - offset.
     */
    private var selectedIndex = 0
    private var listener: OnWheelViewListener? = null

    // Polls until the scroll has stopped, then snaps to the nearest item and reports it
    private val settleCheck = object : Runnable {
        private var lastY = -1
        override fun run() {
            // Still moving since the last sample 50 ms ago, so check again later.
            if (scrollY != lastY) {
                lastY = scrollY
                postDelayed(this, 50)
                return
            }
            lastY = -1
            if (items.isEmpty()) return
            // Rounds to the nearest row, e.g. itemHeight 132 and scrollY 200 give (200 + 66) / 132
            // = 2, so the wheel snaps to 264.
            val index = ((scrollY + itemHeight / 2) / itemHeight).coerceIn(0, items.size - 1)
            if (scrollY != index * itemHeight) {
                // After the smooth scroll the check runs again and reports only once scrollY sits
                // exactly on the row.
                smoothScrollTo(0, index * itemHeight)
                postDelayed(this, 50)
                return
            }
            selectedIndex = index
            refreshItems()
            listener?.onSelected(index, items[index])
        }
    }

    init {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        addView(container)
    }

    fun setItems(list: List<String>) {
        items = list
        container.removeAllViews()
        // Padding rows let the first and last item reach the middle row; selectedIndex is kept as
        // it was.
        val rows = List(offset) { "" } + list + List(offset) { "" }
        for (row in rows) {
            container.addView(TextView(context).apply {
                text = row
                textSize = 18f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
            })
        }
        refreshItems()
    }

    fun setSelection(index: Int) {
        selectedIndex = index
        refreshItems()
        // Posted so the rows are laid out before scrolling
        post { scrollTo(0, selectedIndex * itemHeight) }
    }

    fun setOnWheelViewListener(listener: OnWheelViewListener?) {
        this.listener = listener
    }

    private fun refreshItems() {
        // Padding rows never match, since their i - offset is -1 or items.size.
        for (i in 0 until container.childCount) {
            (container.getChildAt(i) as TextView).setTextColor(
                if (i - offset == selectedIndex) Color.parseColor("#6C5CE7") else Color.parseColor("#999999")
            )
        }
    }

    // Shows the selected row with offset rows above and below it
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is forced to three rows, e.g. 3 * 132 = 396 px, whatever the parent offers.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY)
        )
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            // A fling may still be running after the lift; removing first keeps only one polling
            // chain alive.
            removeCallbacks(settleCheck)
            post(settleCheck)
        }
        return super.onTouchEvent(ev)
    }
}
