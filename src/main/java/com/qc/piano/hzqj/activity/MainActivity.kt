/*
 * Hosts four tabs that share the container fl_container: picking a tab hides every fragment
 * created so far, then shows or adds the chosen one in one transaction, and restyles the tab bar
 * and status bar. Each fragment is created only when its tab is first picked, and is added under a
 * fixed tag so that after recreation the restored instance is looked up instead of added again.
 * onCreate keeps the saved bundle, and initView reads it once to choose between restoring (bundle
 * index, restoreFragments, updateTabUi) and a fresh start (intent extra, selectTab). selectedTab
 * is written out in onSaveInstanceState, and onNewIntent can switch tabs later.
 */
package com.qc.piano.hzqj.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.util.showShortToast
import com.gyf.immersionbar.ImmersionBar
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.countdown.CountdownFragment
import com.qc.piano.hzqj.piano.AudioListFragment
import com.qc.piano.hzqj.piano.PianoHomeFragment
import com.qc.piano.hzqj.wallpaper.WallpaperFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    // The tags must not change, because restoreFragments finds the fragments again by these
    // strings after recreation.
    companion object {
        const val KEY_SELECTED_TAB = "selected_tab"
        const val TAG_HOME = "tag_home"
        const val TAG_AUDIO = "tag_audio"
        const val TAG_COUNTDOWN = "tag_countdown"
        const val TAG_WALLPAPER = "tag_wallpaper"
    }

    // Tab index from 1 to 4; 1 is the home tab and the default.
    private var selectedTab = 1
    private var pianoHomeFragment: PianoHomeFragment? = null
    private var audioListFragment: AudioListFragment? = null
    private var wallpaperFragment: WallpaperFragment? = null
    private var countdownFragment: CountdownFragment? = null
    // Time in milliseconds of the last back press that showed the exit toast; 0 means none yet.
    private var lastBackPressTime = 0L
    // Holds the bundle given to onCreate until initView reads it and clears it.
    private var savedBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        savedBundle = savedInstanceState
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        val bundle = savedBundle
        // Cleared so that only the first initView after onCreate takes the restore path.
        savedBundle = null

        if (bundle != null) {
            // Restore state without re-adding fragments
            selectedTab = bundle.getInt(KEY_SELECTED_TAB, 1)
            // On restore, no transaction runs; the references are only fetched again, since
            // selectTab would add a second copy of any fragment whose reference is still null.
            restoreFragments()
            updateTabUi()
        } else {
            // A missing, zero or negative extra gives tab 1; for example, an extra of 3 opens tab
            // 3.
            selectedTab = intent.getIntExtra("selectTab", 0).let { if (it > 0) it else 1 }
            selectTab(selectedTab)
        }

        // Listeners are set on both paths, after the first tab is shown.
        tab_1.setOnClickListener { onTab1Click(it) }
        tab_2.setOnClickListener { onTab2Click(it) }
        tab_3.setOnClickListener { onTab3Click(it) }
        tab_4.setOnClickListener { onTab4Click(it) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A null intent or a missing extra gives 0, which leaves the current tab. Unlike the click
        // handlers, this path does not skip the tab that is already selected.
        val tab = intent?.getIntExtra("selectTab", 0) ?: 0
        if (tab > 0) {
            selectTab(tab)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back under the same key in initView.
        outState.putInt(KEY_SELECTED_TAB, selectedTab)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    private fun restoreFragments() {
        // The as? casts give null when no fragment has that tag, and selectTab then creates it
        // when its tab is picked.
        pianoHomeFragment = supportFragmentManager.findFragmentByTag(TAG_HOME) as? PianoHomeFragment
        audioListFragment = supportFragmentManager.findFragmentByTag(TAG_AUDIO) as? AudioListFragment
        wallpaperFragment = supportFragmentManager.findFragmentByTag(TAG_WALLPAPER) as? WallpaperFragment
        countdownFragment = supportFragmentManager.findFragmentByTag(TAG_COUNTDOWN) as? CountdownFragment
    }

    // Same styling as selectTab but with no fragment transaction; the else branch turns any index
    // outside 1 to 4 back to 1.
    private fun updateTabUi() {
        resetTabs()
        when (selectedTab) {
            1 -> {
                // Tabs 1 and 3 use light status bar text; tabs 2 and 4 use dark text.
                ImmersionBar.with(this).statusBarDarkFont(false).init()
                tv_1.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_1.setImageResource(R.mipmap.tab_home_selected)
                tab_1.isSelected = true
            }
            2 -> {
                ImmersionBar.with(this).statusBarDarkFont(true).init()
                tv_2.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_2.setImageResource(R.mipmap.tab_order_selected)
                tab_2.isSelected = true
            }
            3 -> {
                ImmersionBar.with(this).statusBarDarkFont(false).init()
                tv_3.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_3.setImageResource(R.mipmap.icon_wallpaper_s)
                tab_3.isSelected = true
            }
            4 -> {
                ImmersionBar.with(this).statusBarDarkFont(true).init()
                tv_4.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_4.setImageResource(R.mipmap.tab_countdown_selected)
                tab_4.isSelected = true
            }
            else -> {
                ImmersionBar.with(this).statusBarDarkFont(false).init()
                tv_1.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_1.setImageResource(R.mipmap.tab_home_selected)
                tab_1.isSelected = true
                selectedTab = 1
            }
        }
    }

    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        // For example, a press at 10000 ms shows the toast, and a press at 11500 ms (1500 ms
        // later) finishes the activity. A press at 12500 ms instead shows the toast again and
        // restarts the window. The first press always shows the toast, since lastBackPressTime
        // starts at 0.
        if (now - lastBackPressTime > 2000) {
            showShortToast("再按一次退出程序")
            lastBackPressTime = now
        } else {
            finish()
        }
    }

    fun onTab1Click(view: View) {
        // Tapping the tab that is already selected does nothing, so no empty transaction is run.
        if (tab_1.isSelected) return
        selectTab(1)
    }

    fun onTab2Click(view: View) {
        if (tab_2.isSelected) return
        selectTab(2)
    }

    fun onTab3Click(view: View) {
        if (tab_3.isSelected) return
        selectTab(3)
    }

    fun onTab4Click(view: View) {
        if (tab_4.isSelected) return
        selectTab(4)
    }

    // Stores the index, then hides all fragments and resets the tab styling before it shows and
    // highlights the chosen tab. An index outside 1 to 4 commits only the hides, so the container
    // shows nothing.
    private fun selectTab(tabIndex: Int) {
        selectedTab = tabIndex
        val transaction = supportFragmentManager.beginTransaction()

        // Hiding everything first keeps only the chosen fragment visible in the shared container.
        hideAllFragments(transaction)
        resetTabs()

        when (tabIndex) {
            1 -> {
                ImmersionBar.with(this).statusBarDarkFont(false).init()
                if (pianoHomeFragment == null) {
                    pianoHomeFragment = PianoHomeFragment()
                    // Added with its tag so that restoreFragments can find it after recreation.
                    transaction.add(R.id.fl_container, pianoHomeFragment!!, TAG_HOME)
                } else {
                    transaction.show(pianoHomeFragment!!)
                }
                tv_1.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_1.setImageResource(R.mipmap.tab_home_selected)
                tab_1.isSelected = true
            }
            2 -> {
                ImmersionBar.with(this).statusBarDarkFont(true).init()
                if (audioListFragment == null) {
                    audioListFragment = AudioListFragment()
                    transaction.add(R.id.fl_container, audioListFragment!!, TAG_AUDIO)
                } else {
                    transaction.show(audioListFragment!!)
                }
                tv_2.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_2.setImageResource(R.mipmap.tab_order_selected)
                tab_2.isSelected = true
            }
            3 -> {
                ImmersionBar.with(this).statusBarDarkFont(false).init()
                if (wallpaperFragment == null) {
                    wallpaperFragment = WallpaperFragment()
                    transaction.add(R.id.fl_container, wallpaperFragment!!, TAG_WALLPAPER)
                } else {
                    transaction.show(wallpaperFragment!!)
                }
                tv_3.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_3.setImageResource(R.mipmap.icon_wallpaper_s)
                tab_3.isSelected = true
            }
            4 -> {
                ImmersionBar.with(this).statusBarDarkFont(true).init()
                if (countdownFragment == null) {
                    countdownFragment = CountdownFragment()
                    transaction.add(R.id.fl_container, countdownFragment!!, TAG_COUNTDOWN)
                } else {
                    transaction.show(countdownFragment!!)
                }
                tv_4.setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                iv_4.setImageResource(R.mipmap.tab_countdown_selected)
                tab_4.isSelected = true
            }
        }

        // commit only schedules the transaction, so the fragment change happens after this method
        // returns.
        transaction.commit()
    }

    // Fragments not yet created have null references and are skipped.
    private fun hideAllFragments(transaction: FragmentTransaction) {
        pianoHomeFragment?.let { transaction.hide(it) }
        audioListFragment?.let { transaction.hide(it) }
        wallpaperFragment?.let { transaction.hide(it) }
        countdownFragment?.let { transaction.hide(it) }
    }

    // Puts all four tabs in their unselected look; the callers then highlight one tab.
    private fun resetTabs() {
        tab_1.isSelected = false
        tab_2.isSelected = false
        tab_3.isSelected = false
        tab_4.isSelected = false

        iv_1.setImageResource(R.mipmap.tab_home)
        iv_2.setImageResource(R.mipmap.tab_order)
        iv_3.setImageResource(R.mipmap.icon_wallpaper_n)
        iv_4.setImageResource(R.mipmap.tab_countdown)
        tv_1.setTextColor(ContextCompat.getColor(this, R.color.color_d6d6d6))
        tv_2.setTextColor(ContextCompat.getColor(this, R.color.color_d6d6d6))
        tv_3.setTextColor(ContextCompat.getColor(this, R.color.color_d6d6d6))
        tv_4.setTextColor(ContextCompat.getColor(this, R.color.color_d6d6d6))
    }
}
