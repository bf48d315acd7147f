/*
 * Keeps one working bitmap in mBmp that the loaders and thumb calls replace and the save methods
 * write out. saveJpeg and savePng both go through saveToFile, which writes into the app's private
 * files dir. It returns the full path, or an empty string when there is no bitmap or the write
 * throws. rotateIfRequired saves a JPEG, reads its EXIF orientation and rotates mBmp in memory by
 * that angle.
 */
package com.welnera.comm.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import com.welnera.comm.base.BaseActivity
import com.welnera.lib.comm.Utils

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class Bmp(val mAct: BaseActivity) {
	fun saveJpeg(fileName: String, quality: Int = 85): String {
		return saveToFile(fileName, "jpg") {
			mBmp?.compress(Bitmap.CompressFormat.JPEG, quality, it)
		}
	}

	fun savePng(fileName: String, quality: Int = 100): String {
		return saveToFile(fileName, "png") {
			mBmp?.compress(Bitmap.CompressFormat.PNG, quality, it)
		}
	}

	fun noticeImg(filePath: String) {
		val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
		intent.data = Uri.fromFile(File(filePath))
		mAct.sendBroadcast(intent)
	}

	private fun saveToFile(fileName: String, fmt: String, compressCb: (BufferedOutputStream) -> Unit): String {
		mBmp ?: return ""
		val u = Utils(mAct)
		// For example, fileName "temp/3" and fmt "jpg" give filesDir + "/temp/3.jpg".
		val file = mAct.filesDir.absolutePath + "/" + fileName + "." + fmt
		u.createDir(file)
		try {
			BufferedOutputStream(FileOutputStream(file), 16).use { out ->
				compressCb(out)
				out.flush()
			}
			return file
		} catch (e: java.lang.Exception) {

		}
		return ""
	}

	private fun rotate(degree: Int) {
		if (degree % 360 == 0) return
		val matrix = Matrix()
		matrix.postRotate(degree.toFloat())
		val w = mBmp!!.width
		val bitmap = Bitmap.createBitmap(mBmp!!, 0, 0, w, mBmp!!.height, matrix, true)
		// The source is recycled, so earlier references to the old mBmp must not be drawn
		// afterwards.
		mBmp!!.recycle()
		mBmp = bitmap
	}

	fun thumb(filePath: String, maxLen: Int = 100): Bitmap {
		mBmp = Thumb(maxLen).start(filePath)
		return mBmp!!
	}

	fun thumb(maxLen: Int = 100): Bitmap? {
		mBmp ?: return null
		mBmp = Thumb(maxLen).start(mBmp!!)
		return mBmp
	}

	var mBmp: Bitmap? = null
	fun fromUri(uri: Uri): Bitmap {
		mBmp = mAct.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
		return mBmp!!
	}

	fun fromPath(path: String): Bitmap? {
		mBmp = BitmapFactory.decodeFile(path)
		return mBmp
	}

	fun rotateIfRequired(): String {
		// The counter taken modulo 10 cycles the names temp/0 to temp/9; for example, id 13 writes
		// temp/3.jpg.
		val fileName = saveJpeg("temp/" + (TakePhoto.sPhotoId++) % 10)
		// Nothing was saved, so there is no orientation to read.
		if (fileName == "") return fileName
		rotate(rotateDegree(fileName))
		return fileName
	}

	private fun rotateDegree(fileName: String): Int {
		val exif = ExifInterface(fileName)
		val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
		// Normal, missing and flip orientations give 0, which rotate ignores.
		val degree = when (orientation) {
			ExifInterface.ORIENTATION_ROTATE_90 -> 90
			ExifInterface.ORIENTATION_ROTATE_180 -> 180
			ExifInterface.ORIENTATION_ROTATE_270 -> 270
			else -> 0
		}
		return degree
	}
}
