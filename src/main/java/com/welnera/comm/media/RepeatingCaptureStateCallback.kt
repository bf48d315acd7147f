package com.welnera.comm.media

import android.hardware.camera2.CameraCaptureSession

// 预览重复请求的回调，预览帧无须处理
class RepeatingCaptureStateCallback : CameraCaptureSession.CaptureCallback()
