/*
 * Passes each acquired image to f, then closes it so the reader can reuse its buffer.
 */
package com.welnera.comm.media

import android.media.Image
import android.media.ImageReader

class OnPreviewDataAvailableListener(val f: (Image) -> Any) : ImageReader.OnImageAvailableListener {
	override fun onImageAvailable(imageReader: ImageReader) {
		val image = imageReader.acquireNextImage()
		image?.let { f(it) }
		image?.close()
	}
}
