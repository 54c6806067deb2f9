/*
 * Draws a horizontally scrollable 52-white-key piano keyboard, turns touches into key presses that
 * play sounds through SoundManager, and reports them to an optional Listener. updateRects computes
 * the layout from the white key width, the view height and scrollXFloat, and both drawing and hit
 * testing read the resulting whiteRects and blackRects lists, so any change of scroll or size must
 * call updateRects before invalidate. Pixel sizes are fixed once, by a runnable posted from
 * onSizeChanged, and only after that does readyToDraw let onDraw paint. Touch down and move go
 * through handleKeyPress, which tracks one held key and switches it as the finger slides; up or
 * cancel clears all pressed keys.
 */
package com.qc.piano.hzqj.piano.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import app.audio.SoundManager
import com.qc.piano.hzqj.R
import kotlin.math.max

class PianoKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * For black keys, the index passed in is the key's running black-key number from blackRects,
     * not a white index, despite the parameter name.
     */
    interface Listener {
        fun onKeyDown(isBlack: Boolean, whiteIndex: Int)
        /**
         * The default does nothing, so implementers may handle only presses.
         */
        fun onKeyUp(isBlack: Boolean, whiteIndex: Int) {}
    }

    private var listener: Listener? = null

    fun setListener(l: Listener?) {
        listener = l
    }
    
    // 滑动相关 - 使用浮点数支持精确滑动
    private var scrollXFloat = 0f
    /**
     * Maps a 0..1 fraction onto the scrollable range and clamps values outside it. With 90px keys
     * on a 1080px view, the range is 52*90-1080 = 3600, so 0.5 scrolls to 1800. The rectangles are
     * rebuilt at once so that touches match what is drawn.
     */
    fun setScrollProgress(progress: Float) {
        val p = progress.coerceIn(0f, 1f)
        val maxScroll = getMaxScrollX()
        scrollXFloat = p * maxScroll  // 保持浮点数精度
        updateRects()
        invalidate()
    }
    
    // 按键规格
    private val whiteKeyCount = 52  // 52个白键 (A2-C5，完整88键)
    /**
     * Converted to pixels through dp(); the content width is whiteKeyCount times this value.
     */
    private val whiteKeyWidthDp = 45f  // 每个白键宽度（dp）
    /**
     * Black key width as a fraction of the white key width, and black key height as a fraction of
     * the view height.
     */
    private val blackWidthRatio = 0.6f
    private val blackHeightRatio = 0.62f

    // 缓存像素尺寸，锁定后不再变动
    private var metricsLocked = false
    /**
     * Filled once by lockMetricsIfNeeded; while metricsLocked is false, the getters below fall
     * back to live values.
     */
    private var cachedWhiteKeyWidthPx = 0f
    private var cachedBlackKeyWidth = 0f
    private var cachedViewHeight = 0f
    private var cachedBlackKeyHeight = 0f
    private var cachedNoteTextY = 0f
    
    // 黑键位图缓存
    private var blackKeyBitmap: Bitmap? = null
    
    // Paints
    private val whiteFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
    }
    private val whitePressedFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCCCCCC.toInt()  // 白键按下时的灰白色
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCCCCCC.toInt()  // 边框颜色
    }
    private val blackPressedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        alpha = 128  // 50% 透明度，白键颜色会透过来
    }
    private val noteTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF000000.toInt()  // 黑色音符文字
        textAlign = Paint.Align.CENTER
    }
    
    // 白键音符名称映射
    private val noteLabels = mapOf(
        0 to "A2", 1 to "B2",
        2 to "C1", 3 to "D1", 4 to "E1", 5 to "F1", 6 to "G1",
        7 to "A1", 8 to "B1",
        9 to "C", 10 to "D", 11 to "E", 12 to "F", 13 to "G",
        14 to "A", 15 to "B",
        16 to "c", 17 to "d", 18 to "e", 19 to "f", 20 to "g",
        21 to "a", 22 to "b",
        23 to "c'", 24 to "d'", 25 to "e'", 26 to "f'", 27 to "g'",
        28 to "a'", 29 to "b'",
        30 to "c²", 31 to "d²", 32 to "e²", 33 to "f²", 34 to "g²",
        35 to "a²", 36 to "b²",
        37 to "c³", 38 to "d³", 39 to "e³", 40 to "f³", 41 to "g³",
        42 to "a³", 43 to "b³",
        44 to "c⁴", 45 to "d⁴", 46 to "e⁴", 47 to "f⁴", 48 to "g⁴",
        49 to "a⁴", 50 to "b⁴", 51 to "c⁵"
    )
    
    // 矩形
    private val whiteRects = ArrayList<RectF>(whiteKeyCount)
    /**
     * The Int is the black key's left-to-right running number (0..35), used for pressed state and
     * sound lookup.
     */
    private val blackRects = ArrayList<Pair<Int, RectF>>()  // <黑键索引, 矩形>
    
    // 按键状态
    private val pressedKeys = HashSet<Int>()
    /**
     * pressedKeys holds white indices and pressedBlackKeys holds black running numbers; onDraw
     * reads both to choose fills.
     */
    private val pressedBlackKeys = HashSet<Int>()
    
    // 标志：视图是否准备好绘制
    private var readyToDraw = false

    // 使用 post 确保布局稳定后再锁定度量并绘制
    private val layoutStableRunnable = Runnable {
        // Does nothing while the view has no size; onSizeChanged posts the runnable again on the
        // next non-zero size.
        if (width > 0 && height > 0) {
            lockMetricsIfNeeded()
            updateRects()
            readyToDraw = true
            invalidate()
        }
    }

    // 记录上一次触摸的按键索引，用于滑动时切换音符
    private var lastPressedKey: Int = -1
    /**
     * A value of -1 means no key. At most one of the two holds a key, because handleKeyPress
     * resets the other whenever it sets one.
     */
    private var lastPressedBlackKey: Int = -1

    /**
     * For example, 45dp at density 2.0 gives 90px.
     */
    private fun dp(v: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics
    )
    
    fun attachSoundPool(maxStreams: Int = 6) {
        // 这里只输出 SoundManager 状态
        Log.d("PianoKeyboardView", "SoundManager 状态: ${SoundManager.isLoaded()}")
    }
    
    fun releaseSoundPool() {
    }
    
    private fun getContentWidth(): Float = whiteKeyCount * whiteKeyWidthPx()
    
    /**
     * Never negative: when every key fits in the view, the keyboard cannot scroll. Before layout,
     * width is 0, so the range equals the full content width.
     */
    private fun getMaxScrollX(): Float = max(0f, getContentWidth() - getViewportWidth())
    
    private fun getViewportWidth(): Float = width.toFloat()

    /**
     * Once metrics are locked, the cached values win, so later changes of density or height no
     * longer resize the keys.
     */
    private fun whiteKeyWidthPx(): Float =
        if (metricsLocked) cachedWhiteKeyWidthPx else dp(whiteKeyWidthDp)

    private fun viewHeightPx(): Float =
        if (metricsLocked) cachedViewHeight else height.toFloat()

    // 黑键位图（只加载一次）
    private fun getBlackKeyBitmap(): Bitmap =
        blackKeyBitmap ?: BitmapFactory.decodeResource(
            resources,
            R.mipmap.black_key_big,
            BitmapFactory.Options().apply {
                // 使用原始图片尺寸，不做缩放
                inScaled = false
            }
        ).also { blackKeyBitmap = it }

    /**
     * Before locking, each new size cancels any pending runnable and posts a fresh one, so metrics
     * are taken from the size that holds once layout settles, and drawing pauses meanwhile. After
     * locking, only the rectangles are rebuilt, still using the cached height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            // 度量未锁定时，等布局稳定后再锁定
            if (!metricsLocked) {
                readyToDraw = false
                removeCallbacks(layoutStableRunnable)
                post(layoutStableRunnable)
            } else {
                // 度量已锁定，直接更新矩形位置
                updateRects()
                invalidate()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Takes effect at most once per view. The order matters: cachedNoteTextY depends on the text
     * size set just before it.
     */
    private fun lockMetricsIfNeeded() {
        if (metricsLocked) return
        cachedWhiteKeyWidthPx = dp(whiteKeyWidthDp)
        cachedBlackKeyWidth = cachedWhiteKeyWidthPx * blackWidthRatio
        cachedViewHeight = height.toFloat()
        cachedBlackKeyHeight = cachedViewHeight * blackHeightRatio
        // 固定画笔尺寸
        linePaint.strokeWidth = dp(0.75f)
        noteTextPaint.textSize = dp(13f)  // 音符文字大小
        // 预计算音符文字的 Y 坐标
        cachedNoteTextY = cachedViewHeight - dp(10f) - noteTextPaint.descent()
        // 注意：readyToDraw 在 updateRects 完成后设置
        metricsLocked = true
    }

    /**
     * Rebuilds both lists from scratch, including keys scrolled off screen. Those get negative or
     * large x values, so list positions always match key indices.
     */
    private fun updateRects() {
        val whiteW = whiteKeyWidthPx()
        val h = viewHeightPx()
        val blackW = if (metricsLocked) cachedBlackKeyWidth else whiteW * blackWidthRatio
        val blackH = if (metricsLocked) cachedBlackKeyHeight else h * blackHeightRatio
        
        whiteRects.clear()
        blackRects.clear()
        
        // 白键矩形使用浮点数计算
        for (i in 0 until whiteKeyCount) {
            val left = i * whiteW - scrollXFloat  // 直接减去浮点数
            val right = left + whiteW
            whiteRects.add(RectF(left, 0f, right, h))
        }
        
        // 创建黑键矩形
        var blackIndex = 0
        // Stops one key short because the last white key has no neighbour to its right. With 52
        // whites this yields 36 black keys, which is the length of the black sound table.
        for (w in 0 until whiteKeyCount - 1) {
            if (hasSharpAfterWhite(w)) {
                // 黑键矩形使用浮点数计算
                val cx = (w + 1) * whiteW - scrollXFloat  // 直接减去浮点数
                val left = cx - blackW / 2f
                val right = left + blackW
                blackRects.add(blackIndex to RectF(left, 0f, right, blackH))
                blackIndex++
            }
        }
    }
    
    // 每7个白键一组 A-B-C-D-E-F-G，判断该白键后是否有黑键
    private fun hasSharpAfterWhite(whiteIdx: Int): Boolean {
        // Index 0 starts a group. Index 9 gives mod 2 and has a black key after it, while index 1
        // (mod 1) and index 4 (mod 4) have none.
        val mod = whiteIdx % 7
        // A, C, D, F, G 后有升号
        return mod == 0 || mod == 2 || mod == 3 || mod == 5 || mod == 6
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // 未准备好或白键宽度为0时不绘制
        if (!readyToDraw || whiteKeyWidthPx() <= 0f) return
        
        // Drawing order is white fills, borders, black bitmaps, then labels, so black keys cover
        // the borders beneath them.
        val h = viewHeightPx()
        
        // 绘制白键
        for (i in 0 until whiteKeyCount) {
            val r = whiteRects.getOrNull(i) ?: continue
            val fill = if (pressedKeys.contains(i)) whitePressedFill else whiteFill
            canvas.drawRect(r, fill)
        }
        
        // 绘制边框
        val whiteW = whiteKeyWidthPx()
        // The inclusive range draws whiteKeyCount+1 lines, so the right edge of the last key also
        // gets a border.
        for (i in 0..whiteKeyCount) {
            val x = i * whiteW - scrollXFloat  // 直接减去浮点数
            canvas.drawLine(x, 0f, x, h, linePaint)
        }

        // 绘制黑键（使用位图）
        val bitmap = getBlackKeyBitmap()
        val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
        // Pressed black keys use the half-alpha paint, which lets the white fill underneath show
        // through.
        blackRects.forEach { (pianoIndex, r) ->
            if (pressedBlackKeys.contains(pianoIndex)) {
                // 按下时：半透明绘制，白键颜色透出
                canvas.save()
                canvas.drawBitmap(bitmap, srcRect, r, blackPressedPaint)
                canvas.restore()
            } else {
                // 普通状态：原样绘制黑键图片
                canvas.drawBitmap(bitmap, srcRect, r, null)
            }
        }

        // 绘制音符文字（使用预计算的 Y 坐标）
        for (i in 0 until whiteKeyCount) {
            val noteLabel = noteLabels[i] ?: continue
            val r = whiteRects.getOrNull(i) ?: continue
            val centerX = r.centerX()
            canvas.drawText(noteLabel, centerX, cachedNoteTextY, noteTextPaint)
        }

    }

    /**
     * A point exactly on a shared edge belongs to the key on its right, because RectF.contains
     * excludes the right edge.
     */
    private fun hitWhite(x: Float, y: Float): Int {
        for (i in whiteRects.indices) {
            if (whiteRects[i].contains(x, y)) return i
        }
        return -1
    }
    
    private fun hitBlack(x: Float, y: Float): Int {
        for ((pianoIdx, r) in blackRects) {
            if (r.contains(x, y)) return pianoIdx
        }
        return -1
    }

    /**
     * Returns the value passed to SoundManager.play for a white key; indices past the table fall
     * back to 88. The array is rebuilt on every call.
     */
    private fun getWhiteKeySoundIndex(whiteIndex: Int): Int {
        val whiteKeySoundMap = intArrayOf(
            1, 3, 4, 6, 8, 9, 11, 13, 15, 16, 18, 20, 21,
            23, 25, 27, 28, 30, 32, 33, 35, 37, 39, 40, 42, 44,
            45, 47, 49, 51, 52, 54, 56, 57, 59, 61, 63, 64, 66,
            68, 69, 71, 73, 75, 76, 78, 80, 81, 83, 85, 87, 88
        )
        return if (whiteIndex < whiteKeySoundMap.size) whiteKeySoundMap[whiteIndex] else 88
    }
    
    /**
     * Same lookup for black running numbers, with 86 as the fallback past the table.
     */
    private fun getBlackKeySoundIndex(blackIndex: Int): Int {
        val blackKeySoundMap = intArrayOf(
            2, 5, 7, 10, 12, 14, 17, 19, 22, 24, 26, 29, 31,
            34, 36, 38, 41, 43, 46, 48, 50, 53, 55, 58, 60, 62,
            65, 67, 70, 72, 74, 77, 79, 82, 84, 86
        )
        return if (blackIndex < blackKeySoundMap.size) blackKeySoundMap[blackIndex] else 86
    }

    /**
     * Marks the key, repaints, notifies the listener, then plays the sound. It releases no other
     * key; handleKeyPress does that before calling.
     */
    private fun pressWhite(idx: Int) {
        pressedKeys.add(idx)
        invalidate()
        listener?.onKeyDown(false, idx)
        
        val soundIndex = getWhiteKeySoundIndex(idx)
        if (soundIndex <= 88) {
            Log.d("PianoKeyboardView", "Playing white key $idx, soundIndex=$soundIndex")
            SoundManager.play(soundIndex)
        }
    }
    
    private fun pressBlack(blackIndex: Int) {
        pressedBlackKeys.add(blackIndex)
        invalidate()
        listener?.onKeyDown(true, blackIndex)
        
        val soundIndex = getBlackKeySoundIndex(blackIndex)
        if (soundIndex <= 88) {
            Log.d("PianoKeyboardView", "Playing black key $blackIndex, soundIndex=$soundIndex")
            SoundManager.play(soundIndex)
        }
    }

    /**
     * Black keys are tested first because their rectangles overlap the top of the white ones, and
     * a touch in the overlap must go to the black key. Sliding within the same key does nothing,
     * so the sound plays once per key entered.
     */
    private fun handleKeyPress(x: Float, y: Float) {
        // 先检查黑键
        val black = hitBlack(x, y)
        if (black != -1) {
            // 如果滑动到了新的音符
            if (black != lastPressedBlackKey) {
                // 释放上一个按键
                if (lastPressedKey != -1) {
                    // Releasing the previous key only removes it from the pressed set; no onKeyUp
                    // is sent, and the repaint comes from the press that follows.
                    pressedKeys.remove(lastPressedKey)
                }
                if (lastPressedBlackKey != -1) {
                    pressedBlackKeys.remove(lastPressedBlackKey)
                }
                
                // 按下新的黑键
                pressBlack(black)
                lastPressedBlackKey = black
                lastPressedKey = -1
            }
            return
        }
        
        // 然后检查白键
        val white = hitWhite(x, y)
        if (white != -1) {
            // 如果滑动到了新的音符
            if (white != lastPressedKey) {
                // 释放上一个按键
                if (lastPressedKey != -1) {
                    pressedKeys.remove(lastPressedKey)
                }
                if (lastPressedBlackKey != -1) {
                    pressedBlackKeys.remove(lastPressedBlackKey)
                }
                
                // 按下新的白键
                pressWhite(white)
                lastPressedKey = white
                lastPressedBlackKey = -1
            }
            return
        }
        
        // 如果既没有按到黑键也没有按到白键，释放所有按键
        if (lastPressedKey != -1 || lastPressedBlackKey != -1) {
            pressedKeys.clear()
            pressedBlackKeys.clear()
            lastPressedKey = -1
            lastPressedBlackKey = -1
            invalidate()
        }
    }

    /**
     * Returning true on down keeps the following move and up events coming to this view. Only the
     * primary pointer's position is read, and other actions fall through to super.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 按下时，处理第一个按键
                handleKeyPress(x, y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // 滑动时，动态切换音符
                handleKeyPress(x, y)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 释放所有按键
                pressedKeys.clear()
                pressedBlackKeys.clear()
                lastPressedKey = -1
                lastPressedBlackKey = -1
                invalidate()
                // Sent once per gesture, with isBlack false and index -1, rather than once for the
                // key that was held.
                listener?.onKeyUp(false, -1)
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
