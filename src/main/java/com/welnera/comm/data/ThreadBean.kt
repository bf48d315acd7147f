/*
 * Runs f on a new thread, blocks the caller until that thread ends and returns mData; the thread
 * polls every 100 ms until f or another thread sets mFinished.
 */
package com.welnera.comm.data

import android.os.SystemClock
import android.util.Log

class ThreadBean<T> {
    @Volatile var mFinished = false
    var mData: T? = null
    fun start(f: (ThreadBean<T>) -> Unit): T? {
        val t = Thread {
            f(this)
            while (!this.mFinished) {
                Log.e("in thread", "in" + android.os.Process.myPid())
                SystemClock.sleep(100)
            }
        }
        t.start()
        t.join()
        return mData
    }
}
