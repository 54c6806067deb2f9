/*
 * Robolectric tests of the wallpaper tab: each category's list, downloading a picture to the
 * gallery, setting it as wallpaper, and the offline and not-yet-downloaded cases. Before each test
 * StubServer is started, the network is reported online and the recorded bitmap is cleared; after
 * each test the server stops. ShadowHostWallpaperManager is applied to the whole class, so setting
 * a wallpaper only records the bitmap, which the tests then inspect. openList opens the main
 * screen on tab 3 and taps a category; openSet goes on to the second picture of one category and
 * returns the set screen it started.
 */
package com.qc.piano.hzqj.wallpaper

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callshow.download.MediaDownloads
import app.ui.wallpaper.WallpaperAdapter
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.idle
import com.qc.piano.hzqj.launchMain
import com.qc.piano.hzqj.online
import com.qc.piano.hzqj.open
import com.qc.piano.hzqj.startNext
import com.qc.piano.hzqj.waitUntil
import com.qc.piano.hzqj.wallpaper.activity.WallpaperListActivity
import com.qc.piano.hzqj.wallpaper.activity.WallpaperSetActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.io.File

// Helpers stay outside the test class: JUnit reads its members' signatures without the sandbox.

/** Wallpaper tab → a category → its list. */
private fun openList(view: Int): WallpaperListActivity = open(launchMain(3), view)

/** 男神女神 → its second picture → the set screen. */
private fun openSet(): WallpaperSetActivity {
    val list = openList(R.id.iv_girl)
    val rv = list.findViewById<RecyclerView>(R.id.rv_wallpaper_list)
    // Measuring and laying out to 1080 by 1920 gives the rows a size, so the holder at position 1
    // exists before it is clicked.
    rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
    rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.iv_wallpaper_pic).performClick()
    idle()
    // idle above lets the click start the set screen; startNext then builds that activity.
    return startNext(list)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHostWallpaperManager::class])
class WallpaperTest {

    @Before
    fun start() {
        StubServer.start()
        online(true)
        // The bitmap is held in a companion field, so it is cleared here before each test.
        ShadowHostWallpaperManager.bitmap = null
    }

    @After
    fun stop() = StubServer.stop()

    @Test
    fun eachCategoryListsTenPicturesFromItsFolder() {
        // Each entry pairs a category view with its expected title and the folder its picture
        // addresses must use.
        val categories = listOf(
            Triple(R.id.iv_sun_moon, "日月星辰", "SunMoonandStars"), Triple(R.id.iv_flower, "花花世界", "HuahuaWorld"),
            Triple(R.id.iv_katong, "卡通动漫", "CartoonAnimation"), Triple(R.id.iv_geometry, "几何抽象", "GeometricAbstraction"),
            Triple(R.id.iv_decoration, "摆件静物", "StillLife"), Triple(R.id.iv_girl, "男神女神", "GodsGoddesses")
        )
        for ((view, title, folder) in categories) {
            val list = openList(view)
            assertEquals(title, list.findViewById<TextView>(R.id.iv_wallpaper_list_title).text.toString())
            val rv = list.findViewById<RecyclerView>(R.id.rv_wallpaper_list)
            // The list lays pictures out in two columns.
            assertEquals(2, (rv.layoutManager as GridLayoutManager).spanCount)
            val urls = (rv.adapter as WallpaperAdapter).data.map { it.url }
            // Pictures are numbered 1 to 10 within the category's folder, in list order.
            assertEquals((1..10).map { "https://icon.app-cdn.example/wallpaper-20250401/$folder/$it.jpg" }, urls)
        }
    }

    @Test
    fun downloadSavesToGalleryThenSetsWallpaper() {
        val set = openSet()
        // wallpaperBean holds the picture the set screen shows; position 1 in the list is picture
        // 2 of the folder.
        assertEquals("https://icon.app-cdn.example/wallpaper-20250401/GodsGoddesses/2.jpg", WallpaperSetActivity.wallpaperBean!!.url)
        val download = set.findViewById<View>(R.id.ll_tv_download)
        download.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "保存成功" }
        // The downloaded file, at the path derived from the picture's address, must be non-empty.
        assertTrue(File(MediaDownloads.getPhotoSavePath(WallpaperSetActivity.wallpaperBean!!.url!!)).length() > 0)
        assertEquals(View.GONE, download.visibility)
        // A new set screen for the same picture starts with download hidden, and tapping it anyway
        // only reports that it is already downloaded.
        val again = openSet().findViewById<View>(R.id.ll_tv_download)
        assertEquals(View.GONE, again.visibility)
        again.performClick()
        assertEquals("已下载", ShadowToast.getTextOfLatestToast())

        set.findViewById<View>(R.id.tv_set).performClick()
        // Setting the wallpaper finishes the screen from background work, so the test polls for
        // that before checking the toast and the recorded bitmap.
        waitUntil { set.isFinishing }
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast())
        assertNotNull(ShadowHostWallpaperManager.bitmap)
    }

    @Test
    fun beforeADownloadSetAsksForItAndOfflineDownloadSaysSo() {
        val set = openSet()
        // The network is reported offline only after the screen has opened, so the download tap is
        // the first step to see it.
        online(false)
        set.findViewById<View>(R.id.ll_tv_download).performClick()
        assertEquals("网络连接异常！", ShadowToast.getTextOfLatestToast())
        // Without a download, set only asks for one: the screen stays open and no bitmap is
        // recorded.
        set.findViewById<View>(R.id.tv_set).performClick()
        idle()
        assertEquals("请下载后再来设置哦", ShadowToast.getTextOfLatestToast())
        assertFalse(set.isFinishing)
        assertNull(ShadowHostWallpaperManager.bitmap)
    }
}
