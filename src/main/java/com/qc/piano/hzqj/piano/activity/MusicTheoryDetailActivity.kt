/*
 * Shows one music-theory topic: initView reads the "theory_id" extra and sets the matching title
 * and background image. If the extra is missing, the id falls back to 1, so the first topic is
 * shown. The titles repeat those in MusicTheoryActivity's list and must be kept in sync by hand.
 */
package com.qc.piano.hzqj.piano.activity

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity

class MusicTheoryDetailActivity:BaseActivity() {


    /**
     * This holds the id read in initView, and that read replaces the starting value of 1 before it
     * is used.
     */
    var themeId = 1

    override fun getLayoutId(): Int = R.layout.activity_music_theory_detail

    /**
     * This is bound to iv_back by method reference; the View argument is not used.
     */
    fun onBackClicked(view: View){
        finish()
    }

    override fun initView() {
        setupTopBar(findViewById<RelativeLayout>(R.id.rl_top), true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this::onBackClicked)

        // The default of 1 applies whenever the launching intent has no "theory_id" extra.
        themeId = intent.getIntExtra("theory_id", 1)


        // There is no else branch, so an id outside 1 to 7 changes neither view. For example,
        // themeId 8 leaves the layout's own title text and image in place.
        when(themeId){
            1->{
                findViewById<TextView>(R.id.tv_title).text="五线谱、音符和加线"
                findViewById<ImageView>(R.id.iv_container).setImageResource(R.mipmap.music_theory_bg_1)
            }
            2->{
                findViewById<TextView>(R.id.tv_title).text="音符持续时间"
                findViewById<ImageView>(R.id.iv_container).setImageResource(R.mipmap.music_theory_bg_2)
            }

            3->{
                findViewById<TextView>(R.id.tv_title).text="小节和拍号"
                findViewById<ImageView>(R.id.iv_container).setImageResource(R.mipmap.music_theory_bg_3)
            }

            4->{
                findViewById<TextView>(R.id.tv_title).text="大调音阶"
                findViewById<ImageView>(R.id.iv_container).setImageResource(R.mipmap.music_theory_bg_4)
            }

            5->{
                findViewById<TextView>(R.id.tv_title).text="小调音阶"
                findViewById<ImageView>(R.id.iv_container).setImageResource(R.mipmap.music_theory_bg_5)
            }

            6->{
                findViewById<TextView>(R.id.tv_title).text="和弦简介"
                findViewById<ImageView>(R.id.iv_container).setImageResource(R.mipmap.music_theory_bg_6)
            }

            7->{
                findViewById<TextView>(R.id.tv_title).text="七和弦"
                findViewById<ImageView>(R.id.iv_container).setImageResource(R.mipmap.music_theory_bg_7)
            }


        }
    }
}
