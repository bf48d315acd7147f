/*
 * Checks how FullPageBrowser sets up its WebView: cookies stored in preferences are pushed into
 * CookieManager for several domains, and the clients, settings and bridge are installed. It also
 * checks that the chrome client turns page alerts and confirms into dialogs and that a url extra
 * is loaded. MyWebViewClient's address routing, error handling and SSL cancelling are covered, as
 * is caching through shouldInterceptRequest. browser() launches a fresh activity on each call and
 * returns it with its WebView.
 */
package com.welnera.comm.net

import android.content.Intent
import android.webkit.SslErrorHandler
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebSettings
import android.webkit.WebView
import com.welnera.TestSite
import com.welnera.TestSite.req
import com.welnera.TestSite.site
import com.welnera.comm.ActRouter
import com.welnera.comm.R
import com.welnera.comm.data.MTableCache
import com.welnera.comm.data.THttpCacheModel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    private fun browser(intent: Intent = Intent()): Pair<FullPageBrowser, WebView> {
        val act = TestSite.launch(FullPageBrowser::class.java, intent)
        return act to act.findViewById(R.id.comm_webView)
    }

    @Test
    fun consoleWebViewLoadsWithCookiesClientsAndBridge() {
        val (_, first) = browser()
        (shadowOf(first).getJavascriptInterface("NativeFun") as AppFun).call("setCookies", "{\"cookies\":\"{\\\"sid\\\":\\\"abc\\\"}\"}")
        assertEquals("abc", TestSite.sp("cookies").getString("sid", ""))
        CookieManager.getInstance().removeAllCookies(null)
        val (_, web) = browser()
        val s = shadowOf(web)
        assertEquals(site.url, s.lastLoadedUrl)
        // The same sid is set for both the site-one and alipay domains.
        assertTrue(CookieManager.getInstance().getCookie("http://www.site-one.example").contains("sid=abc"))
        assertTrue(CookieManager.getInstance().getCookie("http://www.alipay.com").contains("sid=abc"))
        assertTrue(s.webViewClient is MyWebViewClient && s.webChromeClient is MyWebChromeClient)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        assertTrue(s.getJavascriptInterface("NativeFun") is AppFun)
    }

    @Test
    fun chromeClientAnswersPageDialogs() {
        val (_, web) = browser()
        val chrome = shadowOf(web).webChromeClient
        val answers = mutableListOf<Boolean>()
        // Each JsResult records its result. An alert and a confirmed confirm both add true.
        fun result() = JsResult { answers.add(it.result) }
        chrome.onJsAlert(web, site.url, "a1", result())
        assertEquals("a1", TestSite.alert().titleText)
        chrome.onJsConfirm(web, site.url, "c1", result())
        TestSite.confirm()
        assertEquals(listOf(true, true), answers)
        val refused = result()
        chrome.onJsConfirm(web, site.url, "c2", refused)
        // Cancel is clicked, then the main looper runs for a second so that work delayed by the
        // click reaches the JsResult.
        TestSite.alert().findViewById<android.view.View>(cn.pedant.SweetAlert.R.id.cancel_button).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(shadowOf(refused).wasCancelled())
    }

    @Test
    fun fullPageBrowserOpensUrlExtraAndIsRoutedAsCommWeb() {
        val (act, web) = browser(Intent().putExtra("url", site.url + "/sky/indicate/1.html"))
        assertEquals(site.url + "/sky/indicate/1.html", shadowOf(web).lastLoadedUrl)
        // The "comm.web" route starts FullPageBrowser.
        ActRouter.start(act, "comm.web")
        assertEquals(FullPageBrowser::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun webViewClientRoutesAddressesAndErrors() {
        val (act, web) = browser()
        val client = shadowOf(web).webViewClient
        // Routing traced: a qr.alipay.com address opens through the alipays scheme with the whole
        // URL as qrcode, and alpha-site loads as beta-site with the same path. site-one is left to
        // the WebView, returning false, but notsite-one is not treated as site-one. Any other host
        // goes through redirect.html with the address after "?", whose page links to it. A weixin
        // address starts an activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://qr.alipay.com/x1"))
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=https://qr.alipay.com/x1",
            shadowOf(act).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.alpha-site.example/p"))
        assertEquals("https://www.beta-site.example/p", shadowOf(web).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.site-one.example/a"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.notsite-one.example/a"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/p?q=1"))
        assertEquals(site.url + "/static/comm/app/redirect.html?https://other.example/p?q=1", shadowOf(web).lastLoadedUrl)
        assertTrue(java.net.URL(shadowOf(web).lastLoadedUrl).readText().contains("<a href=\"https://other.example/p?q=1\">"))
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/scan"))
        assertEquals("weixin://dl/scan", shadowOf(act).nextStartedActivity.dataString)

        web.loadUrl(site.url)
        // An error on a sub-resource leaves the page alone. An error on the main address loads
        // about:blank and shows an alert.
        client.onReceivedError(web, req(site.url + "/static/img/none.gif"), null)
        assertEquals(site.url, shadowOf(web).lastLoadedUrl)
        client.onReceivedError(web, req(site.url), null)
        TestSite.idle()
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        assertEquals("加载网页发生错误，请检查一下您的网络连接是否正常", TestSite.alert().titleText)

        var cancelled = false
        // An SSL error always cancels the load.
        client.onReceivedSslError(web, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled)

        // With checkActivities on, starting an intent no activity resolves fails, so the alipay
        // and tel addresses fall back to alerts.
        shadowOf(TestSite.app).checkActivities(true)
        client.shouldOverrideUrlLoading(web, "https://qr.alipay.com/x2")
        TestSite.idle()
        assertEquals("您当前没有安装支付宝，无法进行此操作", TestSite.alert().titleText)
        client.shouldOverrideUrlLoading(web, "tel:10086")
        TestSite.idle()
        assertEquals("当前没有应用可以处理本类型的地址", TestSite.alert().titleText)
    }

    @Test
    fun httpCacheServesAssetsCachedAndDownloadedFiles() {
        val (act, web) = browser()
        val client = shadowOf(web).webViewClient
        fun get(url: String) = client.shouldInterceptRequest(web, req(url))
        // null leaves the request to the WebView: other hosts, /app/ paths and static images are
        // not intercepted.
        assertNull(get("https://other.example/static/a.js"))
        assertNull(get(site.url + "/app/a.js"))
        assertNull(get(site.url + "/static/img/share.png"))

        val local = get(site.url + "/static/comm/js/app.js")!!
        assertEquals("application/javascript", local.mimeType)
        assertTrue(local.data.reader().readText().contains("Callback"))

        val original = File("stubs/site/www/static/site.js").readText()
        // A ?v= request downloads the file, writes it to cacheDir under the same path and stores
        // the version as "query" keyed by that path. The same version then reads the cache file,
        // as the edited "cached" text shows, while a newer version downloads again.
        val down = get(site.url + "/static/site.js?v=2301010000")!!
        assertEquals(original, down.data.reader().readText())
        val cached = File(act.cacheDir, "static/site.js")
        assertEquals(original, cached.readText())
        assertEquals("2301010000", MTableCache({ THttpCacheModel(act) }).read("/static/site.js")!!.str("query"))

        cached.writeText("cached")
        assertEquals("cached", get(site.url + "/static/site.js?v=2301010000")!!.data.reader().readText())
        assertEquals(original, get(site.url + "/static/site.js?v=2302010000")!!.data.reader().readText())

        // A download cut off mid-body leaves no cache file behind.
        val broken = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // Port 0 binds any free loopback port. The reply sends one 4-byte chunk and closes without
        // the terminating chunk, so the body ends early.
        Thread { broken.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\npart\r\n".toByteArray()) } }.start()
        get("http://127.0.0.1:${broken.localPort}/static/part.js")!!.data.readBytes()
        assertFalse(File(act.cacheDir, "static/part.js").exists())
    }
}
