/*
 * Receives TextureView surface events and stores the preview SurfaceTexture into the camera's
 * mPreviewSurfaceTextureFuture as soon as it becomes available.
 */
package com.welnera.comm.media

import android.graphics.SurfaceTexture
import android.view.TextureView

import com.welnera.comm.device.MyCamera

class PreviewSurfaceTextureListener(private val mCamera: MyCamera) : TextureView.SurfaceTextureListener{

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        mCamera.mPreviewSurfaceTextureFuture.set(surfaceTexture)
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // Returning false tells TextureView not to release the SurfaceTexture itself, so whoever
        // holds it must release it.
        return false
    }
}
