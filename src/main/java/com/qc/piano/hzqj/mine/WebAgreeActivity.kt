/*
 * Shows an agreement or external page in a WebView. initView reads the page key, title and page
 * type from the intent extras, configures the WebView and wipes its cache, history and cookies,
 * then picks a load path by page type. Agreement URLs live in MMKV under the key carried in url.
 * fetchAgreements refreshes those stored URLs from the network, and loadAgreementPage then reads
 * back the one matching url. The coroutine scope ties that request to the activity's lifetime.
 */
package com.qc.piano.hzqj.mine

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.AGREEMENT_DETAILED_LIST
import app.util.AGREEMENT_PRIVACY
import app.util.AGREEMENT_SDK_LIST
import app.util.AGREEMENT_USER
import app.util.AGREE_TITLE
import app.util.AGREE_TYPE
import app.util.AGREE_URL
import app.util.getMmkvString
import app.util.setMmkv
import com.qc.piano.hzqj.R
import com.qc.piano.hzqj.base.BaseActivity
import com.qc.piano.hzqj.okhttp.getProtocolList
import kotlinx.android.synthetic.main.activity_webview.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WebAgreeActivity : BaseActivity() {

    /**
     * For page types 0 and 1 this is an MMKV key naming an agreement, not an address. For other
     * page types it is loaded directly as the page address.
     */
    private var url: String? = null
    private var title: String? = null
    /**
     * Stays 0 when the extra is absent, which selects the fetch-then-load path.
     */
    private var pageType: Int = 0
    /** Cancelled in onDestroy, so no request outlives the screen or loads into a destroyed WebView. */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Only a response with code 200 and non-null data updates storage, but loadAgreementPage still
     * runs after any other code. protocolType 1 goes to the privacy key, 2 to the user key, and
     * other types are ignored. A null protocolUrl is stored as "", which loadAgreementPage treats
     * as missing and answers with the error URL.
     */
    private fun fetchAgreements() {
        scope.launch {
            try {
                val res = getProtocolList()
                if (res?.code == 200 && res.data != null) {
                    res.data.forEach { item ->
                        item?.let {
                            when (it.protocolType) {
                                1 -> setMmkv(AGREEMENT_PRIVACY, it.protocolUrl ?: "")
                                2 -> setMmkv(AGREEMENT_USER, it.protocolUrl ?: "")
                            }
                        }
                    }
                }
                // 页面加载由 loadAgreementPage() 统一处理
                loadAgreementPage()
            } catch (e: Exception) {
                // 请求失败时不加载页面
            }
        }
    }

    /**
     * Only the four agreement keys are looked up. fetchAgreements writes just the privacy and user
     * keys, so the other two resolve only if a value is already stored.
     */
    private fun loadAgreementPage() {
        findViewById<WebView?>(R.id.webView)?.let { webView ->
            when (url) {
                AGREEMENT_USER, AGREEMENT_DETAILED_LIST, AGREEMENT_PRIVACY, AGREEMENT_SDK_LIST -> {
                    val protocolUrl = getMmkvString(url!!)
                    if (protocolUrl.isNullOrEmpty()) {
                        webView.loadUrl("https://error/")
                    } else {
                        webView.loadUrl(protocolUrl)
                    }
                }

                else -> webView.loadUrl("https://error/")
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        // Without extras, url stays null and pageType stays 0, so the page is fetched and then
        // falls to the error URL.
        intent.extras?.apply {
            url = getString(AGREE_URL, "")
            title = getString(AGREE_TITLE, "")
            pageType = getInt(AGREE_TYPE, 0)
        }

        setupTopBar(findViewById<RelativeLayout>(R.id.rl_top), false)

        val webViewSettings: WebSettings = webView.settings
        webViewSettings.javaScriptEnabled = true // 启用js脚本
        webViewSettings.domStorageEnabled = true
        webViewSettings.databaseEnabled = true
        webViewSettings.cacheMode = WebSettings.LOAD_NO_CACHE // 不使用缓存

        // Runs before any load, so each visit starts without the previous cache, form data,
        // history or cookies.
        webView.clearCache(true)
        webView.clearFormData()
        webView.clearHistory()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()


        webViewSettings.setSupportZoom(true);//缩放
        webViewSettings.useWideViewPort = true //使用宽视口
        webViewSettings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.SINGLE_COLUMN // 单列布局
        webViewSettings.displayZoomControls = true //设置缩放工具
        webViewSettings.defaultFontSize = 12
        WebView.setWebContentsDebuggingEnabled(true)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                val tvTitle = findViewById<TextView>(R.id.tv_title)
                // A non-empty title from the extras wins. The page's own title shows only when
                // none was passed, and the "" default counts as none.
                if (this@WebAgreeActivity.title.isNullOrEmpty()) {
                    tvTitle.text = title
                } else {
                    tvTitle.text = this@WebAgreeActivity.title
                }
            }
        }

        // For example, pageType 1 with the user key and nothing stored fetches first, then loads
        // the newly stored user URL.
        when (pageType) {
            0 -> fetchAgreements()  // 协议页特殊处理
            1 -> {                   // 单个协议
                // Under type 1, a url outside the four keys matches no branch, so nothing is
                // loaded.
                when (url) {
                    AGREEMENT_USER, AGREEMENT_DETAILED_LIST, AGREEMENT_PRIVACY, AGREEMENT_SDK_LIST -> {
                        val protocolUrl = getMmkvString(url!!)
                        if (protocolUrl.isNullOrEmpty()) {
                            // 本地没有协议地址时先请求
                            fetchAgreements()
                        } else {
                            webView?.loadUrl(protocolUrl)
                        }
                    }
                }
            }

            else -> {               // 外链
                url?.let { webView?.loadUrl(it) }
            }
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    override fun onBackPressed() {
        // Back steps through the WebView's own history first and closes the screen only when there
        // is none.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        webView.destroy()
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_webview
    }
}
