/*
 * Maps the extension of a file name to a content type from a fixed table, ignoring case, and falls
 * back to a generic binary type.
 */
package com.welnera.comm.net

// 按文件扩展名取 MimeType
object MimeType {
    private val mTypes = mapOf(
        "css" to "text/css",
        "js" to "application/javascript",
        "gif" to "image/gif",
        "png" to "image/png",
        "jpg" to "image/jpeg",
        "html" to "text/html",
        "htm" to "text/html",
        "txt" to "text/plain",
        "json" to "application/json"
    )

    fun byFileName(path: String): String {
        // A name with no dot gives an empty extension, so "README" gets application/octet-stream,
        // while "x.JS" is lowercased to js and gets application/javascript.
        return mTypes[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
    }
}
