/*
 * Encodes a bitmap at JPEG quality 100 into the gallery, using MediaStore or a plain file
 * depending on the API level. When compress reports failure, the new gallery entry or file is
 * removed.
 */
package app.core.common.lib.device

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.qc.piano.hzqj.R
import java.io.File
import java.io.FileOutputStream

/**
 * Saves pictures to the gallery as JPEG, under Pictures/<app name>.
 */
object PhotoSaver {

    /**
     * From Q on the picture goes through MediaStore and its content uri is returned; before Q it
     * is written as a file and its path is returned. Returns "" on failure.
     */
    fun saveBitmap(bitmap: Bitmap?, ctx: Context): String {
        if (bitmap == null) return ""
        // Millisecond timestamp as the file name, used on both paths.
        val fileName = "${System.currentTimeMillis()}.jpg"
        val folder = ctx.getString(R.string.app_name)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder)
                }
                val resolver = ctx.contentResolver
                // insert returns null when the row cannot be created.
                val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return ""
                // A null stream counts as a failed save; otherwise the result is compress's own
                // true or false.
                val saved = resolver.openOutputStream(uri)?.use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                } ?: false
                if (!saved) {
                    // Removes the just-inserted row so no empty image stays in the gallery.
                    resolver.delete(uri, null, null)
                    return ""
                }
                return uri.toString()
            } else {
                // Before Q this writes straight to the public Pictures directory, which needs the
                // storage permission.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder)
                if (!dir.exists()) dir.mkdirs()
                val file = File(dir, fileName)
                val saved = FileOutputStream(file).use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                }
                // Deletes the partial file when compress reports failure.
                if (!saved) {
                    file.delete()
                    return ""
                }
                return file.absolutePath
            }
        } catch (e: Exception) {
            // Any thrown exception, such as a denied write, ends as "".
            e.printStackTrace()
            return ""
        }
    }
}
