/*
 * Runs a Camera2 device from a Handler.Callback. Each incoming Message's what code picks one step,
 * and the message is kept in mMsg so that step can read a camera id from obj or width and height
 * bounds from arg1 and arg2. The device, characteristics, session and preview SurfaceTexture are
 * held in futures that the steps read with get; only mCharacteristicsFuture is set here, by
 * openCamera. The size steps build the output surfaces, session creation registers them, and the
 * request builders aim preview and still captures at them. Still captures add orientation, GPS
 * location and JPEG quality, then go out once, as a burst or as a repeating request.
 */
package com.welnera.comm.device

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.StreamConfigurationMap
import android.location.Location
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import androidx.annotation.RequiresPermission

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.media.CameraStateCallback
import com.welnera.comm.media.CaptureImageStateCallback
import com.welnera.comm.media.MyOrientationListener
import com.welnera.comm.media.OnJpegImageAvailableListener
import com.welnera.comm.media.OnPreviewDataAvailableListener
import com.welnera.comm.media.RepeatingCaptureStateCallback
import com.welnera.comm.media.SessionStateCallback
import com.welnera.comm.media.SettableFuture

import java.nio.ByteBuffer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque

/**
 * Drives the camera through messages handled in handleMessage. The call order matters: open
 * camera, set preview size, set image size, create session, create request builders, then start
 * preview or capture. Each step reads state that an earlier step filled in. Request builders made
 * before set image size also get the JPEG thumbnail size.
 */
class MyCamera(private val mAct: BaseActivity) : Handler.Callback {
    /**
     * Handler passed to openCamera, createCaptureSession, both ImageReader listeners and every
     * capture call, so camera and image callbacks run on its looper; when it is null these calls
     * fall back to the calling thread's looper.
     */
    var mHandler: Handler? = null
    var mCameraHandler: Handler? = null
    /**
     * The opened CameraDevice; createSession, createRequestBuilders, startPreview and closeCamera
     * all read the device from here.
     */
    var mDeviceFuture: SettableFuture<CameraDevice> = SettableFuture()
    var mCharacteristicsFuture: SettableFuture<CameraCharacteristics> = SettableFuture()
    /**
     * Read by startPreview, stopPreview, closeSession and the three capture steps, which skip
     * their work when it yields null.
     */
    var mCaptureSessionFuture: SettableFuture<CameraCaptureSession> = SettableFuture()
    /**
     * Must hold a texture before MSG_SET_PREVIEW_SIZE, because setPreviewSize sizes it and wraps
     * it in previewSurface.
     */
    var mPreviewSurfaceTextureFuture: SettableFuture<SurfaceTexture> = SettableFuture()
    var mCameraDeviceFuture: SettableFuture<CameraDevice> = SettableFuture()
    /**
     * Built by setPreviewSize; createSession and startPreview dereference it with !!, so that step
     * must run first.
     */
    private var previewSurface: Surface? = null
    /**
     * Stays null when the camera has no YUV_420_888 output; it is then left out of the session and
     * of both requests.
     */
    private var previewDataSurface: Surface? = null
    private var previewDataImageReader: ImageReader? = null
    /**
     * One builder is reused for every still capture, so the targets and keys set for one capture
     * are still present on the next.
     */
    private var captureImageRequestBuilder: CaptureRequest.Builder? = null
    private var previewImageRequestBuilder: CaptureRequest.Builder? = null
    /**
     * Set by setImageSize; the capture steps do nothing while it is null.
     */
    private var jpegSurface: Surface? = null
    private var jpegImageReader: ImageReader? = null

    /**
     * Created on first use; openCamera enables it and closeCamera disables it.
     */
    private val deviceOrientationListener: MyOrientationListener by lazy {
        MyOrientationListener(mAct)
    }

    /**
     * The message being handled; steps read their arguments from it instead of taking parameters,
     * so they are only meaningful when called from handleMessage after it assigns this field.
     */
    private var mMsg: Message = Message()

    companion object {
        const val MSG_OPEN_CAMERA: Int = 1
        const val MSG_CLOSE_CAMERA: Int = 2
        const val MSG_CREATE_SESSION: Int = 3
        const val MSG_CLOSE_SESSION: Int = 4
        const val MSG_SET_PREVIEW_SIZE: Int = 5
        const val MSG_START_PREVIEW: Int = 6
        const val MSG_STOP_PREVIEW: Int = 7
        const val MSG_SET_IMAGE_SIZE: Int = 8
        const val MSG_CAPTURE_IMAGE: Int = 9
        const val MSG_CAPTURE_IMAGE_BURST: Int = 10
        const val MSG_START_CAPTURE_IMAGE_CONTINUOUSLY: Int = 11
        const val MSG_CREATE_REQUEST_BUILDERS: Int = 12
    }

    /**
     * Defaults that init only overwrites with the same strings, so the ids stay "1" and "0".
     */
    private var frontCameraId: String = "1"
    private var backCameraId: String = "0"
    /**
     * Used only by openCamera; init queries the same system service through cameraManager.
     */
    private val mCameraManager: CameraManager by lazy {
        mAct.getSystemService(CameraManager::class.java)!!
    }

    val mCaptureResults: BlockingQueue<CaptureResult> = LinkedBlockingDeque()

    private val cameraManager by lazy {
        mAct.getSystemService(CameraManager::class.java)!!
    }

    /**
     * Filled by init for ids "0" and "1" only; getCameraCharacteristics returns null for any other
     * id.
     */
    private var backCameraCharacteristics: CameraCharacteristics? = null
    private var frontCameraCharacteristics: CameraCharacteristics? = null

    /**
     * Runs at construction, so the camera list is queried on the constructing thread, and an
     * exception from the manager escapes the constructor.
     */
    init {
        init()
    }

    private fun init() {
        val list: Array<out String> = cameraManager.cameraIdList

        // Characteristics are fetched for every listed id, but those of ids other than "0" and "1"
        // are discarded.
        for (cid in list) {
            val cameraCharacteristics: CameraCharacteristics =
                cameraManager.getCameraCharacteristics(cid)
            if (cid == "0") {
                backCameraId = cid
                backCameraCharacteristics = cameraCharacteristics
            } else if (cid == "1") {
                frontCameraId = cid
                frontCameraCharacteristics = cameraCharacteristics
            }
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    private fun openCamera() {
        // obj must be a String camera id, otherwise the cast throws. An unknown id stores null
        // characteristics, which makes setPreviewSize and setImageSize do nothing later.
        val cameraId: String = mMsg.obj as String
        mCharacteristicsFuture.set(getCameraCharacteristics(cameraId))
        deviceOrientationListener.enable()
        // Returns at once; the device arrives asynchronously through CameraStateCallback, which
        // receives this instance.
        mCameraManager.openCamera(cameraId, CameraStateCallback(this), mHandler)
    }

    /**
     * Also public, so it can be called outside the message flow. The fields keep their closed
     * readers and released surface, so a reopened camera needs setPreviewSize and setImageSize
     * again before a new session.
     */
    fun closeCamera() {
        deviceOrientationListener.disable()
        mDeviceFuture.get()?.close()
        previewDataImageReader?.close()
        jpegImageReader?.close()
        previewSurface?.release()
    }

    /**
     * Only surfaces registered here can be request targets later, so setImageSize must run before
     * this if still captures are wanted. The session is reported through SessionStateCallback.
     */
    private fun createSession() {
        val stateCallback = SessionStateCallback(this)
        val outputs: MutableList<Surface> = mutableListOf()
        // Throws NullPointerException when setPreviewSize has not run.
        val previewSurface = previewSurface!!
        val previewDataSurface = previewDataSurface
        val jpegSurface = jpegSurface
        outputs.add(previewSurface)
        if (previewDataSurface != null) {
            outputs.add(previewDataSurface)
        }
        if (jpegSurface != null) outputs.add(jpegSurface)
        mDeviceFuture.get()?.createCaptureSession(outputs, stateCallback, mHandler)
    }

    private fun closeSession() {
        mCaptureSessionFuture.get()?.close()
    }

    /**
     * Looks up the sizes the camera can output to the given consumer class, such as SurfaceTexture
     * or ImageReader; a missing configuration map gives null.
     */
    private fun getOptimalSize(
        cameraCharacteristics: CameraCharacteristics,
        clazz: Class<*>,
        maxWidth: Int,
        maxHeight: Int
    ): Size? {
        val streamConfigurationMap: StreamConfigurationMap? = cameraCharacteristics.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        )
        return getOptimalSize(
            streamConfigurationMap?.getOutputSizes(clazz),
            maxWidth,
            maxHeight
        )
    }

    /**
     * Returns the first size in array order whose aspect ratio equals the bounds' ratio exactly
     * and that fits inside them, not the largest fit. With bounds 1920x1080 and sizes 3840x2160,
     * 1440x1080, 1280x720, the first is too large, the second has ratio 1.33, and 1280x720 matches
     * at 1.78. Null when nothing matches; callers using !! then throw.
     */
    private fun getOptimalSize(sizeArray: Array<Size>?, maxWidth: Int, maxHeight: Int): Size? {
        // Computed before the null check; a zero height gives Infinity or NaN rather than an
        // exception, and no real size ratio equals either, so the result is null.
        val targetRatio: Float = maxWidth.toFloat() / maxHeight
        if (sizeArray == null) return null
        //迭代所有分辨率
        for (size in sizeArray) {
            // 宽高比相等
            if (size.width.toFloat() / size.height == targetRatio) {
                if (size.height <= maxHeight && size.width <= maxWidth) return size
            }
        }
        return null
    }

    private fun setPreviewSize() {
        val characteristics: CameraCharacteristics? = mCharacteristicsFuture.get()
        if (characteristics != null) {
            // Uses the same bounds as arg1 and arg2 of the message, treated as maximum width and
            // height.
            val optimalSize: Size = getOptimalSize(
                characteristics,
                SurfaceTexture::class.java,
                mMsg.arg1, mMsg.arg2
            )!!
            // !! throws when no texture has been supplied to the future.
            val surfaceTexture = mPreviewSurfaceTextureFuture.get()!!
            surfaceTexture.setDefaultBufferSize(
                optimalSize.width,
                optimalSize.height
            )
            // A new Surface is made on every call, replacing the reference to any earlier one.
            previewSurface = Surface(surfaceTexture)

            /*创建预览数据处理的ImageReader*/
            val streamConfigurationMap: StreamConfigurationMap? = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
            )
            if (streamConfigurationMap != null) {
                // The YUV reader holds at most 3 images and uses the preview size, so preview and
                // data frames share dimensions.
                if (streamConfigurationMap.isOutputSupportedFor(ImageFormat.YUV_420_888)) {
                    previewDataImageReader = ImageReader.newInstance(
                        optimalSize.width,
                        optimalSize.height,
                        ImageFormat.YUV_420_888, 3
                    )?.apply {
                        setOnImageAvailableListener(
                            OnPreviewDataAvailableListener { image: Image ->
                                /*获取YUV平面*/
                                val planes: Array<Image.Plane> = image.planes
                                val planeY: Image.Plane = planes[0]
                                val planeCb: Image.Plane = planes[1]
                                val planeCr: Image.Plane = planes[2]
                                /*获取ByteBuffers*/
                                val bufferY: ByteBuffer = planeY.buffer
                                val bufferCb: ByteBuffer = planeCb.buffer
                                val bufferCr: ByteBuffer = planeCr.buffer
                            }, mHandler
                        )
                    }

                    // This surface is what createSession and startPreview add as the optional data
                    // target.
                    previewDataSurface = previewDataImageReader?.surface
                }
            }
        }
    }

    /**
     * Both builders come from the current device; with no device neither is created, and
     * startPreview then throws on its !! checks.
     */
    private fun createRequestBuilders() {
        val device: CameraDevice? = mDeviceFuture.get()
        if (device != null)
            previewImageRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        if (device != null) {
            captureImageRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
        }
    }

    private fun startPreview() {
        val device: CameraDevice? = mDeviceFuture.get()
        val session: CameraCaptureSession? = mCaptureSessionFuture.get()
        // Both builders are dereferenced before the device and session check, so
        // MSG_CREATE_REQUEST_BUILDERS must have run even if the session is missing.
        val previewRequestBuilder: CaptureRequest.Builder = previewImageRequestBuilder!!
        val imageRequestBuilder: CaptureRequest.Builder = captureImageRequestBuilder!!
        if (device != null && session != null) {
            val previewSurface = previewSurface!!
            val previewDataSurface = previewDataSurface
            previewRequestBuilder.addTarget(previewSurface)
            // The still-capture builder also gets the preview and YUV targets, so each capture
            // also feeds those outputs.
            imageRequestBuilder.addTarget(previewSurface)
            if (previewDataSurface != null) {
                previewRequestBuilder.addTarget(previewDataSurface)
                imageRequestBuilder.addTarget(previewDataSurface)
            }
            val previewRequest = previewRequestBuilder.build()
            // The repeating request streams until stopPreview, or until another repeating request,
            // such as captureImageContinuously's, replaces it.
            session.setRepeatingRequest(
                previewRequest,
                RepeatingCaptureStateCallback(), mHandler
            )
        }
    }

    private fun stopPreview() {
        mCaptureSessionFuture.get()?.stopRepeating()
    }

    private fun setImageSize() {
        val characteristics = mCharacteristicsFuture.get()
        // Read at the start, so the thumbnail size lands only on a builder created before this
        // message.
        val imageRequestBuilder = captureImageRequestBuilder
        if (characteristics != null) {

            /*创建jpeg图片处理的ImageReader*/
            val jpegSize: Size =
                getOptimalSize(characteristics, ImageReader::class.java, mMsg.arg1, mMsg.arg2)!!
            // Holds up to 5 JPEG images; each one goes to OnJpegImageAvailableListener with the
            // activity.
            jpegImageReader = ImageReader.newInstance(
                jpegSize.width, jpegSize.height,
                ImageFormat.JPEG, 5
            ).apply {
                setOnImageAvailableListener(
                    OnJpegImageAvailableListener(mAct), mHandler
                )
            }
            jpegSurface = jpegImageReader?.surface

            /*设置拍照参数*/
            val jpegThumbnailSize: Size? = getOptimalSize(
                characteristics.get(
                    CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES,
                ), mMsg.arg1, mMsg.arg2,
            )
            // The thumbnail size goes on the still-capture builder when it already exists.
            imageRequestBuilder?.set(
                CaptureRequest.JPEG_THUMBNAIL_SIZE,
                jpegThumbnailSize
            )
        }
    }

    /**
     * Rounds the device angle to the nearest quarter turn and adds it to the sensor angle, negated
     * for a front lens. Device 100 with back sensor 90 gives (145)/90*90 = 90, then
     * (90+90+360)%360 = 180. Device 90 with front sensor 270 gives (270-90+360)%360 = 180. Device
     * 350 rounds to 360, so back sensor 90 returns 90.
     */
    private fun getJpegOrientation(
        cameraCharacteristics: CameraCharacteristics,
        deviceOrientation: Int
    ): Int {
        var orientation: Int = deviceOrientation
        // An unknown device orientation yields 0, so the JPEG is tagged with no rotation.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0

        /*获取相机硬件固有方向*/
        val sensorOrientation = cameraCharacteristics[CameraCharacteristics.SENSOR_ORIENTATION]!!
        // Round device orientation to a multiple of 90
        orientation = (orientation + 45) / 90 * 90
        // Reverse device orientation for front camera
        val facing = cameraCharacteristics[CameraCharacteristics.LENS_FACING]
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            orientation = -orientation
        }
        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        return (sensorOrientation + orientation + 360) % 360
    }

    /**
     * Sends one still request to the JPEG surface, doing nothing if the session, builder, JPEG
     * surface or characteristics are missing.
     */
    private fun captureImage() {
        val characteristics = mCharacteristicsFuture.get()
        val session = mCaptureSessionFuture.get()
        val imageRequestBuilder = captureImageRequestBuilder
        val jpegSurface = jpegSurface
        if (session != null && imageRequestBuilder != null && jpegSurface != null
            && characteristics != null
        ) {
            val jpegOrientation: Int = getJpegOrientation(
                characteristics,
                deviceOrientationListener.getOrientation()
            )
            imageRequestBuilder[CaptureRequest.JPEG_ORIENTATION] = jpegOrientation
            val location: Location? = getLocation()
            // The location may be null, in which case the request carries null for the GPS key.
            imageRequestBuilder[CaptureRequest.JPEG_GPS_LOCATION] = location
            imageRequestBuilder[CaptureRequest.JPEG_QUALITY] = 100.toByte()
            imageRequestBuilder.addTarget(jpegSurface)
            val imageRequest = imageRequestBuilder.build()
            session.capture(
                imageRequest,
                CaptureImageStateCallback(this), mHandler
            )
        }
    }

    /**
     * Sends arg1 copies of one built request as a single burst; a count of 0 or less yields an
     * empty list, which captureBurst rejects with an exception.
     */
    private fun captureImageBurst() {
        val characteristics = mCharacteristicsFuture.get()
        val burstCount = mMsg.arg1
        val session = mCaptureSessionFuture.get()
        val imageRequestBuilder = captureImageRequestBuilder
        val jpegSurface = jpegSurface
        if (session != null && imageRequestBuilder != null && jpegSurface != null
            && characteristics != null
        ) {
            val jpegOrientation: Int = getJpegOrientation(
                characteristics,
                deviceOrientationListener.getOrientation()
            )
            imageRequestBuilder[CaptureRequest.JPEG_ORIENTATION] = jpegOrientation
            val location: Location? = getLocation()
            imageRequestBuilder[CaptureRequest.JPEG_GPS_LOCATION] = location
            imageRequestBuilder[CaptureRequest.JPEG_QUALITY] = 100.toByte()
            imageRequestBuilder.addTarget(jpegSurface)
            val imageRequest = imageRequestBuilder.build()

            val requests: MutableList<CaptureRequest> = mutableListOf()
            // The same CaptureRequest object is added burstCount times, so every frame has
            // identical settings.
            for (i in 1..burstCount) {
                requests.add(imageRequest)
            }
            session.captureBurst(
                requests,
                CaptureImageStateCallback(this), mHandler
            )
        }
    }

    /**
     * Stores the message first so the step it selects can read obj, arg1 and arg2. Every code is
     * logged at error level, and unknown codes are ignored.
     */
    override fun handleMessage(msg: Message): Boolean {
        mMsg = msg
        Log.e("handleMessage", "${msg.what}")
        when (mMsg.what) {
            MSG_OPEN_CAMERA -> {
                openCamera()
            }

            MSG_CLOSE_CAMERA -> {
                closeCamera()
            }

            MSG_CREATE_SESSION -> {
                createSession()
            }

            MSG_CLOSE_SESSION -> {
                closeSession()
            }

            MSG_SET_PREVIEW_SIZE -> {
                setPreviewSize()
            }

            MSG_START_PREVIEW -> {
                startPreview()
            }

            MSG_STOP_PREVIEW -> {
                stopPreview()
            }

            MSG_SET_IMAGE_SIZE -> {
                setImageSize()
            }

            MSG_CAPTURE_IMAGE -> {
                captureImage()
            }

            MSG_CAPTURE_IMAGE_BURST -> {
                captureImageBurst()
            }

            MSG_START_CAPTURE_IMAGE_CONTINUOUSLY -> {
                captureImageContinuously()
            }

            MSG_CREATE_REQUEST_BUILDERS -> {
                createRequestBuilders()
            }

            else -> {}
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false
    }

    /**
     * Puts the still request on repeat, so JPEG frames keep arriving until the session stops
     * repeating. Because a session holds one repeating request, this replaces the preview request.
     */
    private fun captureImageContinuously() {
        val characteristics = mCharacteristicsFuture.get()
        val session = mCaptureSessionFuture.get()
        val imageRequestBuilder = captureImageRequestBuilder
        val jpegSurface = jpegSurface
        if (session != null && imageRequestBuilder != null && jpegSurface != null && characteristics != null) {

            val jpegOrientation: Int = getJpegOrientation(
                characteristics,
                deviceOrientationListener.getOrientation()
            )
            imageRequestBuilder[CaptureRequest.JPEG_ORIENTATION] = jpegOrientation
            // Fetches the location directly with a new MyLocation, as getLocation does.
            val myLocation = MyLocation(mAct)
            val location: Location? = myLocation.location()
            imageRequestBuilder[CaptureRequest.JPEG_GPS_LOCATION] = location
            imageRequestBuilder[CaptureRequest.JPEG_QUALITY] = 100.toByte()
            imageRequestBuilder.addTarget(jpegSurface)
            val imageRequest = imageRequestBuilder.build()
            session.setRepeatingRequest(
                imageRequest,
                CaptureImageStateCallback(this), mHandler
            )
        }
    }


    /**
     * Matches by string against the two cached ids; any other id gives null, which openCamera
     * stores in mCharacteristicsFuture.
     */
    private fun getCameraCharacteristics(cameraId: String): CameraCharacteristics? {
        return if (cameraId == frontCameraId) {
            frontCameraCharacteristics
        } else if (cameraId == backCameraId) {
            backCameraCharacteristics
        } else {
            null
        }
    }

    /**
     * Builds a new MyLocation on each call; the lint suppression only silences the
     * location-permission warning and grants nothing.
     */
    @SuppressLint("MissingPermission")
    private fun getLocation(): Location? {
        val myLocation = MyLocation(mAct)
        return myLocation.location()
    }
}
