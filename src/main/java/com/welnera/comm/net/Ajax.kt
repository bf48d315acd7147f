/*
 * Sends form-encoded POST requests to the configured API address and downloads raw bytes from any
 * URL, both synchronously through one OkHttp client. start builds a body of m, c and v fields,
 * each defaulting to "index", plus a data field holding the map as JSON. It adds a Referer header
 * of the home URL with a trailing slash and a Cookie header that the router builds for the API
 * host. The first instance in a process restores stored cookies before any request is sent.
 */
package com.welnera.comm.net

import android.content.Intent
import com.welnera.comm.FunRouter
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.net.URL
import org.json.JSONObject

class Ajax(private val mAct: BaseActivity) {

    private val mApi = GlobalData.get("app_urlApi")
    private val mReferer = GlobalData.get("app_urlHome") + "/"
    private var mClient = OkHttpClient().newBuilder().build()

    companion object {
        // Lives in the companion, so it is shared by every Ajax instance; it is set before the
        // restore so that later constructions skip it.
        var sCookiesInited = false
    }

    init{
        // Stored cookies are restored only once per process
        if (!sCookiesInited){
            sCookiesInited = true
            Cookies(mAct).initFromSp()
        }
    }

    @Throws(Exception::class)
    private fun getResponse(request: Request.Builder): Response {
        val call = mClient.newCall(request.build())
        // execute blocks the calling thread and throws on network failure; both callers catch the
        // failure.
        return call.execute()
    }

    fun start(mvc: Map<String, String>, data: Map<String, String> = mapOf()): String {
        try {
            val request =
                Request.Builder()
                    .url(mApi)
                    .addHeader("Referer", mReferer)
                    .addHeader("Cookie", genCookie(mApi))
                    .post(genBody(mvc, data))

            // Any failure, including a malformed address, falls through to the empty string
            // returned below.
            return getResponse(request).body?.string().toString()
        } catch (e: Exception) {
        }
        return ""
    }

    private fun genCookie(url: String): String {
        // Only the host is handed to the router, so the cookie string does not depend on scheme or
        // path.
        val url = URL(url)
        val intent = Intent()
        intent.putExtra("domain", url.host)
        val router = FunRouter(mAct)
        return router.start("comm.Cookies.ToStr", intent).toString()
    }

    // Builds a flat JSON object string from the map, keys and values quoted as JSON strings
    private fun dataToStr(data: Map<String, String>): String {
        return JSONObject(data).toString()
    }

    private fun genBody(mvc: Map<String, String>, data: Map<String, String>): RequestBody {
        // For example, mvc = mapOf("c" to "user") with no data sends m=index, c=user, v=index and
        // data={}.
        return FormBody.Builder()
            .add("m", mvc["m"] ?: "index")
            .add("c", mvc["c"] ?: "index")
            .add("v", mvc["v"] ?: "index")
            .add("data", dataToStr(data))
            .build()
    }

    fun getByteArray(uri: String): ByteArray {
        try {
            val request =
                Request.Builder()
                    .url(uri)
            // Unlike start, no Referer or Cookie header is attached; a missing body or an error
            // yields an empty array.
            return getResponse(request).body?.bytes() ?: byteArrayOf()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return byteArrayOf()
    }
}
