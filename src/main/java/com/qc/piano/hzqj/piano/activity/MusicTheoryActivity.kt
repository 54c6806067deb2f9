/*
 * Lists seven fixed music-theory topics and opens the detail screen for the one tapped. initView
 * creates the adapter, attaches it to the RecyclerView and sets the click listener, and only then
 * hands it theoryItems. The tapped item's id is sent as "theory_id", and MusicTheoryDetailActivity
 * switches on that id. The ids here and the branches there must therefore stay in step.
 */
package com.qc.piano.hzqj.piano.activity

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView

import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.piano.bean.MusicTheoryBean

import app.theory.adapter.MusicTheoryAdapter

import app.util.internalStartActivity

class MusicTheoryActivity : BaseActivity() {

    /**
     * The ids run from 1 to 7 and match the when branches in MusicTheoryDetailActivity; a new id
     * needs a matching branch there.
     */
    private val theoryItems = mutableListOf(
        MusicTheoryBean(1, R.mipmap.music_theory_icon_1, "五线谱、音符和加线"),
        MusicTheoryBean(2, R.mipmap.music_theory_icon_2, "音符持续时间"),
        MusicTheoryBean(3, R.mipmap.music_theory_icon_3, "小节和拍号"),
        MusicTheoryBean(4, R.mipmap.music_theory_icon_4, "大调音阶"),
        MusicTheoryBean(5, R.mipmap.music_theory_icon_5, "小调音阶"),
        MusicTheoryBean(6, R.mipmap.music_theory_icon_6, "和弦简介"),
        MusicTheoryBean(7, R.mipmap.music_theory_icon_7, "七和弦"),
    )

    override fun getLayoutId(): Int = R.layout.activity_music_theory

    /**
     * This is nullable only because it is assigned in initView, so the later !! uses in that
     * method cannot fail.
     */
    var adapter: MusicTheoryAdapter? = null


    /**
     * This is used as a method reference for the back button's listener, which is why it takes a
     * View parameter it never reads.
     */
    fun onBackClicked(view: View) {

        finish()
    }

    override fun initView() {

        setupTopBar(findViewById<RelativeLayout>(R.id.rl_top), true)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this::onBackClicked)

        adapter = MusicTheoryAdapter()

        findViewById<RecyclerView>(R.id.rv_theory).adapter = adapter

        adapter!!.setItemClickListener {
            internalStartActivity<MusicTheoryDetailActivity>("theory_id" to it.id)
        }

        adapter!!.setNewInstance(theoryItems)
    }
}
