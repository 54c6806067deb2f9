/*
 * Stamps every outgoing request with both source headers set to APP_SOURCE, then adds the app's
 * channel. header() replaces any earlier value under the same name rather than appending.
 */
package app.network.client

import app.util.getChannel
import com.qc.piano.hzqj.app.MyApplication
import com.qc.piano.hzqj.okhttp.APP_SOURCE
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class HeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request().newBuilder()
            .header("reqAppSource", APP_SOURCE)
            .header("appSource", APP_SOURCE).build()

        // The channel is looked up again for each request, not cached.
        val channel = MyApplication.CONTEXT.getChannel()
        // 强制加入渠道信息
        return chain.proceed(request.newBuilder().header("channel", channel).build())
    }
}
