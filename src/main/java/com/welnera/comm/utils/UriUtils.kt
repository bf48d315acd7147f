/*
 * Resolves a Uri to a filesystem path. Document Uris are classified by authority in docType and
 * passed to a resolver for that provider; other Uris go by scheme, content to contentPath and file
 * to their own path. Most resolvers read the DATA column through getDataColumn and return an empty
 * string when nothing matches.
 */
package com.welnera.comm.utils

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.welnera.comm.base.BaseActivity

class UriUtils {

    private val mAct: BaseActivity
    constructor(act: BaseActivity) {
        mAct = act
    }

    fun toPath(uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(mAct, uri)) {
            uri.apply {
                when (docType(this)) {
                    "downloads" -> return downloadPath(this)
                    "media" -> return mediaPath(this)
                    "externalStorage" -> return externalStoragePath(this)
                }
            }
            // A document Uri from any other authority yields an empty string; only Uris that are
            // neither documents nor of content or file scheme yield null.
            return ""
        } else {
            uri.apply {
                if ("content".equals(this.scheme, true))
                    return contentPath(this)
                else if ("file".equals(this.scheme, true))
                    return this.path
            }
        }
        return null
    }

    private fun externalStoragePath(uri: Uri) : String {
        val docId = DocumentsContract.getDocumentId(uri)
        // E.g. "primary:DCIM/a.jpg" becomes the external storage directory plus "/DCIM/a.jpg"; ids
        // for other volumes return an empty string.
        val split = docId.split(":".toRegex()).toTypedArray()
        if ("primary".equals(split[0], true))
            return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
        return ""
    }

    private fun downloadPath(uri: Uri) : String {
        val docId = DocumentsContract.getDocumentId(uri)
        val contentUri = ContentUris.withAppendedId(
            Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(docId)
        )
        return getDataColumn(contentUri, null,null)
    }

    private fun mediaPath(uri: Uri) : String {
        val docId = DocumentsContract.getDocumentId(uri)
        val split = docId.split(":".toRegex()).toTypedArray()
        val type = split[0]
        // E.g. "image:1234" selects the images table and queries _id=1234; an unrecognised type
        // returns an empty string.
        val contentUri: Uri? = when (type) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> null
        }
        val selection = "_id=?"
        val selectionArgs = arrayOf<String>(split[1])
        return if (null != contentUri) getDataColumn(contentUri, selection, selectionArgs) else ""
    }

    private fun contentPath(uri: Uri) : String {
        val dt = docType(uri)
        // Google Photos Uris return their last path segment instead of querying the provider.
        if ("googlePhoto" == dt)
            return uri.lastPathSegment.toString()
        return getDataColumn(uri, null, null)
    }

    /**
     * Returns the first row's DATA column, or "" if there is no row or no path. The cursor is closed in every
     * case, including the early return.
     */
    private fun getDataColumn(uri: Uri, selection: String?, selectionArgs: Array<String>?) : String {
        val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
        var cursor: Cursor? = null

        try {
            // The provider may return null, which falls through to the empty result.
            cursor = mAct.contentResolver.query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                return cursor.getString(index) ?: ""
            }
        } finally {
            cursor?.close()
        }

        return ""
    }

    /**
     * These labels drive toPath's dispatch and contentPath's Google Photos check; any other
     * authority maps to "other".
     */
    private fun docType(uri: Uri) = when (uri.authority) {
        "com.android.externalstorage.documents" -> "externalStorage"
        "com.android.providers.downloads.documents" -> "downloads"
        "com.android.providers.media.documents" -> "media"
        "com.google.android.apps.photos.content" -> "googlePhoto"
        else -> "other"
    }
}
