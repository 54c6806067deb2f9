/*
 * Keeps one process-wide SoundPool with a sample for each piano key, loaded in the background.
 * preload builds the pool, registers the completion listener, then requests the raw resources
 * piano_1 to piano_88 and maps each key index to its SoundPool id. onLoadComplete counts callbacks
 * and sets isLoaded once the count reaches totalCount. play looks up a key's id and starts a
 * stream even before loading ends. release frees the pool and resets every flag so preload can run
 * again.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log
import android.util.SparseIntArray

object SoundManager {

    private var soundPool: SoundPool? = null
    private var soundIds: SparseIntArray? = null
    private var isLoaded = false
    private var loadedCount = 0
    /**
     * Loading counts as finished only after this many completion callbacks, not after the number
     * of samples actually requested.
     */
    private var totalCount = 88
    private var isLoading = false

    fun isLoaded(): Boolean {
        return isLoaded
    }

    fun isLoading(): Boolean {
        return isLoading
    }

    /**
     * Polls every 100 ms for at most 100 rounds, so it blocks the calling thread for about 10
     * seconds at most and returns the flag as it stands then.
     */
    fun waitForLoad(): Boolean {
        var waitCount = 0
        while (!isLoaded && waitCount < 100) {
            Thread.sleep(100)
            waitCount++
        }
        return isLoaded
    }

    fun release() {
        soundPool?.release()
        soundPool = null
        soundIds = null
        isLoaded = false
        isLoading = false
        loadedCount = 0
        Log.d("SoundManager", "音效资源已释放")
    }

    fun preload(context: Context) {
        // A second call while loading or after loading is a no-op; only release clears both flags.
        if (isLoaded || isLoading) return

        isLoading = true
        Log.d("SoundManager", "开始快速加载音效...")

        try {
            val builder = SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )

            soundPool = builder.build()
            soundIds = SparseIntArray()

            val startTime = System.currentTimeMillis()

            // Set before any load starts, so a sample that finishes at once is still counted.
            soundPool?.setOnLoadCompleteListener { pool, soundId, status ->
                onLoadComplete(startTime, pool, soundId, status)
            }

            for (i in 1..88) {
                val resId = context.resources.getIdentifier("piano_$i", "raw", context.packageName)
                // getIdentifier returns 0 when no such resource exists, so that key is skipped and
                // has no entry in soundIds.
                if (resId != 0) {
                    val id = soundPool?.load(context, resId, 1)
                    if (id != null) {
                        soundIds?.put(i, id)
                    }
                }
            }

            Log.d("SoundManager", "音效加载请求已发送，等待完成...")
        } catch (e: Exception) {
            Log.e("SoundManager", "音效预加载失败", e)
            // Clears the flag so a later preload can try again.
            isLoading = false
        }
    }

    fun play(keyIndex: Int) {
        Log.w("SoundManager", "音效 keyIndex=${keyIndex}")
        if (!isLoaded) {
            Log.w("SoundManager", "音效未完全加载，尝试播放音效 $keyIndex")
        }
        // SoundPool ids start at 1, so the array's 0 for a missing key means no sample.
        val soundId = soundIds?.get(keyIndex)?.takeIf { it != 0 } ?: run {
            Log.w("SoundManager", "音效 $keyIndex 未找到")
            return
        }
        val streamId = soundPool?.play(soundId, 1f, 1f, 1, 0, 1f)

        // A null streamId (pool already released) is not 0, so it is not logged here.
        if (streamId == 0) {
            Log.w("SoundManager", "音效 $keyIndex 播放失败")
        }
    }

    fun getSoundCount(): Int {
        return soundIds?.size() ?: 0
    }

    fun onLoadComplete(
        startTime: Long,
        pool: SoundPool,
        soundId: Int,
        status: Int
    ) {
        // Every callback is counted whatever its status, so failed loads also advance the
        // progress.
        loadedCount++
        if (loadedCount >= totalCount) {
            isLoaded = true
            isLoading = false
            val endTime = System.currentTimeMillis()
            Log.d("SoundManager", "音效加载完成！耗时: ${endTime - startTime}ms，共加载 ${soundIds?.size()} 个音效")
        }
    }

    fun getProgressText(): String {
        return "加载进度: $loadedCount/$totalCount"
    }
}
