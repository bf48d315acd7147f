/*
 * Screen for editing the home address. The field starts with app_urlHome, and OK saves a changed
 * value through AppSet, which also updates app_urlApi and the stored preference.
 */
package com.welnera.app

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.view.Msg

class SetAct : BaseActivity() {
	
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		
		setContentView(R.layout.act_set)
		
		this.findViewById<EditText>(R.id.txtUrl).setText(GlobalData.get("app_urlHome"))
		
		
		this.findViewById<Button>(R.id.btnOk).setOnClickListener {
			val urlHome = findViewById<EditText>(R.id.txtUrl).text.toString()
			this.setUrlHome(urlHome) 
		}
		
	}
	
	
	private fun setUrlHome(urlHome: String) {
		
		val msg = Msg(this)
		// A value equal to the current one is rejected before anything is written.
		if (GlobalData.get("app_urlHome") == urlHome) {
			msg.err("当前设置的网址与之前的是一样的")
			return
		}
		
		val appSet = AppSet(this)
		appSet.setUrlHome(urlHome)
		
		msg.succ("设置保存成功，重新打开app即可")
	}

}
