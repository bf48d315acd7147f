/*
 * Runs the base start, then loads the app's settings through AppSet with debug turned off.
 */
package com.welnera.app

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.base.BaseInit

class Init  : BaseInit {  

	override fun start(act: BaseActivity) {
		
		// 执行upper
		super.start(act)
		
		val appSet = AppSet(act)
		 
		val appDebug = false
		  
		appSet.initSet(appDebug)   

	}
	
}
