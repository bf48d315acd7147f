/*
 * Runs a callback on a Handler after a delay: times 1 runs it once, a larger times runs it that
 * many times, and 0 repeats until destroy. Each repeating tick reschedules itself before calling
 * cb.
 */
package com.welnera.comm.utils

import android.os.Handler
import android.os.SystemClock

class Cron(private val cb: ()->Unit, private val msec: Long = 1_000L, val handler: Handler = Handler()) {
  var mTimes = 0
  lateinit var mTicker: Runnable

  fun start(times: Int = 1) {
    mTimes = times
    genTicker(times)
    handler.postDelayed(mTicker, msec)
  }

  fun destroy() {
    handler.removeCallbacks(mTicker)
  }

  private fun genTicker(times: Int) {
    mTicker = Runnable {
      if (times == 1) {
        cb()
      } else {
        if (times > 1) {
          mTimes--
        }
        // With times 3, the ticks drop mTimes to 2, 1 and 0 and call cb; the fourth tick drops it
        // to -1 and stops.
        if (mTimes < 0 && times != 0) {
          return@Runnable
        }
        // 相对 SystemClock.uptimeMillis() 时间而言
        val time = SystemClock.uptimeMillis()+msec
        handler.postAtTime(mTicker, time)

        cb()
      }
    }
  }
}
