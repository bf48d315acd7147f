/*
 * Forwards each FingerprintManager authentication event to the FingerPrint in mFinger and serves
 * as the pre-API-28 counterpart of BiometricCallback. As a single object it holds one mFinger,
 * which FingerOld.start sets and each later start replaces.
 */
package com.welnera.comm.finger

import android.hardware.fingerprint.FingerprintManager

@Suppress("DEPRECATION")
object FingerprintCallback : FingerprintManager.AuthenticationCallback() {
    // call back
    lateinit var mFinger: FingerPrint

    override fun onAuthenticationError(code: Int, str: CharSequence) {
        super.onAuthenticationError(code, str)
        mFinger.onError(code, str)
    }

    override fun onAuthenticationHelp(code: Int, str: CharSequence) {
        super.onAuthenticationHelp(code, str)
        mFinger.onHelp(code, str)
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)
        mFinger.onSucceed()
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        mFinger.onFailed()
    }

}
