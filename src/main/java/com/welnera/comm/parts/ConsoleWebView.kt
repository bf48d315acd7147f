/*
 * Hosts a WebView inflated from comm_console_web_view inside a LinearLayout and prepares it for
 * one page load. loadUrl is the entry point: it parses the address, runs the cookie routes for its
 * host, attaches the app's chrome and page clients and settings, clears the cache, exposes AppFun
 * to scripts and then loads. The host screen forwards back presses to onKeyCodeBack and calls
 * onDestroy when it is finished with the view.
 */
package com.welnera.comm.parts

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import com.welnera.comm.FunRouter
import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.net.AppFun
import com.welnera.comm.net.MyWebChromeClient
import com.welnera.comm.net.MyWebViewClient
import java.net.URL

// 富客户端 web view
class ConsoleWebView : LinearLayout {
    private val mWebView: WebView
    /**
     * Set in both constructors by casting the context, so this view can only be created inside a
     * BaseActivity; any other context throws ClassCastException.
     */
    private var mAct: BaseActivity
    /**
     * Assigned at the start of loadUrl, so setCookies must not run before it or the lateinit read
     * throws.
     */
    private lateinit var mUrl: URL

    constructor(context: Context) : super(context) {
        LayoutInflater.from(this.context).inflate(R.layout.comm_console_web_view, this)
        mWebView = findViewById(R.id.comm_webView)
        mAct = context as BaseActivity
    }

    constructor(context: Context, mAttrs: AttributeSet) : super(context, mAttrs) {
        LayoutInflater.from(this.context).inflate(R.layout.comm_console_web_view, this)
        mWebView = findViewById(R.id.comm_webView)
        mAct = context as BaseActivity
    }

    fun loadUrl(url: String) {
        // Parsing comes first because setCookies reads the host; a malformed address throws here,
        // before anything on the WebView changes.
        mUrl = URL(url)

        // 准备 Cookie
        setCookies()

        // WebChromeClient 帮助 WebView 处理 Js
        mWebView.webChromeClient = MyWebChromeClient(mAct)

        mWebView.webViewClient = MyWebViewClient(mAct)

        // 设置
        otherSettings()

        // 清除缓存
        mWebView.clearCache(true)

        // 注入对象
        mWebView.addJavascriptInterface(AppFun(mAct, mWebView), "NativeFun")

        // 启用 Chrome 调试 (debuggable builds only)
        WebView.setWebContentsDebuggingEnabled(mAct.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // 加载 url
        mWebView.loadUrl(url)
    }

    /**
     * Cookies
     */
    private fun setCookies() {
        // web cookie
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true)
        // Both routes get the same intent, which carries the page host under "domain"; Read runs
        // before ToWebView.
        val intent = Intent()
        intent.putExtra("domain", mUrl.host)
        val router = FunRouter(mAct)
        router.start("comm.Cookies.Read", intent)
        router.start("comm.Cookies.ToWebView", intent)
    }

    /**
     * 其他配置
     */
    private fun otherSettings() {
        // 设置 JavaScript
        mWebView.settings.javaScriptEnabled = true
        // 网页缓存
        mWebView.settings.domStorageEnabled = true
        // 文件读取权限
        mWebView.settings.allowFileAccess = true
        // 混合内容 https 页面不加载 http 资源
        mWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    /**
     * Returns true when the WebView stepped back in its own history, so the caller should consume
     * the key; false leaves the back press to the activity.
     */
    fun onKeyCodeBack(): Boolean {
        if (mWebView.canGoBack()) {
            mWebView.goBack()
            return true // 已处理返回
        }
        return false
    }

    fun onDestroy() {
        // 停止加载
        mWebView.stopLoading()
        // 彻底销毁web容器
        mWebView.clearHistory()
        mWebView.removeAllViews()
        // destroy is called last, after loading stops and child views are removed; the WebView
        // must not be used after this.
        mWebView.destroy()
    }
}
