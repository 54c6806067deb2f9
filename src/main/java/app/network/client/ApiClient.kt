package app.network.client

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The one HTTP client of the app; every request carries the app's headers (HeaderInterceptor).
 */
object ApiClient {

    val gson = Gson()

    private val client = OkHttpClient.Builder().addInterceptor(HeaderInterceptor()).build()

    /**
     * POSTs body as JSON off the main thread and returns the response body text.
     */
    suspend fun postJson(url: String, body: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        client.newCall(request).execute().use { it.body?.string() ?: "" }
    }

    fun toJson(map: Map<String, Any>): String = gson.toJson(map)
}
