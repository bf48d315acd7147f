/*
 * Scan screen: once the camera permission is granted, it queues open, sizing, session and preview
 * steps as messages to a camera HandlerThread. MyCamera handles those messages and is also given a
 * main-looper handler and the TextureView listener. Because every step is a message on one looper,
 * the steps run strictly in the order they are sent. onDestroy queues a close behind any pending
 * steps before it quits the thread.
 */
package com.welnera.comm.test

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.TextureView
import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.device.MyCamera
import com.welnera.comm.media.PreviewSurfaceTextureListener
import com.welnera.comm.qrcode.DrawMask
import com.welnera.comm.utils.FragX

// 扫码界面：后置相机预览，加扫描框蒙版
class QRCode : BaseActivity() {
    lateinit var mCamera: MyCamera
    // 相机步骤在此线程按顺序执行，相机回调走主线程，所以等待回调的步骤不会卡住回调
    private val mThread = HandlerThread("camera")
    private lateinit var mSteps: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comm_qr_code)
        mCamera = MyCamera(this)
        mCamera.mHandler = Handler(mainLooper)
        mThread.start()
        // MyCamera is the Handler.Callback, so every message sent through send is handled by
        // MyCamera on the camera thread.
        mSteps = Handler(mThread.looper, mCamera)
        mCamera.mCameraHandler = mSteps
        val preview = findViewById<TextureView>(R.id.qr_preview)
        preview.surfaceTextureListener = PreviewSurfaceTextureListener(mCamera)
        FragX(this).reqPerms(arrayListOf(Manifest.permission.CAMERA)) {
            // An empty denied list means the permission was granted, and post delays start until
            // the TextureView has been laid out.
            if (it.isEmpty()) preview.post { start(preview) }
        }
    }

    // 视图有了大小之后：画蒙版，再按顺序打开相机、设置尺寸（取相机自己提供的尺寸）、建会话、开始预览
    private fun start(preview: TextureView) {
        DrawMask(this).start()
        val cameraId = "0"
        val sizes = getSystemService(CameraManager::class.java).getCameraCharacteristics(cameraId)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        // Index 0 of each size list is taken as it is, without matching it to the view's size.
        val previewSize = sizes.getOutputSizes(SurfaceTexture::class.java)[0]
        val imageSize = sizes.getOutputSizes(ImageReader::class.java)[0]
        // The queue is first in, first out, so changing the order of these sends changes the order
        // in which MyCamera runs the steps.
        send(MyCamera.MSG_OPEN_CAMERA, obj = cameraId)
        send(MyCamera.MSG_SET_PREVIEW_SIZE, previewSize.width, previewSize.height)
        send(MyCamera.MSG_CREATE_REQUEST_BUILDERS)
        send(MyCamera.MSG_SET_IMAGE_SIZE, imageSize.width, imageSize.height)
        send(MyCamera.MSG_CREATE_SESSION)
        send(MyCamera.MSG_START_PREVIEW)
    }

    fun send(what: Int, arg1: Int = 0, arg2: Int = 0, obj: Any? = null) {
        mSteps.obtainMessage(what, arg1, arg2, obj).sendToTarget()
    }

    override fun onDestroy() {
        send(MyCamera.MSG_CLOSE_CAMERA)
        // quitSafely still runs the messages already queued, including the close just sent, before
        // the looper stops.
        mThread.quitSafely()
        super.onDestroy()
    }
}
