package com.welnera.comm.media

import android.hardware.camera2.CameraDevice

import com.welnera.comm.device.MyCamera

/**
 * onOpened completes mDeviceFuture, which every camera step reads. Closed, disconnected and error
 * complete it too and then close the camera.
 */
class CameraStateCallback(private val mCamera: MyCamera) : CameraDevice.StateCallback() {
	override fun onOpened(camera: CameraDevice) {
		mCamera.mDeviceFuture.set(camera)
	}

	override fun onClosed(camera: CameraDevice) {
		mCamera.mDeviceFuture.set(camera)
		mCamera.closeCamera()
	}

	override fun onDisconnected(camera: CameraDevice) {
		mCamera.mDeviceFuture.set(camera)
		mCamera.closeCamera()
	}

	override fun onError(camera: CameraDevice, error: Int) {
		mCamera.mDeviceFuture.set(camera)
		mCamera.closeCamera()
	}
}
