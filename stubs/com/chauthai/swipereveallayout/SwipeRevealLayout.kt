// Stand-in for SwipeRevealLayout (not served by a registry): a row whose last child (the main
// view) slides left on a horizontal drag to show the first child (the buttons) behind it.
package com.chauthai.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class SwipeRevealLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var startOffset = 0f
    private var dragging = false
    private var lockDrag = false

    /** Told when a drag leaves the row open (true) or closed (false). */
    internal var onDragStateChange: ((Boolean) -> Unit)? = null

    private val mainView get() = getChildAt(childCount - 1)
    private val secondaryView get() = getChildAt(0)

    val isOpened: Boolean get() = mainView.translationX != 0f

    fun setLockDrag(lock: Boolean) {
        lockDrag = lock
    }

    fun open(animation: Boolean) {
        mainView.translationX = -secondaryView.width.toFloat()
    }

    fun close(animation: Boolean) {
        mainView.translationX = 0f
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // the buttons sit at the right edge, under the main view
        val s = secondaryView
        s.layout(width - s.measuredWidth, s.top, width, s.bottom)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (lockDrag) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                startOffset = mainView.translationX
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (abs(ev.x - downX) > touchSlop) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (lockDrag) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                startOffset = mainView.translationX
            }
            MotionEvent.ACTION_MOVE -> mainView.translationX =
                (startOffset + ev.x - downX).coerceIn(-secondaryView.width.toFloat(), 0f)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                val open = mainView.translationX < -secondaryView.width / 2f
                if (open) open(true) else close(true)
                onDragStateChange?.invoke(open)
            }
        }
        return true
    }
}
