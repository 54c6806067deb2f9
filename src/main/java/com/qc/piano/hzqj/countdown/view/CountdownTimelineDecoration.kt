/*
 * Draws one vertical dashed line at a fixed x behind a RecyclerView's items. It runs from the top
 * of the first attached child, less its top margin, to the bottom of the last one.
 */
package com.qc.piano.hzqj.countdown.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView

class CountdownTimelineDecoration(context: Context, private val lineX: Float) :
    RecyclerView.ItemDecoration() {
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFC9B8F0.toInt()
        style = Paint.Style.STROKE
        // Sizes are in dp scaled by density: at density 3 the stroke is 4.5 px, with 12 px dashes
        // and 9 px gaps.
        strokeWidth = 1.5f * context.resources.displayMetrics.density
        pathEffect = DashPathEffect(
            floatArrayOf(4f * context.resources.displayMetrics.density, 3f * context.resources.displayMetrics.density),
            0f
        )
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        // 获取第一条item和最后一条item用于确定虚线的边界
        val firstItem = parent.getChildAt(0)
        // Only attached children are counted, so the line follows what is on screen and is redrawn
        // as the list scrolls.
        val lastItem = parent.getChildAt(childCount - 1)

        val params = firstItem.layoutParams as RecyclerView.LayoutParams

        // - 起点：第一项顶部，包含其上外边距
        val startY = (firstItem.top - params.topMargin).toFloat()

        // - 终点：最后一项底部
        val endY = lastItem.bottom.toFloat()

        if (endY <= startY) return

        c.drawLine(lineX, startY, lineX, endY, dashPaint)
    }
}
