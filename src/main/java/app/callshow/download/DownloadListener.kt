package app.callshow.download

/**
 * Callbacks of one MediaDownloads download, all delivered on the main thread.
 */
interface DownloadListener {

    /** The task is created, before the request is sent. */
    fun onPrepare(cdt: DownloadTask?)

    /** The server answered and the body starts to arrive. */
    fun onStart(cdt: DownloadTask?)

    /** Another whole percent has arrived; read it with cdt.progress(). */
    fun onProgress(cdt: DownloadTask?)

    /** The file is complete at its save path. */
    fun onSuccess(cdt: DownloadTask?)

    /** The file for this url was already there; nothing was fetched. */
    fun onAlreadyDownload()

    /** The request failed: errorCode is the HTTP status, or DownloadTask.ERROR_NETWORK. */
    fun onError(cdt: DownloadTask?, errorCode: Int)

    /** The request was cancelled before the file was complete. */
    fun onCancel(cdt: DownloadTask?)

    /** The answer came but the file could not be written. */
    fun onFailure(cdt: DownloadTask?)
}
