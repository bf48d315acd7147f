/*
 * Builds the app's settings in GlobalData, with every key prefixed "app_". initSet stores the
 * debug flag, then fixed identity values, then every entry read from the "app_set" preferences
 * store. The home address is handled apart from the rest: setUrlHome also derives urlApi and saves
 * the address. When no address is stored, a resource default is used and the whole map is written
 * back.
 */
package com.welnera.app

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.data.SharedPreferences

class AppSet(private val mAct: BaseActivity) {
	private val mSp: SharedPreferences
	private lateinit var mAppSetMap: MutableMap<String, String> // 从sp 读取出来的内容
	/**
	 * Becomes true only when genAppSet fills in a missing key, and writeAppSet writes nothing
	 * while it is false.
	 */
	private var mChanged = false
	
	
	init {
		mSp = SharedPreferences(mAct, "app_set")
	}
	
	
	// 初始化配置信息
	fun initSet(debug: Boolean) {
		
		// 设置为debug模式
		set("debug", debug.toString())
		
		// 初始化 appId、名字什么的
		staticSet()
		
		// 从sp 读取其他设置，包括主页地址
		otherSet()
		
		
	}
	
	// 改变urlHome 的方法
	fun setUrlHome(urlHome: String) {
		
		// 设置
		set("urlHome", urlHome)
		
		// 设置api的地址
		setUrlApi()
		
		// 写入sp中
		mSp.set("urlHome", urlHome)
	}
	
	
	// 固定不变的信息
	private fun staticSet() {
		// otherSet runs after this, so a stored entry with the same key is set again later.
		val appName = mAct.getString(R.string.app_name)
		
		set("name", appName) // 名字
		set("id", "com.welnera.app")
		set("pkgPrefix", "com.welnera")
		set("version", "200228")
		set("versionName", "2.2.8")
		set("wxAppId", "YOUR_WX_APP_ID")
		set("wxAppName", "YOUR_WX_APP_NAME") // 原始名称
		
		
		set("assetsVer", "2304251207")
		
		// 用户微信登陆的时候 填写此域名
		set("allowDomains", "[\"site-one.example\",\"site-two.example\",\"site-three.example\", \"alipay.com\" ]")
	}
	
	// 其他重要信息 url 信息
	private fun otherSet() {
		
		// 从sp 中读出来
		mAppSetMap = mSp.read()
		
		// 是否包含urlHome
		var includeUrlHome = false
		
		// 先运行
		for ((k, v) in mAppSetMap) {
			if (k == "urlHome") {
				// Routed through setUrlHome so that urlApi is derived from the stored address too.
				setUrlHome(v)
				includeUrlHome = true
				continue
			}
			
			// 设置
			set(k, v)
		}
		
		// 没有urlHome
		if (!includeUrlHome) {
			genUrlHome()
		}
		
		// 重新写入sp，防止有变化的没写入
		writeAppSet()
	}
	
	// 生成APP对应服务器地址
	private fun genUrlHome() {
		val urlHome = mAct.getString(R.string.app_urlHome)
		genAppSet("urlHome", urlHome)
		
		// 设置api的地址
		setUrlApi()
	}
	
	/**
	 * Reads app_urlHome back from GlobalData, so it must run after that key is set: a home of h
	 * gives h/api.
	 */
	private fun setUrlApi() {
		set("urlApi", GlobalData.get("app_urlHome") + "/api")
	}
	
	// 生成 url 信息
	private fun genAppSet(k: String, defaultValue: String) {
		var v = mAppSetMap[k]
		if (v == null) {
			//需要重写写入sp
			mChanged = true
			v = defaultValue
			mAppSetMap[k] = v
		}
		
		// 设置
		set(k, v)
	}
	
	private fun writeAppSet() {
		if (mChanged) {
			mSp.write(mAppSetMap)
		}
	}
	
	/**
	 * set("urlHome", v) is read elsewhere as the GlobalData key "app_urlHome".
	 */
	private fun set(k: String, v: String) {
		GlobalData.set("app_$k", v)
	}
	
	
}
