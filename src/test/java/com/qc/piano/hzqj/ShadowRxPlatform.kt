package com.qc.piano.hzqj

import android.os.Build
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host adaptation: RxJava 1 looks up android.os.Build through the system class loader, which on the
 * JVM holds the uninstrumented android-all that cannot start. Here it reads the host's Build instead.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
class ShadowRxPlatform {
    companion object {
        @JvmStatic
        @Implementation
        fun resolveAndroidApiVersion(): Int = Build.VERSION.SDK_INT
    }
}
