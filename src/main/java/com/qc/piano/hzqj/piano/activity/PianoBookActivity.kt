/*
 * Shows a fixed list of eight piano books in a RecyclerView and opens PianoBookDetailActivity for
 * the tapped one, passing its id as "piano_book_id". The list is built when the activity is
 * constructed. initView then creates the adapter, attaches it, sets the click listener and finally
 * hands over the list.
 */
package com.qc.piano.hzqj.piano.activity

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import app.theory.adapter.PianoBookAdapter
import app.util.internalStartActivity
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.piano.bean.PianoBookBean

class PianoBookActivity: BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_piano_book

    var bookAdapter : PianoBookAdapter? = null

    /**
     * Each entry pairs an id from 1 to 8 with a cover image. Only the id reaches the detail
     * screen.
     */
    val books = mutableListOf<PianoBookBean>(
        PianoBookBean(1, R.mipmap.piano_book_1),
        PianoBookBean(2, R.mipmap.piano_book_2),
        PianoBookBean(3, R.mipmap.piano_book_3),
        PianoBookBean(4, R.mipmap.piano_book_4),
        PianoBookBean(5, R.mipmap.piano_book_5),
        PianoBookBean(6, R.mipmap.piano_book_6),
        PianoBookBean(7, R.mipmap.piano_book_7),
        PianoBookBean(8, R.mipmap.piano_book_8)
    )
    override fun initView() {
        // 设置顶部栏
        val topBar = findViewById<RelativeLayout>(R.id.rl_top)
        setupTopBar(topBar, true)
        
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackClick(it)
        }

        bookAdapter = PianoBookAdapter()
        findViewById<RecyclerView>(R.id.rv_books).adapter = bookAdapter
        // The adapter is assigned a few lines above, so the non-null assertions here and below
        // hold.
        bookAdapter!!.setOnItemClickListener { item ->
            internalStartActivity<PianoBookDetailActivity>(
                "piano_book_id" to item.id
            )
        }
        // The data is set last, after the adapter is attached and its click listener is in place.
        bookAdapter!!.setNewInstance(books)
    }
    /**
     * 返回按钮点击
     */
    fun onBackClick(view: View) {
        finish()
    }
}
