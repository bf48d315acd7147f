/*
 * For each available JPEG, one background thread saves it through Pictures, then loads the saved
 * Uri into a Bmp and calls thumb(100). The single thread runs the saves in arrival order.
 */
package com.welnera.comm.media

import android.media.ImageReader
import android.net.Uri

import com.welnera.comm.base.BaseActivity

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class OnJpegImageAvailableListener(private val mAct: BaseActivity) : ImageReader.OnImageAvailableListener {
	private val saveImageExecutor: Executor = Executors.newSingleThreadExecutor()

	/**保存原始图片，并生成缩略图*/
	override fun onImageAvailable(imageReader: ImageReader) {
		saveImageExecutor.execute { showThumb(saveImage(imageReader)) }
	}

	private fun saveImage(imageReader: ImageReader): Uri? {
		return Pictures(mAct).save(imageReader)
	}

	/** 生成缩略图 */
	private fun showThumb(imgUri: Uri?) {
		imgUri ?: return
		val bmp = Bmp(mAct)
		bmp.fromUri(imgUri)
		bmp.thumb(100)
	}
}
