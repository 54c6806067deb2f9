/*
 * Displays one wallpaper image, lets the user download it and then apply it as the device
 * wallpaper. Both the download flow and the wallpaper flow use the enabled state of the ll_back
 * view as a shared busy flag: they clear it while work runs, and the click handlers and back-key
 * handling check it before acting. The download runs through MediaDownloads with a listener whose
 * callbacks switch to the UI thread to update a progress overlay. Setting the wallpaper needs the
 * file that the download wrote to exist, so the download has to finish first.
 */
package com.qc.piano.hzqj.wallpaper.activity

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible

import com.bumptech.glide.Glide
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.wallpaper.bean.WallpaperBean

import app.core.common.lib.device.PhotoSaver
import app.callshow.download.DownloadListener
import app.callshow.download.DownloadTask
import app.callshow.download.MediaDownloads
import app.util.checkPermisssion
import app.util.extClick
import app.util.getPermissionExternal
import app.util.isInternetAvailable
import app.util.showLongToast

/**
 * Shows one wallpaper, downloads it and applies it. The bean is handed over through the static
 * field, so start must be used; with a null bean or url, nothing loads and both buttons do
 * nothing.
 */
class WallpaperSetActivity : BaseActivity() {
    /**
     * The bean lives in a static field, so every instance reads the same value, and it stays set
     * until the next start call replaces it.
     */
    companion object {
        const val TAG = "WallpaperSet"
        @JvmField
        var wallpaperBean: WallpaperBean? = null

        /**
         * The bean must be stored before the activity is launched, because initView reads it when
         * the activity starts.
         */
        fun start(context: Context, wallPaperBean: WallpaperBean) {
            wallpaperBean = wallPaperBean
            context.startActivity(Intent(context, WallpaperSetActivity::class.java))
        }
    }

    override fun getLayoutId() = R.layout.ac_wallpaper_set

    @SuppressLint("CheckResult")
    override fun initView() {
        val topLayout: RelativeLayout = findViewById(R.id.rl_video_top)
        setupTopBar(topLayout, false)

        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }

        wallpaperBean?.url?.let {
            Glide.with(this).load(it)
                .centerCrop()
                .into(findViewById<ImageView>(R.id.iv_photo))
        }

        findViewById<LinearLayout>(R.id.ll_tv_download).extClick {
            // A disabled ll_back means a download or wallpaper change is running, so taps are
            // ignored until it finishes.
            if (!findViewById<LinearLayout>(R.id.ll_back).isEnabled) return@extClick
            if (!isInternetAvailable()) {
                Toast.makeText(this, "网络连接异常！", Toast.LENGTH_LONG).show()
                return@extClick
            }
            // On Android Q and above the download starts directly. Below Q it goes through
            // checkPermisssion with request code 1 and the external-storage permission, with
            // downloadPhoto passed as its callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                downloadPhoto()
            } else {
                checkPermisssion(
                    1,
                    getPermissionExternal()
                ) { downloadPhoto() }
            }
        }

        findViewById<TextView>(R.id.tv_set).extClick {
            if (!findViewById<LinearLayout>(R.id.ll_back).isEnabled) return@extClick
            setWallpaper()
        }

        // Hides the download button straight away if this url has already been downloaded.
        updateDownloadVisibility()
    }

    // Back is swallowed while a download or wallpaper change is in progress
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns true, consuming the key, while ll_back is disabled. Otherwise the key goes
            // to the normal handling.
            !findViewById<LinearLayout>(R.id.ll_back).isEnabled || super.dispatchKeyEvent(event)
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    private fun updateDownloadVisibility() {
        // A null bean or url leaves the button's visibility as it is.
        val url = wallpaperBean?.url ?: return
        findViewById<LinearLayout>(R.id.ll_tv_download).isVisible =
            !MediaDownloads.checkPhotoDownload(url)
    }

    private fun downloadPhoto() {
        val url = wallpaperBean?.url ?: return
        // Checks again here, because the button can still be tapped before
        // updateDownloadVisibility has hidden it.
        if (MediaDownloads.checkPhotoDownload(url)) {
            showLongToast("已下载")
            return
        }
        MediaDownloads.downloadPhotoUrl(url, object : DownloadListener {
            override fun onStart(cdt: DownloadTask?) {
                Log.d(TAG, "download onStart")
                runOnUiThread {
                    // Clears the busy flag's enabled state and shows the progress overlay until
                    // one of the ending callbacks below restores them.
                    findViewById<LinearLayout>(R.id.ll_back).isEnabled = false
                    findViewById<LinearLayout>(R.id.ll_download).isVisible = true
                }
            }

            override fun onPrepare(cdt: DownloadTask?) {
                Log.d(TAG, "download onPrepare")
            }

            override fun onSuccess(cdt: DownloadTask?) {
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.ll_back).isEnabled = true
                    findViewById<LinearLayout>(R.id.ll_download).isVisible = false
                    // Decodes the downloaded file and hands the bitmap to PhotoSaver. The returned
                    // string is a file path, a content URI, or empty when nothing was saved.
                    val saveNewPath = PhotoSaver.saveBitmap(
                        BitmapFactory.decodeFile(
                            MediaDownloads.getPhotoSavePath(url)
                        ), this@WallpaperSetActivity
                    )
                    // A media scan is broadcast only for a plain file path, since a content URI is
                    // already a media entry. An empty result skips the scan and picks the other
                    // toast.
                    if (saveNewPath.isNotEmpty() && !saveNewPath.startsWith("content://")) {
                        sendBroadcast(
                            Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://$saveNewPath")
                            )
                        )
                    }
                    showLongToast(if (saveNewPath.isNotEmpty()) "保存成功" else "下载成功")
                    // Hides the download button now that the file exists.
                    updateDownloadVisibility()
                }
            }

            override fun onProgress(cdt: DownloadTask?) {
                runOnUiThread {
                    // The flag is disabled again on every tick. The progress is truncated to an
                    // integer, so 42.7 shows as 42%, and a null task or progress shows 0%.
                    findViewById<LinearLayout>(R.id.ll_back).isEnabled = false
                    findViewById<TextView>(R.id.tv_load_percent).text = "${cdt?.progress()?.toInt() ?: 0}%"
                }
            }

            override fun onAlreadyDownload() {
                Log.d(TAG, "download onAlreadyDownload")
            }

            override fun onError(cdt: DownloadTask?, errorCode: Int) {
                runOnUiThread {
                    // The network toast appears only when the device is offline; other errors just
                    // close the overlay without a message.
                    if (!isInternetAvailable()) {
                        showLongToast("网络连接异常！")
                    }
                    // onError, onCancel and onFailure all end the same way: the busy flag is
                    // re-enabled and the overlay is hidden.
                    findViewById<LinearLayout>(R.id.ll_back).isEnabled = true
                    findViewById<LinearLayout>(R.id.ll_download).isVisible = false
                }
            }

            override fun onCancel(cdt: DownloadTask?) {
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.ll_back).isEnabled = true
                    findViewById<LinearLayout>(R.id.ll_download).isVisible = false
                }
            }

            override fun onFailure(cdt: DownloadTask?) {
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.ll_back).isEnabled = true
                    findViewById<LinearLayout>(R.id.ll_download).isVisible = false
                }
            }
        })
    }

    private fun setWallpaper() {
        val url = wallpaperBean?.url ?: return
        // Setting the wallpaper uses the file the download saved, so without it the user only gets
        // a toast.
        if (MediaDownloads.checkPhotoDownload(url)) {
            val wm = WallpaperManager.getInstance(this)
            findViewById<LinearLayout>(R.id.ll_back).isEnabled = false
            findViewById<LinearLayout>(R.id.ll_set).isVisible = true
            // WallpaperManager.setBitmap runs on a plain background thread, and every view change
            // goes back through runOnUiThread.
            Thread {
                try {
                    wm.setBitmap(
                        BitmapFactory.decodeFile(MediaDownloads.getPhotoSavePath(url))
                    )
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.ll_back).isEnabled = true
                        findViewById<LinearLayout>(R.id.ll_set).isVisible = false
                        showLongToast("设置成功")
                        // On success the activity closes. On failure it stays open with the busy
                        // flag cleared, so the user can try again.
                        finish()
                    }
                } catch (ex: Exception) {
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.ll_back).isEnabled = true
                        findViewById<LinearLayout>(R.id.ll_set).isVisible = false
                        showLongToast("设置失败")
                    }
                }
            }.start()
        } else {
            showLongToast("请下载后再来设置哦")
        }
    }
}
