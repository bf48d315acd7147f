/*
 * Serves a WebView's resource requests for allowed hosts from bundled assets, from a copy under
 * the activity's cache directory, or by downloading it. canCache decides whether loadRes should be
 * used at all. When no fresh copy exists, a background thread reads the HTTP response and writes
 * every chunk into a pipe that the WebView reads right away. On HTTP 200 it also writes each chunk
 * into the cache file, then stores the request's version in a table record. Freshness compares the
 * request's "v" query value, capped at the current yyMMddHHmm time, with the record's stored value
 * or a global asset version.
 */
package com.welnera.comm.net

import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.data.MTableCache
import com.welnera.comm.data.THttpCacheModel
import com.welnera.comm.utils.UtilFile

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONArray

class MHttpCache(private val mAct: BaseActivity, private val mUrl: Uri)
{
	companion object
	{
		// Shared by all instances and filled by the first one built while it is empty. An empty
		// JSON array leaves it empty, so every later construction parses it again.
		var sAllowDomains: MutableSet<String> = mutableSetOf()
		val sLocalRes = setOf("js/app.js")
	}
	
	///// 构造函数
	init {
		if (sAllowDomains.size == 0) {
			val domains = JSONArray(GlobalData.get("app_allowDomains"))
			for (i in 0 until domains.length()) sAllowDomains.add(domains.getString(i))
		}
	}
	
	///// 成员变量
	private val mPath = mUrl.path ?: ""
	val mCache = MTableCache({ THttpCacheModel(mAct) })
	/**
	 * Set only by saveCache, on the download thread.
	 */
	private lateinit var mVerThis: String
	private lateinit var mConn: HttpURLConnection
	/**
	 * Loaded by genVerCache during the freshness check and reused by saveCache. It stays null when
	 * no record exists or the cached file was missing.
	 */
	private var mRecord: THttpCacheModel? = null
	/**
	 * Created by cloneHttpStream before the download thread starts, then written and closed only
	 * by that thread.
	 */
	private lateinit var mPipeOut: PipedOutputStream
	
	
	///// 缓存条件判断
	fun canCache(): Boolean
	{
		// Short-circuit order keeps the file-system check in isPathAllow from running for hosts
		// that are not allowed.
		return isDomainAllow() && isPathAllow() && isExtensionAllow()
	}
	
	private fun isExtensionAllow(): Boolean
	{
		// The match is case-sensitive, so a path ending in ".JS" is not cached.
		return mPath.endsWith(".css") || mPath.endsWith(".js") || mPath.endsWith(".gif")
	}
	
	
	fun isDomainAllow(): Boolean
	{
		val host = mUrl.host
		// An allowed domain matches itself and its subdomains, at a dot boundary.
		for (domain in sAllowDomains) if (host != null && (host.equals(domain, true) || host.endsWith(".$domain", true))) return true
		return false
	}
	
	private fun isPathAllow(): Boolean
	{
		// The decoded path may hold dot segments; its cache file must stay inside cacheDir. That
		// file-system check runs only for the prefixes that are cached at all.
		return (mPath.startsWith("/static/") || mPath.startsWith("/tt/"))
			&& File(cacheFilePath()).canonicalPath.startsWith(mAct.cacheDir.canonicalPath + File.separator)
	}
	
	private fun isLocalRes(): Boolean
	{
		if (!mPath.startsWith("/static/comm/")) return false
		// Every occurrence is removed, so "/static/comm/js/app.js" becomes "js/app.js", which is
		// in sLocalRes.
		val resRelPath = mPath.replace("/static/comm/", "")
		return sLocalRes.contains(resRelPath) || resRelPath.startsWith("app/")
	}
	
	
	///// 读取本地文件时
	private fun loadFromCache(filePath: String): WebResourceResponse?
	{
		return genResourceResponse(responseStream = FileInputStream(filePath))
	}
	
	
	///// 下载：浏览器本地缓存文件路径
	private fun cacheFilePath(): String
	{
		// The URL path is appended as is, for example cacheDir + "/static/a.css".
		return mAct.cacheDir.absolutePath + mPath
	}
	
	///// 文件是否存在
	private fun fileExists(filePath: String): Boolean
	{
		val file = File(filePath)
		return file.exists() && file.isFile
	}
	
	///// 加载资源
	fun loadRes(@Suppress("UNUSED_PARAMETER") webView: WebView): WebResourceResponse?
	{
		// Bundled assets are served without touching the cache or the network.
		return if (isLocalRes()) loadAssetRes()
		else
		{
			val cacheFile = cacheFilePath()
			if (isResFresh(cacheFile)) loadFromCache(cacheFile) else downRes(cacheFile)
		}
	}
	
	
	///// 本地缓存的资源文件是否为最新
	private fun isResFresh(filePath: String): Boolean
	{
		if (!fileExists(filePath)) return false
		val verThis = genQueryVer()
		val verCache = genVerCache(filePath)
		// With no "v" parameter, any existing file counts as fresh. Both values are 10-digit
		// yyMMddHHmm strings, so string order matches time order, for example "2403011200" <=
		// "2403021200".
		return verThis == "" || verThis <= verCache
	}
	
	///// 从缓存记录中读取版本号，没有有效记录时使用全局资源版本号
	private fun genVerCache(filePath: String): String
	{
		var cacheVer = GlobalData.get("app_assetsVer")
		mRecord = mCache.read(mUrl.path.toString())
		
		mRecord?.let { record ->
			
			val query = record.str("query")
			// Only a 10-character value is trusted, matching the yyMMddHHmm length. Anything else
			// falls back to the global asset version.
			if (query != "" && query.length == 10) cacheVer = query
			
		}
		
		return cacheVer
	}
	
	
	///// 下载远程静态资源文件，并且保存本地
	private fun downRes(filePath: String): WebResourceResponse?
	{
		// The pipe must exist before the thread starts writing to mPipeOut.
		val stream = cloneHttpStream()
		downloadThread(filePath)
		// Returns at once, and the WebView reads the data while the thread is still downloading.
		return genResourceResponse(responseStream = stream)
	}
	
	
	///// 建立 HTTP 连接
	@Throws(IOException::class)
	private fun genConn()
	{
		mConn = URL(mUrl.toString()).openConnection() as HttpURLConnection
		mConn.setRequestProperty("User-Agent", "AndroidApp")
		mConn.setRequestProperty("Referer", "${mUrl.scheme}://${mUrl.host}")
		mConn.requestMethod = "GET"
		mConn.connectTimeout = 3000
		mConn.readTimeout = 15000
	}
	
	
	///// 创建管道流，供 WebView 读取下载中的数据
	private fun cloneHttpStream(): InputStream
	{
		val pipeIn = PipedInputStream()
		
		mPipeOut = PipedOutputStream()
		mPipeOut.connect(pipeIn)
		
		return pipeIn
	}
	
	
	///// 下载线程
	private fun downloadThread(filePath: String)
	{
		val thread = Thread {
			var fileOutput: FileOutputStream? = null
			var complete = false
			try {
				genConn()
				
				///// 保存到文件
				fileOutput = genCacheOutputStream(filePath)
				
				val buffer = ByteArray(1024)
				val input = mConn.inputStream
				
				while (true) {
					val size = input.read(buffer, 0, 1024)
					if (size <= -1) break
					
					// Writing blocks once the pipe's buffer is full, until the WebView reads from
					// the other end.
					mPipeOut.write(buffer, 0, size)
					
					// fileOutput is null for a non-200 response, so the body still reaches the
					// WebView but is not stored.
					fileOutput?.write(buffer, 0, size)
				}
				
				fileOutput?.close()
				saveCache(filePath)
				complete = true
				
			} catch (e: SocketTimeoutException) {
				e.printStackTrace()
			} catch (e: IOException) {
				e.printStackTrace()
			} finally {
				// An interrupted download closes and removes its part-written cache file.
				fileOutput?.close()
				if (!complete && fileOutput != null) File(filePath).delete()
				mConn.disconnect()
				// Closing the pipe gives the WebView end-of-stream, on success and on failure
				// alike.
				mPipeOut.flush()
				mPipeOut.close()
			}
		}
		
		thread.start()
	}
	
	
	///// 响应成功时创建缓存文件的输出流
	@Throws(IOException::class)
	private fun genCacheOutputStream(filePath: String): FileOutputStream?
	{
		var fileOutput: FileOutputStream? = null
		// Any other status returns null, so nothing is written to disk.
		if (mConn.responseCode == HttpURLConnection.HTTP_OK) {
			UtilFile(mAct).createDir(filePath)
			try {
				fileOutput = FileOutputStream(filePath)
			} catch (e: FileNotFoundException) {
				e.printStackTrace()
			}
		}
		return fileOutput
	}
	
	
	///// 加载 assets 中的资源
	private fun loadAssetRes(): WebResourceResponse?
	{
		// Drops the leading slash, so "/static/comm/js/app.js" opens the asset
		// "static/comm/js/app.js".
		val resRelPath = mPath.substring(1, mPath.length)
		
		try {
			return genResourceResponse(mAct.assets.open(resRelPath))
		} catch (e: IOException) {
			e.printStackTrace()
		}
		
		return null
	}
	
	
	 ///// 判断 WebResource 的编码类型
	 private fun genEncodingByType(mimeType: String): String {
		// 不含 text 或 html 的 MimeType，不需要添加 Encoding
		return if (mimeType.contains("text") || mimeType.contains("html")) "UTF-8" else ""
	}
	
	
	///// 资源格式设置
	private fun genResourceResponse(responseStream: InputStream?): WebResourceResponse?
	{
		if (responseStream == null) return null
		val mimeType = MimeType.byFileName(mPath)
		val encoding = genEncodingByType(mimeType)
		return WebResourceResponse(mimeType, encoding, responseStream)
	}
	
	
	///// 取版本号：当前页面提供的版本号，不超过当前时间生成的版本号
	private fun genQueryVer(): String
	{
		val query = mUrl.query ?: return ""
		for (pair in query.split("&")) {
			val items = pair.split("=")
			if (items.size == 2 && items[0] == "v") {
				val maxVer = genMaxVer()
				// A version later than now is capped. For example, v=9999999999 at 2403011200
				// yields "2403011200", so a future value cannot keep a file fresh indefinitely.
				return if (items[1] > maxVer) maxVer else items[1]
			}
		}
		return ""
	}
	
	
	///// 由当前时间生成的最大版本号（yyMMddHHmm 的形式）
	private fun genMaxVer(): String
	{
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = System.currentTimeMillis()
		// Uses the device's default time zone and locale.
		val formatter = SimpleDateFormat("yyMMddHHmm")
		return formatter.format(calendar.time)
	}
	
	
	///// 保存缓存记录
	private fun saveCache(filePath: String)
	{
		if (filePath.endsWith(".jpg")) return
		
		mVerThis = genQueryVer()
		
		// A record whose file was removed was never read by genVerCache; it is updated too.
		val cachedRecord = mRecord ?: mCache.read(mUrl.path.toString())
		if (cachedRecord != null) {
			
			// Overwrites the stored value, with an empty string when the URL has no "v" parameter.
			cachedRecord.s("query", mVerThis)
			cachedRecord.save()
			
		} else {
			
			val record = THttpCacheModel(mAct)
			
			// A new record stores the URL path as its key, with size and timestamp set to 0.
			record.sets(
					mapOf(
							"fileName" to mUrl.path.toString(),
							"query" to mVerThis,
							"size" to 0,
							"timestamp" to 0,
					)
			)
			record.save()
			mCache.save(record)
			
		}
	}
	
}
