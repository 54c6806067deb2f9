/*
 * Shows one of eight bundled piano book images, chosen by an intent extra, and saves it to the
 * device gallery as a JPEG. initView resolves the id to a mipmap resource and wires the save
 * button. saveBookImage runs on a main-dispatcher coroutine scope, draws the ImageView's drawable
 * into a bitmap, then writes it through MediaStore on Android 10 and later or to an app-specific
 * file plus media registration below that. bookId is shared state that names the saved file, and
 * the scope is cancelled in onDestroy.
 */
package com.qc.piano.hzqj.piano.activity

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.util.extClick
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.piano.bean.PianoBookBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream

class PianoBookDetailActivity : BaseActivity() {

    /**
     * Defaults to 1 and is overwritten in initView; both save paths embed it in the file name.
     */
    private var bookId = 1

    /**
     * Lookup is by the id field, not by list position, so order here does not matter.
     */
    private val books = mutableListOf(
        PianoBookBean(1, R.mipmap.piano_book_1),
        PianoBookBean(2, R.mipmap.piano_book_2),
        PianoBookBean(3, R.mipmap.piano_book_3),
        PianoBookBean(4, R.mipmap.piano_book_4),
        PianoBookBean(5, R.mipmap.piano_book_5),
        PianoBookBean(6, R.mipmap.piano_book_6),
        PianoBookBean(7, R.mipmap.piano_book_7),
        PianoBookBean(8, R.mipmap.piano_book_8)
    )

    // 添加协程作用域
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun getLayoutId(): Int = R.layout.activity_piano_book_detail

    override fun initView() {
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        setupTopBar(rlTop, true)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finishOnClick(it) }

        // A missing extra falls back to 1; an id outside 1..8 finds no book, so resource 0 is
        // passed to the ImageView.
        bookId = intent.getIntExtra("piano_book_id", 1)
        val book = books.find { it.id == bookId }
        findViewById<ImageView>(R.id.iv_book).setImageResource(book?.resId ?: 0)

        val tvSave = findViewById<TextView>(R.id.tv_save)
        tvSave.extClick {
            saveBookImage()
        }
    }

    private fun finishOnClick(view: View) {
        finish()
    }

    // 使用协程处理保存操作
    private fun saveBookImage() {
        // The scope runs on Dispatchers.Main, so drawing, compression and file writing all run on
        // the UI thread, and Toasts can be shown directly without switching threads.
        scope.launch {
            try {
                // 获取原始Bitmap
                val originalBitmap = getImageBitmap(findViewById(R.id.iv_book))
                if (originalBitmap == null) {
                    Toast.makeText(this@PianoBookDetailActivity, "获取图片失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // 保存到相册
                val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveBitmapToMediaStore(originalBitmap)
                } else {
                    saveBitmapToFile(originalBitmap)
                }

                if (saved) {
                    Toast.makeText(this@PianoBookDetailActivity, "保存成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@PianoBookDetailActivity, "保存失败", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                Toast.makeText(this@PianoBookDetailActivity, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 获取ImageView的Bitmap
    private fun getImageBitmap(imageView: ImageView): Bitmap? {
        return try {
            // A null drawable yields null, and so does any exception thrown while rasterising,
            // such as a failed createBitmap.
            imageView.drawable?.let { drawable ->
                drawableToBitmap(drawable)
            }
        } catch (e: Exception) {
            null
        }
    }

    // 将Drawable转换为Bitmap
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Uses the drawable's intrinsic size; a drawable reporting -1 (no intrinsic size) makes
        // createBitmap throw, which getImageBitmap turns into null.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds must match the canvas, or the drawable would draw at its previous bounds,
        // possibly empty.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    // 使用MediaStore保存图片
    private fun saveBitmapToMediaStore(bitmap: Bitmap): Boolean {
        return try {
            // The millisecond timestamp keeps repeated saves distinct, e.g. book 3 saved twice
            // gives two piano_book_3_<millis>.jpg entries.
            val displayName = "piano_book_${bookId}_${System.currentTimeMillis()}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/PianoApp"
                )
            }

            val resolver = contentResolver
            val uri =
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false

            // Writes JPEG at quality 90; true is returned once insert succeeded and no exception
            // was thrown, without checking compress's result.
            resolver.openOutputStream(uri)?.use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }

            true
        } catch (e: Exception) {
            false
        }
    }

    // 使用文件保存方式
    private fun saveBitmapToFile(bitmap: Bitmap): Boolean {
        return try {
            // The app-specific external Pictures directory, with a PianoApp subfolder created on
            // first use.
            val picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val appDir = File(picturesDir, "PianoApp")

            if (!appDir.exists()) {
                appDir.mkdirs()
            }

            val fileName = "piano_book_${bookId}_${System.currentTimeMillis()}.jpg"
            val imageFile = File(appDir, fileName)

            FileOutputStream(imageFile).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }

            // Both registration steps run for every file save, so up to two "added to gallery"
            // Toasts can appear.
            scanFileWithMediaScanner(imageFile)
            insertImageIntoGallery(imageFile)

            true
        } catch (e: Exception) {
            false
        }
    }

    // 扫描文件到媒体库
    private fun scanFileWithMediaScanner(file: File) {
        try {
            // The completion callback arrives off the UI thread, hence runOnUiThread; the Toast
            // only shows when the scanner returned a URI.
            MediaScannerConnection.scanFile(
                this,
                arrayOf(file.absolutePath),
                arrayOf("image/jpeg")
            ) { path, uri ->
                runOnUiThread {
                    if (uri != null) {
                        Toast.makeText(this, "图片已添加到相册", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            // If the scanner call throws, the broadcast is tried, and if that throws too, a direct
            // MediaStore insert follows.
            scanFileViaBroadcast(file)
        }
    }

    // 插入图片到相册
    private fun insertImageIntoGallery(file: File) {
        try {
            val values = ContentValues().apply {
                // DATA points MediaStore at the existing absolute path; DATE_ADDED and
                // DATE_MODIFIED are in seconds, hence the division by 1000.
                put(MediaStore.Images.Media.DATA, file.absolutePath)
                put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.SIZE, file.length())
                put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            }

            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            if (uri != null) {
                runOnUiThread { Toast.makeText(this, "图片已添加到相册", Toast.LENGTH_SHORT).show() }
            }
        } catch (e: Exception) {
            // The JPEG is already on disk at this point, so only gallery registration failed.
            runOnUiThread { Toast.makeText(this, "添加到相册失败，但图片已保存", Toast.LENGTH_SHORT).show() }
        }
    }

    // 通过广播扫描文件
    private fun scanFileViaBroadcast(file: File) {
        try {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(file)
            sendBroadcast(intent)
        } catch (e: Exception) {
            insertImageIntoGallery(file)
        }
    }

    // 取消协程作用域
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a save coroutine that is still pending, so it does not show Toasts for
        // a destroyed activity.
        scope.cancel()
    }
}
