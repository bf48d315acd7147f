/*
 * Launch screen that first checks for a network connection. It then starts a background upgrade
 * check, makes sure the privacy notice has been shown, and finally loads app_urlHome into a
 * full-screen web view. When offline, showHome runs only from the network dialog's callback. Back
 * presses go to the web view first.
 */
package com.welnera.app

import android.os.Bundle
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.net.Status
import com.welnera.comm.parts.ConsoleWebView
import com.welnera.comm.utils.ApkUtils
import com.welnera.comm.view.PrivacyView

class IndexAct : BaseActivity() {

	private var mBrowser: ConsoleWebView? = null 
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	
		
		// 检查网络的链接情况
		val status = Status(this)
		if (!status.isNetworkConnected()) {
			// 设置网络
			status.showSetNetworkDialog { this.showHome() }
			// Returning here leaves showHome to the dialog callback alone.
			return
		}

		this.showHome()
	
	} 



	private fun showHome() {
		
		// 升级检测
		checkUpgrade()
		
		// 检查隐私协议信息
		val privacyView = PrivacyView(this)
		if (privacyView.isShowed()) {
			loadHome()
			return
		}
		
		privacyView.show() {
			loadHome()
		}
		
	}
	
	// 加载显示主页
	private fun loadHome() {
		
		setContentView(R.layout.comm_full_page_browser)
		
		val urlHome = GlobalData.get("app_urlHome")
		mBrowser = findViewById(R.id.comm_fullScreenBrowser)
		mBrowser?.loadUrl(urlHome)
	}
	
	// 升级检查
	private fun checkUpgrade() {
		
		Thread {
			ApkUtils(this).silenceUpgrade()
		}.start()
		
	}

	override fun onDestroy() {
		mBrowser?.onDestroy()
		super.onDestroy()
	}
	
	override fun onKeyCodeBack() {
		// Only a true result from the web view consumes the key, and a null browser falls through
		// to the default back handling.
		val back = mBrowser?.onKeyCodeBack() == true
		if (back) {
			return
		}  
		
		super.onKeyCodeBack()
		
	}
}
