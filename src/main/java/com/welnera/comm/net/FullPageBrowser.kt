/*
 * Activity that shows one ConsoleWebView, loads the "url" extra or else the app_urlHome value, and
 * passes destroy and back-key events to that view.
 */
package com.welnera.comm.net

import android.os.Bundle
import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.parts.ConsoleWebView

class FullPageBrowser : BaseActivity() {

    private lateinit var mBrowser: ConsoleWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comm_full_page_browser)
        // 默认打开首页，可由传入的网络地址覆盖
        var url: String = GlobalData.get("app_urlHome")
        if (intent.extras != null) {
            // The default keeps the home URL when the extras have no "url" key.
            url = (intent.extras as Bundle).getString("url", url)
        }
        mBrowser = findViewById(R.id.comm_fullScreenBrowser)
        mBrowser.loadUrl(url)
    }

    override fun onDestroy() {
        mBrowser.onDestroy()
        super.onDestroy()
    }

    override fun onKeyCodeBack() {
        // A true result from the view consumes the back key; only false reaches the base handling.
        if (mBrowser.onKeyCodeBack()) return
        super.onKeyCodeBack()
    }
}
