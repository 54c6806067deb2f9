/*
 * Robolectric tests of two lists reached from the main screen, the music-theory topics and the
 * piano books. Tapping a row opens a detail screen whose title and picture match that row, checked
 * by the resource each ImageView's drawable was created from. The book test installs
 * FakeMediaProvider under the MediaStore authority and registers an output stream for the image
 * address it expects, so the page's save can be checked both in the media table and in the bytes
 * written. row() scrolls and idles before asking for a holder, since a holder exists only for a
 * laid-out row.
 */
package com.qc.piano.hzqj.theory

import android.app.Activity
import android.graphics.RectF
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.idle
import com.qc.piano.hzqj.launchMain
import com.qc.piano.hzqj.open
import com.qc.piano.hzqj.piano.activity.MusicTheoryDetailActivity
import com.qc.piano.hzqj.piano.activity.PianoBookDetailActivity
import com.qc.piano.hzqj.startNext
import com.qc.piano.hzqj.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class TheoryAndBooksTest {

    /**
     * Returns the item view at adapter position i; scrolling and idling lay the row out first, and
     * the !! fails the test if it still has no holder.
     */
    private fun row(a: Activity, list: Int, i: Int): View {
        val rv = a.findViewById<RecyclerView>(list)
        rv.scrollToPosition(i)
        idle()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The drawable's createdFromResId names the resource it was loaded from, which identifies the
     * picture without comparing pixels.
     */
    private fun picture(a: Activity, id: Int) = shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId

    @Test fun topicTapOpensItsDetail() {
        // open clicks the given view on the main screen and returns the activity that click
        // started.
        val list = open<Activity>(launchMain(), R.id.iv_fun_jcyl)
        assertEquals(7, list.findViewById<RecyclerView>(R.id.rv_theory).adapter!!.itemCount)
        // Position 2 is the third topic, and its icon and background carry suffix 3, so indexes
        // are zero-based while resource names start at 1.
        val topic = row(list, R.id.rv_theory, 2)
        assertEquals("小节和拍号", topic.findViewById<TextView>(R.id.tv_name).text)
        assertEquals(R.mipmap.music_theory_icon_3, shadowOf(topic.findViewById<ImageView>(R.id.iv_icon).drawable).createdFromResId)
        topic.performClick()
        val detail = startNext<MusicTheoryDetailActivity>(list)
        assertEquals("小节和拍号", detail.findViewById<TextView>(R.id.tv_title).text)
        assertEquals(R.mipmap.music_theory_bg_3, picture(detail, R.id.iv_container))
        detail.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(detail.isFinishing)
    }

    @Test fun bookTapOpensItsPageAndSavesItToTheGallery() {
        // Inserts and queries the page makes through MediaStore go to this provider for the rest
        // of the test.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val list = open<Activity>(launchMain(), R.id.iv_fun_gqqp)
        assertEquals(8, list.findViewById<RecyclerView>(R.id.rv_books).adapter!!.itemCount)
        // Position 4 is the fifth book, which shows piano_book_5.
        row(list, R.id.rv_books, 4).performClick()
        val page = startNext<PianoBookDetailActivity>(list)
        assertEquals(R.mipmap.piano_book_5, picture(page, R.id.iv_book))
        // The JVM cannot close the provider's file descriptor, so the page's bytes are caught here.
        val jpeg = ByteArrayOutputStream()
        // The stream is registered for row id 1, the id expected for the first image inserted, so
        // whatever the page writes to that address lands in jpeg.
        shadowOf(page.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), jpeg)
        // the page fills the screen's width, before the save and after it
        val shown = page.findViewById<ImageView>(R.id.iv_book)
        // Maps the drawable's bounds through the ImageView's matrix to get the width actually
        // drawn on screen; it is compared with the view's width within 1 pixel.
        val drawnWidth = { RectF(shown.drawable.bounds).also { shown.imageMatrix.mapRect(it) }.width() }
        assertEquals(shown.width.toFloat(), drawnWidth(), 1f)
        page.findViewById<View>(R.id.tv_save).performClick()
        // The save reports its result with a toast from background work, so the test polls for it.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertEquals(shown.width.toFloat(), drawnWidth(), 1f)
        // Exactly one image row must exist, typed as JPEG.
        page.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.MIME_TYPE), null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("image/jpeg", it.getString(0))
        }
        // The first two bytes, joined high byte first, must be 0xFFD8, the JPEG start-of-image
        // marker.
        assertEquals(0xFFD8, (jpeg.toByteArray()[0].toInt() and 0xFF shl 8) or (jpeg.toByteArray()[1].toInt() and 0xFF))
    }
}
