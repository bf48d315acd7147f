/*
 * Routes a URI that opened this activity: the host picks a module, and the path without its
 * leading slash picks a handler. Only host "admin" with path "appset" opens SetAct, and any other
 * value shows an error.
 */
package com.welnera.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.welnera.comm.base.BaseActivity

class Scheme : BaseActivity() {

	private lateinit var mUri: Uri 
	private lateinit var mPath: String 
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		startRouter()
	}


	private fun startRouter() {
		mUri = intent.data!!
		// A path of /appset gives appset, while a null path becomes the text "null" and so reaches
		// unknownPath.
		mPath = mUri.path?.substring(1).toString()
		
		when (mUri.host) { 
			"admin" -> { 
				admin()
			}  
			else -> {
				showErr("传入的参数有问题，无对应处理模块")
			}

		}



	}

	private fun admin() {
		when (mPath) {
			"appset" -> {
				this.appSet()
			}
			else -> {
				this.unknownPath()
			}
		}
	}


	// 进入页面
	private fun appSet() {
		this.openPage(SetAct::class.java)
	}

	private fun openPage(cls: Class<*>) {
		
		val intent = Intent(this, cls) 
		startActivity(intent)
		
	}

	// 未识别的path
	private fun unknownPath() {
		this.showErr("传入的path部分有问题，无对应处理函数")
	}
}
