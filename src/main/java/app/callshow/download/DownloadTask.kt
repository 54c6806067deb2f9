package app.callshow.download

/**
 * One download of url into savePath; its byte counts are updated by the worker thread.
 */
class DownloadTask(val url: String, val savePath: String) {

    companion object {
        /** Error code when no HTTP answer came (no connection, timeout, broken stream). */
        const val ERROR_NETWORK = -1
    }

    @Volatile
    var totalBytes: Long = -1L

    @Volatile
    var downloadedBytes: Long = 0L

    /**
     * Percent done, 0 to 100; 0 while the length is unknown.
     */
    fun progress(): Float {
        val total = totalBytes
        return if (total > 0) downloadedBytes * 100f / total else 0f
    }
}
