/*
 * Shows the wallpaper category screen and, on lazy load, wires six category views so that a click
 * opens WallpaperListActivity with that category's title in the "wallpaper_type" extra.
 * WallpaperListActivity matches the extra against the same title strings, so each literal here
 * must equal a branch there exactly. A title that matches no branch ends up in that activity's
 * CityScenery fallback.
 */
package com.qc.piano.hzqj.wallpaper

import android.content.Intent
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.extClick
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseFragment
import com.qc.piano.hzqj.wallpaper.activity.WallpaperListActivity

class WallpaperFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_wallpaper

    /**
     * All lookups use requireView(), which throws IllegalStateException if the fragment's view has
     * not been created yet or has already been destroyed.
     */
    override fun lazyLoad() {
        val topLayout = requireView().findViewById<RelativeLayout>(R.id.rl_top)
        setupTopBar(topLayout, false)

        requireView().findViewById<TextView>(R.id.iv_sun_moon).extClick {
            startActivity(
                Intent(requireActivity(), WallpaperListActivity::class.java)
                    .putExtra("wallpaper_type", "日月星辰")
            )
        }
        requireView().findViewById<TextView>(R.id.iv_flower).extClick {
            startActivity(
                Intent(requireActivity(), WallpaperListActivity::class.java)
                    .putExtra("wallpaper_type", "花花世界")
            )
        }
        // This view is fetched as an ImageView while the others are TextViews; the type argument
        // must match the layout's actual view class, or the cast throws ClassCastException.
        requireView().findViewById<ImageView>(R.id.iv_katong).extClick {
            startActivity(
                Intent(requireActivity(), WallpaperListActivity::class.java)
                    .putExtra("wallpaper_type", "卡通动漫")
            )
        }
        requireView().findViewById<TextView>(R.id.iv_geometry).extClick {
            startActivity(
                Intent(requireActivity(), WallpaperListActivity::class.java)
                    .putExtra("wallpaper_type", "几何抽象")
            )
        }
        requireView().findViewById<TextView>(R.id.iv_decoration).extClick {
            startActivity(
                Intent(requireActivity(), WallpaperListActivity::class.java)
                    .putExtra("wallpaper_type", "摆件静物")
            )
        }
        requireView().findViewById<TextView>(R.id.iv_girl).extClick {
            startActivity(
                Intent(requireActivity(), WallpaperListActivity::class.java)
                    .putExtra("wallpaper_type", "男神女神")
            )
        }
    }
}
