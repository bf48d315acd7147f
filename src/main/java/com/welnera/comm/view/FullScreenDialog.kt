/*
 * Wraps one fullscreen dialog without a title bar that is filled with an inflated layout, shown
 * and later dismissed. show returns the root view so callers can find its children.
 */
package com.welnera.comm.view

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welnera.comm.base.BaseActivity

// 全屏对话框
class FullScreenDialog(private val mAct: BaseActivity) {
    private val mDialog = Dialog(mAct, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    fun show(layoutId: Int): View {
        val view = LayoutInflater.from(mAct).inflate(layoutId, null)
        mDialog.setContentView(view)
        // setLayout comes after setContentView so that the window fills the screen whatever size
        // the layout's root asks for.
        mDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mDialog.show()
        return view
    }

    fun dismiss() = mDialog.dismiss()
}
