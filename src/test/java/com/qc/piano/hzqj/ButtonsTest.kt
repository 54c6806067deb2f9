/*
 * Checks the placeholder art of buttons with no picture of their action. Back buttons on several
 * screens must use the platform's ic_menu_revert drawable. Word buttons (more, play/pause, add
 * countdown, the service dialog's close) must draw a word on a solid shape. middleRow renders a
 * drawable at its intrinsic size and keeps the opaque pixels of its middle row. assertCarriesAWord
 * needs a wide brightness spread across those pixels. Each test starts the stub server and marks
 * the network online first.
 */
package com.qc.piano.hzqj

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.qc.piano.hzqj.piano.bean.RecordBean
import com.qc.piano.hzqj.piano.utils.insert
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stub.StubServer
import java.io.File

/** The picture's middle row, drawn: its fill and, where a word stands on it, the word's strokes. */
private fun middleRow(view: ImageView): List<Int> {
    // Uses the drawable's intrinsic size, so a drawable that reports no intrinsic size cannot be
    // rendered here.
    val d = view.drawable
    val shot = Bitmap.createBitmap(d.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888)
    d.setBounds(0, 0, shot.width, shot.height)
    d.draw(Canvas(shot))
    // Samples the row at height / 2 (a 48-pixel-tall picture gives y = 24) and drops every pixel
    // that is not fully opaque, so transparent margins never count as fill.
    return (0 until shot.width).map { shot.getPixel(it, shot.height / 2) }.filter { Color.alpha(it) == 255 }
}

/** A word on a solid shape: light and dark pixels both cross the middle of the picture. */
private fun assertCarriesAWord(view: ImageView) {
    // Brightness weighted 30/59/11 per hundred, so values run from 0 to 255 × 100 = 25500. The 100
    // × 100 threshold asks for a spread of about 100 on the 0–255 scale; pure white next to pure
    // black gives 25500.
    val light = middleRow(view).map { Color.red(it) * 30 + Color.green(it) * 59 + Color.blue(it) * 11 }
    assertTrue(light.isNotEmpty() && light.max() - light.min() > 100 * 100)
}

/**
 * Compares the resource id the drawable was created from, not its pixels.
 */
private fun assertBackIcon(a: Activity, id: Int) =
    assertEquals(android.R.drawable.ic_menu_revert, shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId)

/** Buttons whose placeholder art has no picture of what they do: the back arrow, or a word. */
@RunWith(RobolectricTestRunner::class)
class ButtonsTest {
    @Before
    fun start() {
        StubServer.start()
        // Without the internet capability, screens that check the network would refuse to work.
        online(true)
    }

    @After
    fun stop() = StubServer.stop()

    @Test
    fun backButtonsShowTheBackArrow() {
        val main = launchMain(1)
        val mine = open<Activity>(main, R.id.tv_piano_record)
        assertBackIcon(mine, R.id.back)
        assertBackIcon(open(mine, R.id.gywm), R.id.iv_back)
        assertBackIcon(open(mine, R.id.yhxy), R.id.iv_back)
        assertBackIcon(openFeedback(mine), R.id.iv_back)
        // Each tab switch is followed by idle() so the tab's views exist before the next lookup.
        main.findViewById<View>(R.id.tab_4).performClick()
        idle()
        assertBackIcon(open(main, R.id.countdown_iv_add), R.id.countdown_iv_back)
        main.findViewById<View>(R.id.tab_3).performClick()
        idle()
        assertBackIcon(open(main, R.id.iv_girl), R.id.iv_wallpaper_list_back)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun buttonsWithoutAnIconCarryAWord() {
        // The file holds one byte, not audio. ShadowMediaPlayer is told that this path lasts 1000
        // ms, so the player can prepare it.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "a.mp3").apply { writeText("x") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        // The entry is stored before launch, so the recordings tab lists it when it is created.
        insert(RecordBean(1, file.path, 1000, "1B", 0))
        val main = launchMain(2)
        idle()
        // Position 0 must already be bound; the idle() above lets the list lay out.
        val row = main.findViewById<RecyclerView>(R.id.rv_audio_list).findViewHolderForAdapterPosition(0)!!.itemView
        val play = row.findViewById<ImageView>(R.id.iv_play)
        assertCarriesAWord(row.findViewById(R.id.iv_more))
        assertCarriesAWord(play)
        // The first opaque pixel stands for the button's fill, compared again after the click
        // toggles playback.
        val playFill = middleRow(play).first()
        play.performClick()
        idle()
        assertCarriesAWord(play)
        assertNotEquals(playFill, middleRow(play).first()) // pause is told apart from play

        main.findViewById<View>(R.id.tab_4).performClick()
        idle()
        assertCarriesAWord(main.findViewById(R.id.countdown_iv_add))
        // Back to tab 1, the tab whose tv_piano_record opens settings.
        main.findViewById<View>(R.id.tab_1).performClick()
        idle()
        val feedback = openFeedback<Activity>(open(main, R.id.tv_piano_record))
        feedback.findViewById<View>(R.id.tvContactService).performClick()
        // The latest dialog is the one tvContactService just opened.
        assertCarriesAWord(ShadowDialog.getLatestDialog().findViewById(R.id.iv_fock))
    }
}
