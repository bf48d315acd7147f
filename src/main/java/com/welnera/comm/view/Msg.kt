/*
 * Shows SweetAlert dialogs titled with the message; each public method builds a fresh dialog
 * through show and stores it in mDlg, so dismiss and the dialog returned by confirm refer to the
 * latest one. Because mDlg is lateinit, dismiss needs an earlier show.
 */
package com.welnera.comm.view

import cn.pedant.SweetAlert.SweetAlertDialog

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.Cron

class Msg(private val mAct: BaseActivity) {
    private lateinit var mDlg: SweetAlertDialog

    fun warn(msg: String) = show(msg, SweetAlertDialog.WARNING_TYPE)

    fun normal(msg: String) {
        show(msg, SweetAlertDialog.NORMAL_TYPE)
        // The 2000 ms timer dismisses this dialog, even when a later one is shown meanwhile.
        Cron(mDlg::dismissWithAnimation, 2000).start()
    }

    fun err(msg: String) {
        show(msg, SweetAlertDialog.ERROR_TYPE)
        // Error and progress dialogs can't be closed with the back button, only in code.
        mDlg.setCancelable(false)
    }

    fun succ(msg: String) {
        show(msg, SweetAlertDialog.SUCCESS_TYPE)
        Cron(mDlg::dismissWithAnimation, 2000).start()
    }

    fun progress(msg: String) {
        show(msg, SweetAlertDialog.PROGRESS_TYPE )
        mDlg.setCancelable(false)
    }
    //确认事件
    fun confirm(msg: String, cb: () -> Unit): SweetAlertDialog {
        show(msg, SweetAlertDialog.WARNING_TYPE )
        // The callback runs before the dialog closes; the dialog is returned so the caller can
        // change it further.
        mDlg.setConfirmClickListener {
            cb()
            mDlg.dismiss()
        }
        mDlg.setConfirmText("确认")
        mDlg.setCancelText("取消")
        mDlg.showCancelButton(true)
        return mDlg
    }
    //取消对话框
    fun dismiss() = mDlg.dismissWithAnimation()
    //显示对话框
    private fun show(msg: String, type: Int){
        mDlg = SweetAlertDialog(mAct, type)
        mDlg.setTitleText(msg)
        mDlg.setConfirmText("好的")
        mDlg.show()
    }
}
