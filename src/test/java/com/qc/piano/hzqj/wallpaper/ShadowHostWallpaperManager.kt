package com.qc.piano.hzqj.wallpaper

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host adaptation: Robolectric's own WallpaperManager shadow names API 36 types that the SDK 35
 * android-all here lacks, so it cannot load. This one records the bitmap that is set.
 */
@Implements(WallpaperManager::class)
class ShadowHostWallpaperManager {
    companion object {
        var bitmap: Bitmap? = null
    }

    @Implementation
    fun setBitmap(fullImage: Bitmap?, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        bitmap = fullImage
        return 1
    }
}
