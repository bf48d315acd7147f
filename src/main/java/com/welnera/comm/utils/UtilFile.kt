/*
 * Gives one activity helpers for files: finding the path behind a media URI, reading assets, and
 * writing bytes under the app files directory. copyAssets reads through readAssets and then writes
 * through saveFile, which first calls createDir. Write and folder failures show a toast, read
 * failures give null or partial bytes, while readDoc lets its exceptions reach the caller.
 */
package com.welnera.comm.utils

import android.net.Uri
import android.provider.MediaStore

import com.welnera.comm.base.BaseActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URI

class UtilFile(private val mAct: BaseActivity) {
    fun createDir(dir: String) {
        try {
            val file = File(dir)
            // Only the parent folders of the path are made, so a full file path is expected; a
            // bare name has a null parentFile, which lands in the catch and toasts.
            if(!file.parentFile.exists()){
                file.parentFile.mkdirs()
            }

        } catch (e: Exception) {
            mAct.toast("建立文件夹失败")
        }

    }
    //媒体文件URI 转成文件
    fun mediaUriToFile(uri: Uri): File? {
        return try {
            var cursor = mAct.managedQuery(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
            // A cursor means the URI was resolved as media; its first row's data column holds the
            // path, and an empty path gives null.
            if (cursor != null) {
                var column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                var path = cursor.getString(column)
                if (path.length > 0) {
                    File(path)
                } else {
                    null
                }
            } else {
                // Without a cursor, the URI string is read as a file URI and kept only if that
                // file exists.
                val file = File(URI(uri.toString()))
                if (!file.exists()) null else file
            }
        } catch (e: Exception) {
            null
        }
    }

    fun readAssets(fileName: String): ByteArray {
        var content = ByteArrayOutputStream()
        try {
            openAssets(fileName).use { stream ->
                var bytes = ByteArray(1024)
                var len: Int
                // Copies in 1024-byte chunks; if opening or reading throws, the bytes gathered so
                // far are returned, possibly none.
                while (stream.read(bytes).also { len = it } != -1) {
                    content.write(bytes, 0, len)
                }
            }
        } catch (e: Exception) {
        }
        content.close()
        return content.toByteArray()
    }

    //拷贝asset文件至files目录
    fun copyAssets(src: String, dst: String) {
        try {
            var bytes = readAssets(src)
            // An empty read is treated as a missing asset, so no empty file is written.
            if (bytes.size != 0) {
                saveFile(filesDir() + "/" + dst, bytes)
            }

        } catch (e: Exception) {
            mAct.toast("复制资源文件失败")
        }
    }
    //保存文件
    fun saveFile(fileName: String, data: ByteArray) {
        try {
            createDir(fileName)
            FileOutputStream(fileName).use { w ->
                w.write(data)
            }
        } catch (e: Exception) {
            mAct.toast("文件保存失败")
        }

    }
    //文本文件读取
    fun readDoc(fileName: String): String {
        var file = File(fileName)
        // The buffer is sized by available() and filled by one read, then decoded as UTF-8; a
        // missing file throws to the caller.
        return FileInputStream(file).use {
            var size = it.available()
            var bytes = ByteArray(size)
            it.read(bytes)
            return  String(bytes)
        }
    }
    fun filesDir(): String = mAct.filesDir.absolutePath
    fun cacheDir(): String = mAct.cacheDir.absolutePath
    private fun openAssets(fileName: String): InputStream = mAct.resources.assets.open(fileName)
}
