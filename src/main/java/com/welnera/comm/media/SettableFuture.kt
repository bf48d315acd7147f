/*
 * Passes one value from a setting thread to waiting readers: get blocks on a one-count latch until
 * the first set, and the value may be null.
 */
package com.welnera.comm.media

import java.util.concurrent.CountDownLatch

// 可设置的结果，get 等到 set 之后才返回
class SettableFuture<T> {
    private val mLatch = CountDownLatch(1)
    private var mValue: T? = null

    fun set(value: T?) {
        mValue = value
        mLatch.countDown()
    }

    fun get(): T? {
        mLatch.await()
        return mValue
    }
}
