/*
 * Checks for an active connection and, when there is none, offers the system wireless settings in
 * a dialog that runs a callback however it is closed.
 */
package com.welnera.comm.net

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import com.welnera.comm.base.BaseActivity

// 网络状态
class Status(private val mAct: BaseActivity) {

    fun isNetworkConnected(): Boolean {
        val cm = mAct.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, which is not equal to true, so this
        // reads as not connected.
        return cm.activeNetworkInfo?.isConnected == true
    }

    // 提示没有网络，可打开系统的网络设置；对话框关闭后执行 cb
    fun showSetNetworkDialog(cb: () -> Unit) {
        // cb runs from the dismiss listener, so it fires after either button and after a
        // back-press close.
        android.app.AlertDialog.Builder(mAct)
            .setTitle("网络不可用")
            .setMessage("当前没有网络连接，请先设置网络")
            .setPositiveButton("设置") { _, _ -> mAct.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) }
            .setNegativeButton("取消", null)
            .setOnDismissListener { cb() }
            .show()
    }
}
