/*
 * Abstract base for dialogs that inflate a subclass layout and size their window to a fraction of
 * the screen width. onCreate sets the content, clears the background, blocks cancelling, caches
 * the activity's display metrics and then calls initViews. onAttachedToWindow runs later and uses
 * the subclass ratio with those cached metrics to set the window width.
 */
package app.ui.base

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.Window
import com.qc.piano.hzqj.R

abstract class BaseDialog(context: Activity) : Dialog(context, R.style.BaseDialogTheme) {

    // 窗口宽度
    private var windowWidth: Int = 0
    private var displayMetrics: DisplayMetrics? = null

    // 屏幕宽度占比
    private var widthRatio: Float = 1f

    abstract val layoutId: Int

    abstract fun initViews()

    var activity: Activity? = null

    init {
        this.activity = context
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val window = this.window
        // Any value stored through setWidthRatio is replaced here by the subclass value on each
        // attach.
        widthRatio = computeWidthRatio()
        // A ratio of 0 gives wrap content; any other ratio multiplies the screen width, e.g. 1080
        // px at 0.8 gives 864. This relies on the metrics cached in onCreate.
        windowWidth = if (widthRatio == 0F) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            (displayMetrics!!.widthPixels * widthRatio).toInt()
        }
        val params = window!!.attributes
        params.width = windowWidth
        params.height =  ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = params

    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-positive id fails before any content is set.
        if (layoutId <= 0) {
            throw RuntimeException("layout resId undefind")
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉Dialog的标题，需要在setContentView前调用
        setContentView(layoutId)
        val window = this.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Neither the back key nor an outside touch closes the dialog, so subclasses must call
        // dismiss themselves.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        this.displayMetrics = activity!!.resources.displayMetrics
        initViews()
    }

    /**
     * 设置宽度占屏幕的比例
     */
    abstract fun computeWidthRatio(): Float

    fun getWidthRatio(): Float {
        return widthRatio
    }

    fun setWidthRatio(widthRatio: Float) {
        this.widthRatio = widthRatio
    }

    fun getWindowWidth(): Int {
        return windowWidth
    }

    fun getDisplayMetrics() : DisplayMetrics? {
        return displayMetrics
    }

    fun setWindowWidth(windowWidth: Int) {
        this.windowWidth = windowWidth
    }

    fun setDisplayMetrics(displayMetrics: DisplayMetrics?) {
        this.displayMetrics = displayMetrics
    }

}
