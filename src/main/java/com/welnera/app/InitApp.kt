/*
 * Application entry that, on construction, registers the common, bbs and app-level init handlers
 * with GlobalData in that order. addHandle only forwards each one.
 */
package com.welnera.app

import android.app.Application
import com.welnera.comm.base.BaseInit
import com.welnera.comm.data.GlobalData
import com.welnera.comm.Init as ComInit
import com.welnera.bbs.Init as BbsInit

// android 程序入口
class InitApp : Application() {
	
	// 注入各模块的初始化处理
	init {
		// 最基础的初始化程序
		addHandle(ComInit())
		
		// bbs 模块
		addHandle(BbsInit())
		
		// 自己处理的内容
		addHandle(Init())
	}


	private fun addHandle(h: BaseInit) {
		
		// 实际上加入到全局处理队列中 
		GlobalData.addInitHandle(h)
	}
	
	
}
