/*
 * Lets the user step through four instruments shown one at a time in a single image and open the
 * matching tuning screen. selectedIndex is the shared state: the left and right arrows move it
 * within 1..4 and call updateImage to redraw, and the tuning button picks its target from the same
 * value. Values 2 and 3 both open YkllAndBsActivity and are told apart only by the "type" extra.
 */
package com.qc.piano.hzqj.piano.activity

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.extClick
import app.util.internalStartActivity
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity

class MusicalMoreActivity : BaseActivity() {
    
    // 1：吉他 2：ykll 3：bs 4：sepjl
    var selectedIndex = 1
    
    override fun getLayoutId(): Int = R.layout.activity_musical_more
    
    override fun initView() {
        // 设置顶部栏
        val topBar = findViewById<RelativeLayout>(R.id.rl_top)
        setupTopBar(topBar, true)
        
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackClick(it)
        }
        
        // 左箭头按钮
        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            onPrevClick(it)
        }
        
        // 右箭头按钮
        findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            onNextClick(it)
        }
        
        // 进入调音页面按钮
        findViewById<TextView>(R.id.tv_into_tuning).extClick {
            // Index 2 sends "type" 1 and index 3 sends "type" 2, so the extra is one less than the
            // index. A value outside 1..4 matches no branch and starts nothing.
            when (selectedIndex) {
                1 -> {
                    internalStartActivity<GuitarActivity>()
                }
                2 -> {
                    internalStartActivity<YkllAndBsActivity>(
                        "type" to 1
                    )
                }
                3 -> {
                    internalStartActivity<YkllAndBsActivity>(
                        "type" to 2
                    )
                }
                4 -> {
                    internalStartActivity<SepjlActivity>()
                }
            }
        }
        
        // 初始化显示当前乐器图片
        updateImage()
    }
    
    /**
     * 更新图片显示
     */
    private fun updateImage() {
        // A value outside 1..4 matches no branch, so the previous image stays on screen.
        when (selectedIndex) {
            1 -> findViewById<ImageView>(R.id.iv_musical).setImageResource(R.mipmap.musical_guitar)
            2 -> findViewById<ImageView>(R.id.iv_musical).setImageResource(R.mipmap.musical_ykll)
            3 -> findViewById<ImageView>(R.id.iv_musical).setImageResource(R.mipmap.musical_bs)
            4 -> findViewById<ImageView>(R.id.iv_musical).setImageResource(R.mipmap.musical_sepjl)
        }
    }
    
    /**
     * 返回按钮点击
     */
    fun onBackClick(view: View) {
        finish()
    }
    
    /**
     * 下一个按钮点击
     */
    fun onNextClick(view: View) {
        // Upper bound: at 4 a click does nothing and the image is not redrawn; at 3 it moves to 4
        // and shows the last image.
        if (selectedIndex != 4) {
            selectedIndex++
            updateImage()
        }
    }
    
    /**
     * 上一个按钮点击
     */
    fun onPrevClick(view: View) {
        // Lower bound: at 1 a click does nothing; at 2 it moves back to 1 and shows the guitar
        // image again.
        if (selectedIndex != 1) {
            selectedIndex--
            updateImage()
        }
    }
}
