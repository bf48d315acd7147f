/*
 * Runs a fingerprint check through FingerPrint and reports the outcome to an AppFunDelegate as a
 * message with code 0 for success or -1 for any failure. start must run before faceIDResult, which
 * uses the delegate start stores.
 */
package com.welnera.comm.finger

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.net.AppFunDelegate

class FaceID: FaceIDDelegate {
    val mAct: BaseActivity
    private var mFingerPrint : FingerPrint
    private lateinit var mDelegate: AppFunDelegate

    // face id start
    fun start(delegate: AppFunDelegate) {
        mDelegate = delegate
        mFingerPrint.start(this)
    }

    override fun faceIDResult(suc: Boolean, msg: String) {
        System.out.print(suc)
        System.out.print(msg)
        if (!suc) {
            mDelegate.appFunResult(msg, -1)
        } else {
            mDelegate.appFunResult(msg, 0)
        }
    }

    constructor(mAct: BaseActivity) {
        this.mAct = mAct
        mFingerPrint = FingerPrint(mAct)
    }
}
