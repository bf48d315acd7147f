/*
 * Base download callback that tracks total and received bytes; subclasses must call super in
 * onStart and onReceive to keep both counters current.
 */
package com.welnera.comm.utils

import com.welnera.comm.base.BaseActivity

open class DownHandler(private val mAct: BaseActivity) {
  protected var mCurrentSize = 0
  protected var mContentLen = 0

  open fun onStart(len: Int, currentSize: Int) {
    mContentLen = len
    mCurrentSize = currentSize
  }

  open fun onReceive(len: Int) {
    mCurrentSize += len
  }
  open fun onComplete() {
  }

  open fun onError(readSize: Int) {
  }
}
