/*
 * Steers a WebView's navigation and resource loading for the hosting activity. Each navigation URL
 * is validated, stored in mUrl and then checked in order: payment QR links go to an external app,
 * one host is rewritten to another, hosts that MHttpCache allows load in place, and any other URL
 * goes through a redirect page on the configured home URL. Strings that are not valid URLs are
 * opened by an intent. Resource requests go to MHttpCache when it reports them cacheable.
 */
package com.welnera.comm.net

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.view.Msg

import java.net.MalformedURLException

class MyWebViewClient(private val mAct: BaseActivity) : WebViewClient() {
	private lateinit var mUrl: Uri


	override fun onReceivedError(
		view: WebView?,
		request: WebResourceRequest?,
		error: WebResourceError?
	) {
		// Only a failure of the page's own original URL blanks the view and shows the message;
		// errors for subresources are ignored.
		if(request?.url.toString() != view?.originalUrl) {
			return
		}
		val msg = Msg(mAct)
		view?.loadUrl("about:blank")
		mAct.runOnUiThread {
			msg.err("加载网页发生错误，请检查一下您的网络连接是否正常")
		}
	}

	override fun onReceivedSslError(
		view: WebView?,
		handler: SslErrorHandler?,
		error: SslError?
	) {
		// Every certificate error cancels the load instead of proceeding.
		handler?.cancel()
	}

	override fun onPageFinished(view: WebView?, url: String?) {
		super.onPageFinished(view, url)
	}


	override fun shouldOverrideUrlLoading(view: WebView, request: String): Boolean {
		try {
			// Constructing java.net.URL throws MalformedURLException for schemes it has no handler
			// for, such as custom app schemes, which sends them to openOtherView.
			java.net.URL(request)
			// mUrl must be set here before isAlipay, isDomainAllow and genRedirectUrl read it.
			mUrl = Uri.parse(request)

			if(isAlipay()) {
				return true
			}

			if(mUrl.host == "www.alpha-site.example") {
				view.loadUrl(request.replace("www.alpha-site.example", "www.beta-site.example"))
				return true
			}
			if(isDomainAllow()) {
				return false
			}

			view.loadUrl(genRedirectUrl())
			return true
		} catch(e: MalformedURLException) {
			// 这通常代表他是个第三方软件的地址，尝试打开
			openOtherView(request)
			return true
		} catch(e: Exception) {
			System.out.print(e.stackTrace)
			// Returning false lets the WebView load the URL itself.
			return false
		}
	}

	private fun isDomainAllow(): Boolean {
		return MHttpCache(mAct, mUrl).isDomainAllow()
	}

	private fun isAlipay(): Boolean {
		if(mUrl.host == "qr.alipay.com") {
			openOtherView("alipays://platformapi/startapp?saId=10000007&qrcode=${mUrl}")
			return true
		}
		return false
	}

	private fun openOtherView(request: String) {
		val intent = Intent()
		intent.data = Uri.parse(request)
		intent.action = Intent.ACTION_VIEW
		try {
			ContextCompat.startActivity(mAct, intent, null)
		} catch(e: ActivityNotFoundException) {
			if(request.startsWith("alipays")) {
				mAct.showErr("您当前没有安装支付宝，无法进行此操作")
			} else {
				mAct.showErr("当前没有应用可以处理本类型的地址")
			}
		} catch(e: Exception) {
			mAct.showErr("当前没有应用可以处理本类型的地址")
		}
	}

	private fun genRedirectUrl(): String {
		return "${GlobalData.get("app_urlHome")}/static/comm/app/redirect.html?${mUrl}"
	}


	override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
		// Runs on a WebView thread, so it leaves mUrl to the navigation checks.
		val cache = MHttpCache(mAct, request.url)
		return if (cache.canCache()) {
			cache.loadRes(view)
		} else {
			super.shouldInterceptRequest(view, request)
		}
	}

	private fun queryVer(query: String): String {
		val ary = query.split("&")
		for(item in ary) {
			val kv = item.split("=")
			if(kv.size == 2 && kv[0] == "v") {
				return kv[1]
			}
		}
		return ""
	}

}
