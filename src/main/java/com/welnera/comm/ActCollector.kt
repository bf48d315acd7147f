/*
 * Tracks open activities in a companion list shared by every instance, and handles back presses
 * and exit. Each activity must call add and remove so that the list size matches what is open.
 */
package com.welnera.comm

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.view.Msg

class ActCollector(private val mAct: BaseActivity) {
  companion object {
    private var mInExiting = false
    private val mActs = mutableListOf<BaseActivity>()
  }

  fun add() {
    mActs.add(mAct)
    mInExiting = false
  }

  fun remove() {
    mActs.remove(mAct)
    mInExiting = false
  }

  fun pageBack() {
    // On the last activity, the first back press warns and sets the flag. The next press exits,
    // provided no add or remove has reset the flag in between.
    if (mActs.size == 1) {
      if (mInExiting) {
        finishAll()
      } else {
        mAct.toast("确认退出程序？请再按一次返回", false)
        mInExiting = true
      }
    } else {
      mAct.finish()
    }
  }

  fun exit(msg: String = "") {
    val msgStr = when (msg) {
      "" -> "确认退出${GlobalData.get("app_name")}APP吗？"
      else -> msg
    }
    // finishAll runs only if the user accepts the confirm dialog.
    Msg(mAct).confirm(msgStr, { finishAll() })
  }

  fun finishAll() {
    mActs
        .filter { !it.isFinishing }
        .forEach(BaseActivity::finish)

    mActs.clear()

    //彻底关闭程序
    android.os.Process.killProcess(android.os.Process.myPid())
  }
}
