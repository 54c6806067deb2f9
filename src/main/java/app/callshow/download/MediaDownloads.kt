/*
 * Fetches a url's photo into app storage on a worker thread and reports each step to a
 * DownloadListener through the main looper. getPhotoSavePath fixes the target path and
 * checkPhotoDownload skips urls already saved. downloadPhotoUrl streams the body into a .tmp
 * sibling that becomes the target only after a complete write. The DownloadTask carries the byte
 * counts that the worker writes and the listener reads.
 */
package app.callshow.download

import android.os.Handler
import android.os.Looper
import com.qc.piano.hzqj.app.MyApplication
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Downloads photos into the app's own storage, one file per url named by the url's MD5.
 */
object MediaDownloads {

    /**
     * One client shared by every download.
     */
    private val client = OkHttpClient()

    private fun photoDir(): File {
        // Falls back to internal storage when external app storage is unavailable (null); the
        // folder is created on each call if missing.
        val dir = MyApplication.CONTEXT.getExternalFilesDir("photo")
            ?: File(MyApplication.CONTEXT.filesDir, "photo")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun getPhotoSavePath(url: String): String = File(photoDir(), HashUtils.md5(url)).absolutePath

    /**
     * True once the complete file is there; a download in progress writes to a temp file.
     */
    fun checkPhotoDownload(url: String): Boolean = File(getPhotoSavePath(url)).exists()

    /**
     * Fetches url on a worker thread and reports to listener on the main thread. The body is
     * written to a temp file that is renamed to the save path only when complete.
     */
    fun downloadPhotoUrl(url: String, listener: DownloadListener) {
        // Every callback, onAlreadyDownload included, is posted, so the listener runs on the main
        // thread after this method has returned.
        val mainHandler = Handler(Looper.getMainLooper())
        if (checkPhotoDownload(url)) {
            mainHandler.post { listener.onAlreadyDownload() }
            return
        }
        val task = DownloadTask(url, getPhotoSavePath(url))
        mainHandler.post { listener.onPrepare(task) }
        Thread {
            val target = File(task.savePath)
            val temp = File(task.savePath + ".tmp")
            val call = client.newCall(Request.Builder().url(url).build())
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        mainHandler.post { listener.onError(task, response.code) }
                        return@Thread
                    }
                    val body = response.body
                    if (body == null) {
                        mainHandler.post { listener.onFailure(task) }
                        return@Thread
                    }
                    // contentLength() is -1 when the server sends no length; progress() then stays
                    // 0, so onProgress fires once, for 0 percent.
                    task.totalBytes = body.contentLength()
                    mainHandler.post { listener.onStart(task) }
                    // -1 forces a post on the first chunk; later posts come only when the whole
                    // percent changes, e.g. with 200000 bytes the first 8192-byte read gives 4.
                    var lastPercent = -1
                    body.byteStream().use { input ->
                        FileOutputStream(temp).use { output ->
                            val buffer = ByteArray(8 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                task.downloadedBytes += read
                                val percent = task.progress().toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    // The task itself is posted, so by the time the listener reads
                                    // progress() it may already be higher.
                                    mainHandler.post { listener.onProgress(task) }
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // The partial temp file is removed; isCanceled then picks onCancel over
                // ERROR_NETWORK.
                temp.delete()
                mainHandler.post {
                    if (call.isCanceled()) listener.onCancel(task)
                    else listener.onError(task, DownloadTask.ERROR_NETWORK)
                }
                return@Thread
            }
            // Reached only after both streams are closed, so every byte is written before the
            // rename makes checkPhotoDownload true.
            if (temp.renameTo(target)) {
                mainHandler.post { listener.onSuccess(task) }
            } else {
                temp.delete()
                mainHandler.post { listener.onFailure(task) }
            }
        }.start()
    }
}
