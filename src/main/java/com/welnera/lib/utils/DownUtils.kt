/*
 * Blocks the calling thread while it fetches mUrl over HttpURLConnection. It either streams the
 * body into mFile, optionally resuming, or returns the body as text. mUrl and mFile must be set
 * before start is called, and mDown receives the start, progress, completion and error events.
 */
package com.welnera.lib.utils

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.DownHandler
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

// 下载文件，进度交给 mDown
class DownUtils(private val mAct: BaseActivity) {
    var mUrl = ""
    var mFile: File? = null
    var mDown: DownHandler? = null

    // append 为 true 时从已下载的大小处续传
    fun start(append: Boolean) {
        var readSize = 0
        try {
            val file = mFile!!
            file.parentFile?.mkdirs()
            // With append false or no existing file, currentSize is 0, so no Range header is sent
            // and the output stream below truncates the file.
            val currentSize = if (append && file.exists()) file.length().toInt() else 0
            val conn = URL(mUrl).openConnection() as HttpURLConnection
            if (currentSize > 0) conn.setRequestProperty("Range", "bytes=$currentSize-")
            // The total adds the bytes already on disk to the reply's length, so 1000 bytes on
            // disk plus 500 sent gives 1500. contentLength is -1 when the server does not give a
            // length.
            mDown?.onStart(currentSize + conn.contentLength, currentSize)
            conn.inputStream.use { input ->
                FileOutputStream(file, currentSize > 0).use { out ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val len = input.read(buffer)
                        if (len < 0) break
                        out.write(buffer, 0, len)
                        readSize += len
                        mDown?.onReceive(len)
                    }
                }
            }
            conn.disconnect()
            mDown?.onComplete()
        } catch (e: Exception) {
            e.printStackTrace()
            // readSize counts only the bytes written during this call, not the prefix that was
            // already on disk.
            mDown?.onError(readSize)
        }
    }

    // 读取远程文本，失败时返回 ""
    fun rmtDoc(): String {
        return try {
            val conn = URL(mUrl).openConnection() as HttpURLConnection
            // Any status other than 200, including 206, gives an empty string, and so does any
            // exception.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) "" else conn.inputStream.use { String(it.readBytes()) }
        } catch (e: Exception) {
            ""
        }
    }
}
