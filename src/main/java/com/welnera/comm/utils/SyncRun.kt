/*
 * Runs a block and holds the caller until the block sets mFinished on the given ThreadBean, then
 * returns its mData. start runs it on a new thread and uiRun on the UI thread, polling every 100
 * ms.
 */
package com.welnera.comm.utils

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.ThreadBean

class SyncRun {

    fun <T> start(f: (ThreadBean<T>) -> Unit): T? {
        val bean = ThreadBean<T>()
        Thread { f(bean) }.start()
        while (!bean.mFinished) {
            SystemClock.sleep(SLEEP_MS)
        }
        return bean.mData
    }

    fun <T> uiRun(act: BaseActivity, f: (ThreadBean<T>) -> Unit): T? {
        val bean = ThreadBean<T>()
        // On the UI thread the block runs inline and mData is returned without waiting for
        // mFinished.
        if (isUiThread())
            f(bean)
        else {
            act.runOnUiThread { f(bean) }
            while (!bean.mFinished) {
                Log.e("36", "361")
                SystemClock.sleep(SLEEP_MS)
            }
        }
        return bean.mData
    }

    private fun isUiThread() = Looper.getMainLooper().thread === Thread.currentThread()

    companion object {
        private val SLEEP_MS = 100L
    }
}
