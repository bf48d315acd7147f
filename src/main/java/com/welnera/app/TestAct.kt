/*
 * Test screen whose onCreate only wires one button to a camera QR scan, and onActivityResult
 * prints the scan's SCAN_RESULT extra. The other helpers build sample layouts in code: one is a
 * vertical LinearLayout with two weighted TextViews, the other a 300 by 300 RelativeLayout with
 * two TextViews pinned to either side by a rule. ajaxGet sends one fixed Ajax request inside
 * SyncRun and returns its text.
 */
package com.welnera.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.ThreadBean
import com.welnera.comm.net.Ajax
import com.welnera.comm.net.AppFunDelegate
import com.welnera.comm.qrcode.Scan
import com.welnera.comm.utils.SyncRun

class TestAct : BaseActivity(), AppFunDelegate {


	private val me = this
	private var mResult = ""


	private fun ajaxGet(): String {

		val txParams = mapOf("m" to "pub", "c" to "query", "v" to "iptolng")
		val formData = mapOf("ip" to "127.0.2.2")

		// Whatever SyncRun returns is this method's result, with null turned into an empty string
		// below.
		val html = SyncRun().start { it: ThreadBean<String> ->
			Ajax(this).start(txParams, formData)
		}

		return html ?: ""

	}



	override fun onCreate(savedInstanceState: Bundle?) {

		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_main)
		
		findViewById<Button>(R.id.btn_test1).setOnClickListener { 
			Scan(this).camera(this)
		}

		


	}

	private fun initUI() {

		this.testLinear()


	}

	private fun testLinear() {
		val linearLayout = LinearLayout(this)
		linearLayout.setBackgroundColor(Color.BLUE)
		// Weight 1 with MATCH_PARENT in both directions makes the layout fill its parent.
		linearLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F)
		linearLayout.orientation = LinearLayout.VERTICAL
		setContentView(linearLayout)

		addTextView(linearLayout, "Right", RelativeLayout.ALIGN_PARENT_RIGHT)
		addTextView(linearLayout, "Left", RelativeLayout.ALIGN_PARENT_LEFT)

	}


	private fun addTextView(ll: LinearLayout, str: String, verb: Int) {

		val textView = TextView(this).apply {
			text = str
			if (str == "Right") {
				setBackgroundColor(Color.GRAY)
			} else {
				setBackgroundColor(Color.BLACK)
			}

		}

		val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		layoutParams.leftMargin = 15
		// With weightSum 10 in a vertical layout, "Left" at weight 2 gets 2/10 of the spare
		// height, while "Right" at weight 0 keeps only its wrapped size.
		if (str == "Right") {
			// 整体 0 则不占空间，如果占据 2 空间的 主要就黑色
			layoutParams.weight = 0.0F
		} else {
			layoutParams.weight = 2.0F
		}
		// Set again on every call, always to the same value.
		ll.weightSum = 10.0F
		textView.setPadding(15, 15, 15, 15)
		textView.layoutParams = layoutParams
		ll.addView(textView)

	}


	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// A missing intent or missing extra gives an empty string.
		val result = data?.getStringExtra("SCAN_RESULT") ?: ""
		print(result)
	}

	private fun testRelative() {
		//1、新建相对布局
		val relativeLayout = RelativeLayout(this)
		relativeLayout.setBackgroundColor(Color.BLUE)
		// Fixed size in pixels, 300 wide and 300 high.
		relativeLayout.layoutParams = RelativeLayout.LayoutParams(300, 300)

		//2、创建2个textView
		addTextView(relativeLayout, "Right", RelativeLayout.ALIGN_PARENT_RIGHT)
		addTextView(relativeLayout, "Left", RelativeLayout.ALIGN_PARENT_LEFT)

		setContentView(relativeLayout)
	}


	private fun addTextView(ll: RelativeLayout, str: String, verb: Int) {

		val textView = TextView(this).apply {
			text = str
			setBackgroundColor(Color.GRAY)
		}

		// MATCH_PARENT height makes each TextView span the full 300 pixel height, and the verb
		// rule then pins it to the right or left edge.
		val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
		layoutParams.topMargin = 15

		textView.setPadding(15, 15, 15, 15)
		textView.layoutParams = layoutParams
		// Adding the rule after assigning layoutParams still takes effect because it changes that
		// same params object.
		layoutParams.addRule(verb)

		ll.addView(textView)
	}

	/**
	 * Callback from AppFunDelegate that only prints the text and the code.
	 */
	override fun appFunResult(str: String, code: Int) {
		print(str)
		print(code)
	}


}
