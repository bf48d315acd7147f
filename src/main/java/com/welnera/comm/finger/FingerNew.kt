/*
 * Runs fingerprint authentication with the platform BiometricPrompt on API 28 and above. start
 * points the shared BiometricCallback at the owning FingerPrint, builds a prompt with a cancel
 * button, and authenticates on the activity's main executor with a fresh CancellationSignal.
 * Outcomes flow from BiometricCallback to FingerPrint, while the cancel button goes through
 * UserCancelled to onCancel.
 */
package com.welnera.comm.finger

import android.content.DialogInterface
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.annotation.RequiresApi
import com.welnera.comm.base.BaseActivity

/*
    BIOMETRIC   android API28+ finger
*/
@RequiresApi(Build.VERSION_CODES.P)
class FingerNew {
    private val mAct: BaseActivity
    private lateinit var mCancellationSignal: CancellationSignal

    // start
    @RequiresApi(Build.VERSION_CODES.P)
    fun start() {
        BiometricCallback.mFinger = mFinger
        val builder = genPrompt()
        // Created before authenticate so onCancel can stop this run; calling onCancel before any
        // start would hit an uninitialized lateinit.
        mCancellationSignal = CancellationSignal()
        val prompt: BiometricPrompt = builder.build()
        prompt.authenticate(mCancellationSignal, mAct.mainExecutor, BiometricCallback)
    }

    // user cancelled input
    @RequiresApi(Build.VERSION_CODES.P)
    class UserCancelled(
        val mFinger: FingerNew
    ): DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            mFinger.onCancel()
        }
    }

    // user cancelled input
    fun onCancel() {
        // Reports the cancellation to FingerPrint first, then cancels the prompt's session.
        mFinger.onCancel();
        mCancellationSignal.cancel();
    }

    // generate prompt
    @RequiresApi(Build.VERSION_CODES.P)
    private fun genPrompt(): BiometricPrompt.Builder {
        val builder : BiometricPrompt.Builder  = BiometricPrompt.Builder(mAct);
        builder.setTitle("指纹验证")
            .setNegativeButton(
                "取消",
                mAct.mainExecutor,
                UserCancelled(this)
            )
            .build()
        return builder
    }

    val mFinger: FingerPrint
    constructor(mAct: BaseActivity, mFinger: FingerPrint) {
        this.mAct = mAct
        this.mFinger = mFinger
    }
}
