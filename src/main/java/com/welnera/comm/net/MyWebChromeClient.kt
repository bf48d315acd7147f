/*
 * Shows a page's JavaScript alert and confirm in the app's own Msg dialogs, and returns true so
 * the WebView shows no dialog of its own.
 */
package com.welnera.comm.net

import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.view.Msg

// 页面的 JS alert、confirm 用 APP 的对话框显示
class MyWebChromeClient(private val mAct: BaseActivity) : WebChromeClient() {

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        Msg(mAct).warn(message ?: "")
        result?.confirm()
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // The flag lets the dismiss listener tell a confirm press from any other close, so a
        // dismiss after the confirm callback has run does not also cancel the result.
        var confirmed = false
        Msg(mAct).confirm(message ?: "") {
            confirmed = true
            result?.confirm()
        }.setOnDismissListener { if (!confirmed) result?.cancel() }
        return true
    }
}
