/*
 * Shows one wallpaper category as a two-column grid. initView first stores the category title from
 * the launching intent in wallpaperType, and then buildWallpaperList turns that title into ten
 * beans for the adapter. Tapping an item passes its bean to WallpaperSetActivity.
 */
package com.qc.piano.hzqj.wallpaper.activity

import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.wallpaper.WallpaperAdapter
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.wallpaper.bean.WallpaperBean

class WallpaperListActivity : BaseActivity() {

    private var wallpaperAdapter: WallpaperAdapter? = null
    private var wallpaperType = "日月星辰"

    override fun getLayoutId(): Int = R.layout.act_wallpaper_list

    /**
     * Maps the title to a category id and a remote folder name, then makes beans for indices 1 to
     * 10 whose image path is that folder plus the index. For example, "卡通动漫" gives id 5 and images
     * 1.jpg to 10.jpg under CartoonAnimation.
     */
    private fun buildWallpaperList(): MutableList<WallpaperBean> {
        // Category title -> category id and remote folder name
        val pair = when (wallpaperType) {
            "日月星辰" -> 0 to "SunMoonandStars"
            "花花世界" -> 1 to "HuahuaWorld"
            "男神女神" -> 4 to "GodsGoddesses"
            "摆件静物" -> 3 to "StillLife"
            "几何抽象" -> 2 to "GeometricAbstraction"
            "卡通动漫" -> 5 to "CartoonAnimation"
            else -> 6 to "CityScenery"
        }
        return (1..10).map { index ->
            WallpaperBean(pair.first, index, "", "https://icon.app-cdn.example/wallpaper-20250401/${pair.second}/$index.jpg")
        }.toMutableList()
    }

    override fun initView() {
        findViewById<RelativeLayout>(R.id.rl_wallpaper_list_top).let { setupTopBar(it, true) }

        // Must run before buildWallpaperList, which reads this field; a missing extra falls back
        // to the first category, so the title and the list still agree.
        wallpaperType = intent.getStringExtra("wallpaper_type") ?: "日月星辰"
        findViewById<TextView>(R.id.iv_wallpaper_list_title).text = wallpaperType
        findViewById<ImageView>(R.id.iv_wallpaper_list_back).setOnClickListener { finish() }

        findViewById<RecyclerView>(R.id.rv_wallpaper_list).apply {
            layoutManager = GridLayoutManager(this@WallpaperListActivity, 2)
            wallpaperAdapter = WallpaperAdapter().apply {
                onItemClick = { bean ->
                    WallpaperSetActivity.start(this@WallpaperListActivity, bean)
                }
            }
            adapter = wallpaperAdapter
        }

        val wallpaperList = buildWallpaperList()
        // wallpaperAdapter was assigned in the apply block above, so by this point it is never
        // null.
        wallpaperAdapter?.setList(wallpaperList)
    }
}
