/*
 * Checks that the device can do fingerprint authentication, starts FingerNew or FingerOld by API
 * level, and turns their callback events into FaceIDDelegate results. start must run first, since
 * every callback uses the delegate it stores, and an unsupported device gets a message instead of
 * a prompt. The lambda fields and mIsSelfCancelled are state that clearFun resets.
 */
package com.welnera.comm.finger

import android.app.KeyguardManager
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import com.welnera.comm.base.BaseActivity

class FingerPrint {
    val mAct: BaseActivity
    private lateinit var mDelegate: FaceIDDelegate

    // delegate function
    var mErr: ((errorCode: Int, errString: CharSequence) -> Unit)? = null // error
    var mHelp: ((helpCode: Int, helpString: CharSequence) -> Unit)? = null // help
    var mSucceed: (() -> Unit)? = null // succeed
    var mFailed: (() -> Unit)? = null // failed
    var mCancel: (() -> Unit)? = null // cancel
    var mIsSelfCancelled = false // cancel

    // reset delegate functions
    fun clearFun() {
        mErr = null;
        mHelp = null;
        mFailed = null;
        mCancel = null;
        mIsSelfCancelled = false;
    }

    // start finger print
    fun start(delegate: FaceIDDelegate) {
        mDelegate = delegate;
        // checkSupport returns an empty string when everything is ready, so any non-empty string
        // is the reason reported as failure.
        val err: String = checkSupport()
        if (err.length > 0) {
            mDelegate.faceIDResult(false, err)
        } else {
            startFinger()
        }
    }

    // choose implementation by API level
    private fun startFinger() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val finger: FingerNew = FingerNew(mAct, this)
            finger.start()
        } else {
            val finger: FingerOld = FingerOld(mAct, this)
            finger.start()
        }
    }

    // check finger
    private fun checkSupport(): String {
        // A device without the fingerprint feature has no such service.
        val fingerPrintManager: FingerprintManager =
            mAct.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
                ?: return "您的手机不支持指纹功能"
        // Checks run in order and the first problem wins: a device with no enrolled fingerprints
        // reports that even if its keyguard is also unsecured.
        if (!fingerPrintManager.hasEnrolledFingerprints()) {
            return "您需要至少添加一个指纹"
        } else if (!fingerPrintManager.isHardwareDetected) {
            return "您的手机不支持指纹功能"
        } else {
            val keyguardManager: KeyguardManager = mAct.getSystemService(
                KeyguardManager::class.java)
            // An unsecured lock screen gets its own message asking the user to set one up.
            if (!keyguardManager.isKeyguardSecure) {
                return "请您先设置锁屏并添加指纹"
            }
        }
        return ""
    }

    // user cancel input
    fun onCancel() {
        // Cancellation is reported as a failure with a fixed user-facing message.
        mDelegate.faceIDResult(false, "您取消指纹/面部验证")
    }

    //=========call back from finger call back class==========
    fun onError(code: Int, str: CharSequence) {
        // While mIsSelfCancelled is true, errors are dropped except lockout, which is still
        // reported.
        if (mIsSelfCancelled) {
            if (code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
                mDelegate.faceIDResult(false, str.toString())
        } else {
            mDelegate.faceIDResult(false, str.toString())
        }
    }

    /**
     * A finger that does not match is reported as a failure with an empty message.
     */
    fun onFailed() {
        mDelegate.faceIDResult(false, "")
    }

    fun onSucceed() {
        mDelegate.faceIDResult(true, "")
    }

    fun onHelp(code: Int, str: CharSequence) {
        // Help hints are reported as failures that carry the hint text.
        mDelegate.faceIDResult(false, str.toString())
    }

    constructor(mAct: BaseActivity) {
        this.mAct = mAct
    }
}
