/*
 * Puts the CameraCaptureSession into the camera's mCaptureSessionFuture once configuration
 * finishes.
 */
package com.welnera.comm.media

import android.hardware.camera2.CameraCaptureSession

import com.welnera.comm.device.MyCamera

class SessionStateCallback(private val mCamera: MyCamera) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        mCamera.mCaptureSessionFuture.set(session)
    }

    override fun onClosed(session: CameraCaptureSession) {
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        // Failure sets the same future, so a reader of mCaptureSessionFuture gets a session either
        // way and cannot tell success from failure by it.
        mCamera.mCaptureSessionFuture.set(session)
    }
}
