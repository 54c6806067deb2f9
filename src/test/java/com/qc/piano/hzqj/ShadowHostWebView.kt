package com.qc.piano.hzqj

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Host adaptation: on the JVM the process name that MyApplication reads from /proc/self/cmdline is
 * the java command line, which WebView rejects as a data directory suffix. An Android process name
 * never holds a path, so here the suffix is only accepted.
 */
@Implements(WebView::class)
class ShadowHostWebView : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        fun setDataDirectorySuffix(suffix: String) {
        }
    }
}
