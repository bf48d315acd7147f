/*
 * Covers the camera-backed QR screen, taking and picking photos, bitmap saving and thumbnails,
 * saving to MediaStore, and last-known location. The QR test seeds the CameraManager and
 * SensorManager shadows before launch so the screen finds a camera and an accelerometer. It then
 * fires surface-available by hand and waits on the camera's futures from other threads, because
 * opening the device and creating the session finish asynchronously. The photo test answers each
 * started activity with receiveResult so the capture and album callbacks fire. The jpeg helper
 * provides real encoded bytes for the registered content streams.
 */
package com.welnera.comm.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import android.view.TextureView
import android.widget.FrameLayout
import com.welnera.TestSite
import com.welnera.comm.R
import com.welnera.comm.device.MyCamera
import com.welnera.comm.device.MyLocation
import com.welnera.comm.net.FullPageBrowser
import com.welnera.comm.test.QRCode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    /**
     * Encodes a blank ARGB bitmap of the given size as a JPEG at quality 90 and returns its bytes.
     */
    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun qrScreenRunsTheCameraStepsAndDrawsTheMask() {
        // One camera, "0", is given two output sizes, a thumbnail size and a sensor orientation of
        // 90. It is registered, with the permission granted, before launch so the screen sees it
        // on start.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).addOutputSize(Size(640, 480)).build())
        shadowOf(chars).set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, arrayOf(Size(160, 90)))
        shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(TestSite.app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        val sensors = shadowOf(TestSite.app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(TestSite.app).grantPermissions(Manifest.permission.CAMERA)
        val act = TestSite.launch(QRCode::class.java)

        val mask = act.findViewById<FrameLayout>(R.id.mask_ct)
        assertEquals(1 + 4, mask.childCount)
        assertEquals(79 + 256 + 20, (act.findViewById<android.view.View>(R.id.txt_scan_tip).layoutParams as FrameLayout.LayoutParams).topMargin)

        // The TextureView reports its surface as Android does once it is drawn.
        val preview = act.findViewById<TextureView>(R.id.qr_preview)
        assertTrue(preview.height > preview.width)
        // The preview's own width and height are passed, as Android would report them once the
        // surface is drawn.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), preview.width, preview.height)
        val camera = act.mCamera
        assertSame(chars, camera.mCharacteristicsFuture.get())
        var session: Any? = null
        // get blocks until the capture session is ready, so it runs on its own thread while
        // waitFor polls for the stored value.
        Thread { session = camera.mCaptureSessionFuture.get() }.start()
        TestSite.waitFor { session != null }
        assertNotNull(camera.mDeviceFuture.get())
        // The accelerometer listener is registered while the camera is open, and is expected to be
        // gone after the close steps.
        assertEquals(1, sensors.listeners.size)
        val failures = mutableListOf<Throwable>()
        // Exceptions on the camera handler thread would not fail the test by themselves, so they
        // are collected and checked for emptiness below.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures.add(e) }
        for (step in listOf(MyCamera.MSG_CAPTURE_IMAGE,
                MyCamera.MSG_START_CAPTURE_IMAGE_CONTINUOUSLY, MyCamera.MSG_STOP_PREVIEW, MyCamera.MSG_CLOSE_SESSION,
                MyCamera.MSG_CLOSE_CAMERA)) act.send(step, 3)
        var done = false
        // The marker is posted after all the steps, so waiting for it marks the point after the
        // queued steps on the camera handler.
        camera.mCameraHandler!!.post { done = true }
        TestSite.waitFor { done }
        assertEquals(listOf<Throwable>(), failures)
        assertEquals(0, sensors.listeners.size)
    }

    @Test
    fun photosFromCameraAlbumAndScreen() {
        val act = TestSite.launch(FullPageBrowser::class.java)
        shadowOf(TestSite.app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val photo = TakePhoto(act)
        var got: Uri? = null
        // capture starts ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT URI, and after RESULT_OK the
        // callback receives that same URI.
        photo.capture { got = it }
        val cap = shadowOf(act).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cap.intent.action)
        val out = cap.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera app writes the photo into the given URI, then answers.
        shadowOf(act.contentResolver).registerInputStream(out, ByteArrayInputStream(jpeg(40, 30)))
        shadowOf(act).receiveResult(cap.intent, Activity.RESULT_OK, null)
        assertEquals(out, got)

        val picked = Uri.parse("content://com.welnera.files/9")
        // The picked URI is registered before the result arrives, so reading it succeeds. The
        // album request uses ACTION_OPEN_DOCUMENT and passes the returned data URI to the
        // callback.
        shadowOf(act.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg(20, 20)))
        photo.album { got = it }
        val album = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, album.intent.action)
        shadowOf(act).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked, got)

        assertTrue(photo.captureScreen().width > 0)
    }

    @Test
    fun bitmapsThumbsPicturesAndLocation() {
        val act = TestSite.launch(FullPageBrowser::class.java)
        val bmp = Bmp(act)
        // With no bitmap set, saveJpeg returns an empty path.
        assertEquals("", bmp.saveJpeg("none"))
        bmp.mBmp = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // The name is taken relative to filesDir, with the extension added, so "p/a" becomes
        // files/p/a.png.
        val png = bmp.savePng("p/a")
        assertEquals(act.filesDir.absolutePath + "/p/a.png", png)
        val jpg = bmp.saveJpeg("p/b")
        assertTrue(File(jpg).length() > 0)
        assertEquals(400, bmp.fromPath(jpg)!!.width)
        // thumb scales the 400 by 200 image to width 100 and keeps the 2:1 ratio, giving 100 by
        // 50. Thumb(100) leaves a 20-wide bitmap at 20, so smaller images are not enlarged.
        val thumb = bmp.thumb(jpg, 100)
        assertEquals(100 to 50, thumb.width to thumb.height)
        assertEquals(20, Thumb(100).start(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)).width)
        assertTrue(bmp.rotateIfRequired().matches(Regex(".*/temp/\\d\\.jpg")))

        // save inserts a row with RELATIVE_PATH "Pictures/Welnera" and then updates IS_PENDING to
        // 0, which is why the last insert and the last update are checked.
        val uri = Pictures(act).save(jpeg(10, 10))!!
        assertTrue(uri.toString().matches(Regex("content://media/(external|internal)/images/media/\\d+")))
        val insert = shadowOf(act.contentResolver).insertStatements.last().contentValues
        assertEquals("Pictures/Welnera", insert.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(0, shadowOf(act.contentResolver).updateStatements.last().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))

        // Without the location permission the result is null. After fine location is granted, the
        // passive provider's last known fix is returned.
        assertNull(MyLocation(act).location())
        shadowOf(TestSite.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.PASSIVE_PROVIDER).apply { latitude = 30.5; longitude = 114.3 }
        shadowOf(act.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here)
        assertEquals(30.5, MyLocation(act).location()!!.latitude, 0.0)
    }
}
