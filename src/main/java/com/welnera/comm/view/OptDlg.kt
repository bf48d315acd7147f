/*
 * Builds a bottom-sheet list of text options in the comm_dlg_wrap layout: each addItem appends a
 * row and a 1 dp divider, and the first show appends an 8 dp gap and a cancel row, then stretches
 * the window to full width. Tapping any row dismisses the dialog and then calls that row's
 * callback with the tapped TextView. Rows added after the first show land below the cancel row.
 */
package com.welnera.comm.view

import android.app.Dialog
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.Screen

class OptDlg(private val mAct: BaseActivity):Dialog(mAct, R.style.comm_bottom_dialog) {
    private var mScreenUtil: Screen = Screen(mAct)
    companion object {
        private const val mCancelText = "取消"
        private  val mTextColor = Color.argb(192, 0, 0, 0)
        private  val mCancelColor = Color.argb(64, 0, 0, 0)
        // One instance is shared by every row.
        private  val mTextLayout = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    private val mTextSize: Float = mScreenUtil.sp2Px(10f).toFloat()
    private val mPadding = mScreenUtil.dp2Px(6f)
    /**
     * Keeps a repeated show from adding a second cancel row.
     */
    private var mCancelAdded = false
    init {
        setContentView(R.layout.comm_opt_dlg)
    }
    //添加可选项
    fun addItem(str: String, cb: (tv: TextView) -> Any?){
        addTextView(str, cb)
        addLine(1)
    }
    //显示
    override fun show() {
        window?.setGravity(Gravity.BOTTOM)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        // The cancel row is added on the first show only.
        if (!mCancelAdded) addItemCancel()
        mCancelAdded = true
        var lp = window?.attributes
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT //设置宽度
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT //设置高度
        window?.attributes = lp
        super.show()
    }
    private fun addTextView(str: String, cb: (tv: TextView) -> Any?){
        var view = TextView(mAct)
        // The colour is picked by text, so any item whose text equals the cancel label is faded
        // too.
        var tc = if(str == mCancelText) mCancelColor else mTextColor
        view.gravity = Gravity.CENTER
        view.text = str
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize)
        view.setTextColor(tc)
        view.setPadding(0, mPadding, 0, mPadding)
        view.layoutParams = mTextLayout
        // The callback receives the tapped view, e.g. to read its text, after the dialog is
        // already dismissed.
        view.setOnClickListener {
            dismiss()
            cb(it as TextView)
        }
        var  wrap = findViewById<LinearLayout>(R.id.comm_dlg_wrap)
        wrap.addView(view)
    }
    private fun addLine(dp: Int){
        var cView = View(mAct)
        cView.setBackgroundColor(Color.rgb(222, 222, 222))
        // Height is the dp argument passed through the screen helper: 1 between items, 8 above the
        // cancel row.
        cView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mScreenUtil.dp2Px(dp.toFloat()))
        var  wrap = findViewById<LinearLayout>(R.id.comm_dlg_wrap)
        wrap.addView(cView)
    }

    private fun addItemCancel(){
        addLine(8)
        addTextView(mCancelText){}
    }
}
