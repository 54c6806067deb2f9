/*
 * Launches the manifest's launcher activity with the stub server running, and checks that a first
 * launch shows a showing AgreementDialog. It then draws the activity's window, dims it by half,
 * and centres the dialog's window over it. The result is written as a PNG, and the visible texts
 * of both windows are printed. The server is stopped in a finally block, so a failed assertion
 * does not leave it running.
 */
package com.qc.piano.hzqj

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.activity.stack.AgreementDialog
import stub.StubServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Walks the view tree depth first and collects the text of each visible TextView, Button included.
 * A view that is not VISIBLE cuts off its whole subtree, even when a child inside it is visible.
 */
private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The app's start: launches the manifest's launcher activity as the host would, writes a screenshot
 * of what shows to target/screenshots/start.png and prints its texts. A first launch shows the
 * consent dialog over the splash.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun firstLaunchShowsConsentDialog() {
        StubServer.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // single() fails the test unless exactly one activity answers MAIN/LAUNCHER for the
            // package, so the name comes from the manifest and not from the test.
            val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>, launch).setup().get()
            // Runs work posted during setup. The dialog is looked up only after this.
            ShadowLooper.idleMainLooper()

            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog is AgreementDialog && dialog.isShowing)

            val decor = activity.window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(shot)
            decor.draw(canvas)
            val dialogDecor = dialog.window!!.decorView
            // Alpha 0x80 paints black at about half strength over the activity, like the dim
            // behind a dialog.
            canvas.drawARGB(0x80, 0, 0, 0)
            // Centres the dialog. For example, a 1080-wide decor and a 900-wide dialog give an x
            // offset of (1080 - 900) / 2 = 90.
            canvas.translate((decor.width - dialogDecor.width) / 2f, (decor.height - dialogDecor.height) / 2f)
            dialogDecor.draw(canvas)
            // A relative path, so it resolves against the test's working directory.
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
            println("texts: " + (texts(decor) + texts(dialogDecor)).joinToString(" | "))
        } finally {
            StubServer.stop()
        }
    }
}
