package app.network.client

import app.util.getChannel
import com.qc.piano.hzqj.app.MyApplication
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class HeaderInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value already set for these names, so these app source values
        // always win.
        val request: Request = chain.request().newBuilder()
            .header("reqAppSource", "qcgqmnds")
            .header("appSource", "qcgqmnds").build()

        val channel = MyApplication.CONTEXT.getChannel()
        // 强制加入渠道信息
        return chain.proceed(request.newBuilder().header("channel", channel).build())
    }
}
