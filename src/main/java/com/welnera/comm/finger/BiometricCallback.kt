/*
 * Forwards each BiometricPrompt authentication event to the FingerPrint held in mFinger, which
 * turns it into a FaceIDDelegate result. As a single object it holds one mFinger for the whole
 * app, so FingerNew.start sets it before authenticating, and each later start replaces it.
 */
package com.welnera.comm.finger

import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import androidx.annotation.RequiresApi

/*
    biometric prompt callback
*/
@RequiresApi(Build.VERSION_CODES.P)
object BiometricCallback : BiometricPrompt.AuthenticationCallback() {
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

    /**
     * The result object is ignored; only the fact of success is passed on.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
        super.onAuthenticationSucceeded(result)
        mFinger.onSucceed()
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        mFinger.onFailed()
    }
}
