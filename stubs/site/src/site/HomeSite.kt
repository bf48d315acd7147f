// Stand-in for the app's home site (app_urlHome), which is not part of this program and can't be
// had here. It serves the files under stubs/site/www on 127.0.0.1, with "${site}" in text files
// replaced by its own address and "${query}" by the request's query string, and answers POST /api
// with the m, c, v and data fields it received.
package site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

class HomeSite(private val mRoot: File = File("stubs/site/www"), port: Int = 0) {
    private val mServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${mServer.address.port}"

    // The headers of the last POST /api, for the tests that check what the app sent.
    var lastApiHeaders: Map<String, String> = mapOf()

    init {
        mServer.createContext("/") { ex ->
            try {
                if (ex.requestMethod == "POST" && ex.requestURI.path == "/api") api(ex) else file(ex)
            } finally {
                ex.close()
            }
        }
        mServer.executor = Executors.newCachedThreadPool()
    }

    fun start(): HomeSite = apply { mServer.start() }

    private fun api(ex: HttpExchange) {
        lastApiHeaders = ex.requestHeaders.mapValues { it.value.joinToString(", ") }
        val form = String(ex.requestBody.readBytes()).split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val json = JSONObject()
        for (k in listOf("m", "c", "v", "data")) json.put(k, form[k] ?: "")
        send(ex, 200, "application/json", json.toString().toByteArray())
    }

    private fun file(ex: HttpExchange) {
        val path = ex.requestURI.path.let { if (it.endsWith("/")) it + "index.html" else it }
        val f = File(mRoot, path)
        if (path.contains("..") || !f.isFile) return send(ex, 404, "text/plain", "not found".toByteArray())
        val type = when (f.extension) {
            "html" -> "text/html; charset=utf-8"
            "txt" -> "text/plain; charset=utf-8"
            "json" -> "application/json"
            "js" -> "application/javascript"
            "css" -> "text/css"
            "gif" -> "image/gif"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        val text = type.startsWith("text") || type.endsWith("json")
        send(ex, 200, type, if (text) f.readText().replace("\${site}", url).replace("\${query}", ex.requestURI.rawQuery ?: "").toByteArray() else f.readBytes())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}
