/*
 * Stores JPEG bytes as a new image and returns its Uri, or null when no destination can be made.
 * From Android Q, genUriQ inserts a MediaStore row under Pictures/<app name> marked pending, and
 * updateUri clears the flag once the bytes are written, which makes the image visible to other
 * apps. Older versions create a file in the app's external files dir and hand it out through a
 * FileProvider on N and later, or as a file Uri before that.
 */
package com.welnera.comm.media

import android.content.ContentValues
import android.media.ImageReader
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.core.os.EnvironmentCompat

import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.lib.comm.Utils

import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale

class Pictures(private val mAct: BaseActivity) {
	fun genUri(): Uri? {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) genUriQ()
		else genPhotoUriOld()
	}

	private var mDir = Environment.DIRECTORY_PICTURES + "/" + mAct.getString(R.string.app_name)

	fun save(imageReader: ImageReader): Uri? {
		val itemImage = imageReader.acquireNextImage() ?: return null
		// A JPEG image has one plane holding the compressed bytes; they are copied out before
		// close, since the buffer is invalid afterwards.
		val buffer: ByteBuffer = itemImage.planes[0].buffer
		val bytes = ByteArray(buffer.remaining())
		buffer.get(bytes)
		itemImage.close()
		return save(bytes)
	}

	fun save(byteArray: ByteArray): Uri? {
		val imgUri = genUri() ?: return null
		val stream = mAct.applicationContext.contentResolver.openOutputStream(imgUri)
		stream?.use { it.write(byteArray) }
		updateUri(imgUri)
		return imgUri
	}

	private fun updateUri(imgUri: Uri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val values = ContentValues()
			values.clear()
			values.put(MediaStore.Images.Media.IS_PENDING, 0)
			mAct.applicationContext.contentResolver.update(imgUri, values, null, null)
		}
	}

	@RequiresApi(Build.VERSION_CODES.Q)
	private fun genUriQ(): Uri? {
		val time = genDisplayName()
		val values = ContentValues().apply {
			put(MediaStore.Images.Media.DISPLAY_NAME, time)
			put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
			put(MediaStore.Images.Media.RELATIVE_PATH, mDir)
			put(MediaStore.Images.Media.IS_PENDING, 1)
		}
		val uri = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI
		} else {
			MediaStore.Images.Media.INTERNAL_CONTENT_URI
		}
		return mAct.contentResolver.insert(uri, values)
	}

	private fun genPhotoUriOld(): Uri? {
		val time = genDisplayName()
		// Null when shared storage is unavailable.
		val dir = mAct.getExternalFilesDir(mDir) ?: return null
		if (!dir.exists()) {
			dir.mkdirs()
		}
		val file = File(dir, time)
		if (Environment.MEDIA_MOUNTED != EnvironmentCompat.getStorageState(file)) {
			return null
		}
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The authority must match a FileProvider declared for this package.
			FileProvider.getUriForFile(mAct, mAct.packageName + ".camera.fileProvider", file)
		} else {
			Uri.fromFile(file)
		}
	}

	private fun genDisplayName(): String {
		val fileNameTmp = "IMG_"
		// Names are IMG_ plus a 17-digit timestamp plus .jpg, 25 characters in all.
		val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())
		val dateStr = sdf.format(Utils(mAct).timeMs())
		return fileNameTmp + dateStr + ".jpg"
	}
}
