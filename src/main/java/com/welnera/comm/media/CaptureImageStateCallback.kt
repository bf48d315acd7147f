/*
 * Camera capture callback. When a capture starts, it posts the shutter sound to mCamera's handler,
 * skipped if that handler is null. When a capture completes, it puts the full result into
 * mCamera.mCaptureResults for the camera code to take.
 */
package com.welnera.comm.media

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaActionSound

import com.welnera.comm.device.MyCamera

class CaptureImageStateCallback(private val mCamera: MyCamera) : CameraCaptureSession.CaptureCallback() {
	private val mediaActionSound = MediaActionSound()
	override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) {
		super.onCaptureStarted(session, request, timestamp, frameNumber)
		mCamera.mCameraHandler?.post { mediaActionSound.play(MediaActionSound.SHUTTER_CLICK) }
	}

	override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
		super.onCaptureCompleted(session, request, result)
		mCamera.mCaptureResults.put(result)
	}
}
