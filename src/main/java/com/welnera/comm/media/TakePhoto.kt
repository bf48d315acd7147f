/*
 * Takes photos through the system camera app, picks images through the document picker, and
 * snapshots the current window. Photo and album flows first request permissions through FragX,
 * then launch an intent and wait for its result. Before the camera launches, capture makes the
 * target Uri: a MediaStore row on Android Q and later, otherwise a file under app external
 * storage. Both flows end in callPhotoCb, which loads the image with Bmp and rotates it before the
 * caller's callback runs.
 */
package com.welnera.comm.media

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider
import androidx.core.os.EnvironmentCompat

import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.FragX
import com.welnera.lib.comm.Utils

import java.io.File

// 拍照与从相册取图
class TakePhoto(val mAct: BaseActivity) {
    /**
     * Handles the permission prompts and activity-result callbacks for both flows.
     */
    private val fragmentX = FragX(mAct)
    private var mAlbumPath: String
    companion object {
        var sPhotoId = 1
    }
    init {
        // A relative path, used as RELATIVE_PATH on Q and later and as the getExternalFilesDir
        // type on older versions.
        mAlbumPath =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               Environment.DIRECTORY_PICTURES + "/" + mAct.getString(R.string.app_name)
            } else {
                Environment.DIRECTORY_PICTURES + "/" + mAct.getString(R.string.app_name)
            }
    }

    // 从屏幕截屏
    fun captureScreen(): Bitmap {
        val decorView = mAct.window.decorView
        val rootview = decorView.rootView
        // 创建位图
        rootview.isDrawingCacheEnabled = true
        rootview.buildDrawingCache()
        val cache = rootview.drawingCache
        // 直接 copy 覆盖 cache
        val bitmap = cache.copy(Bitmap.Config.ARGB_8888, true)
        // Disabling the cache frees the view's cached bitmap, which is why the copy above must
        // come first.
        rootview.isDrawingCacheEnabled = false
        return bitmap
    }
    //  生成图片保存位置并拍照
    fun capture(photoCb: (Uri?) -> Any?) {
        // If no target Uri can be made, it returns at once and photoCb is never called.
        val photoFile = genPhotoUri() ?: return
        fragmentX.reqPerms(
            arrayListOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
            )
        ) { deniedList ->
            if (deniedList.size > 0) mAct.toast("\u672c\u64cd\u4f5c\u9700\u8981\u60a8\u540c\u610f\u76f8\u5e94\u6743\u9650\u624d\u884c")
            else {
                //  获得拍照资料意图
                val intent = genCaptureIntent(photoFile)
                // 启动意图
                fragmentX.reqResult(intent) { resultCode, _ ->
                    if (resultCode == RESULT_OK)
                        // On cancel or any other result code, photoCb is not called.
                        callPhotoCb(photoFile, photoCb)
                }
            }
        }
    }
    //  获得拍照资料意图
    private fun genCaptureIntent(photoUri: Uri?): Intent {
        // The write grant lets the camera app write into the FileProvider or MediaStore Uri.
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            // 设置将要存储照片的文件
            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        }.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }
    // 统一调用
    private fun callPhotoCb(uri: Uri?, photoCb: (Uri?) -> Any?) {
        // A null Uri skips Bmp processing, but photoCb still runs with null.
        uri?.let {
            val bmp = Bmp(mAct)
            bmp.fromUri(it)
            bmp.rotateIfRequired()
        }
        photoCb(uri)
    }
    // 从图库取图
    fun album(photoCb: (Uri?) -> Any?) {
        fragmentX.reqPerms(
            arrayListOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) { deniedList ->
            if (deniedList.size > 0) mAct.toast("\u672c\u64cd\u4f5c\u9700\u8981\u60a8\u8d4b\u4e88\u8bfb\u53d6\u6587\u4ef6\u6743\u9650")
            else {
                val intent = genAlbumContent()
                // The result code is ignored; photoCb runs only when the returned intent carries a
                // data Uri.
                fragmentX.reqResult(intent) { _, intent ->
                    intent?.data?.let { imageUri ->
                        callPhotoCb(imageUri, photoCb)
                    } ?: Unit
                }
            }
        }
    }
    private fun genAlbumContent(): Intent {
        // CATEGORY_OPENABLE limits the picker to image documents that can be opened as streams.
        return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            this.type = "image/*"
        }.addCategory(Intent.CATEGORY_OPENABLE)
    }
    private fun genPhotoUri(): Uri? {
        // Q and later insert a MediaStore entry; older versions build a file-based Uri.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) genPhotoUriQ()
        else genPhotoUriOld()
    }
    //生产图片信息#低版本
    private fun genPhotoUriOld(): Uri? {
        // The file name is the timeMs() value plus ".jpg".
        val filename = Utils(mAct).timeMs().toString() + ".jpg"

        // 获得相册文件夹
        val path = mAct.getExternalFilesDir(mAlbumPath) ?: return null
        //如果文件夹不存在，就创建
        if (!path.exists()){
            path.mkdirs()
        }
        //创建图片文件
        val file = File(path, filename)
        //媒体受限
        if (Environment.MEDIA_MOUNTED != EnvironmentCompat.getStorageState(file)) {
            return null
        }
        //FileProvider智能处理不同版本的兼容性
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(mAct, "${mAct.packageName}.camera.fileProvider", file)
        } else {
            Uri.fromFile(file)
        }
    }
    private fun genPhotoUriQ(): Uri? {
        val photoDetail = ContentValues().apply {
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // 保存这副图片
            put(MediaStore.Images.Media.RELATIVE_PATH, mAlbumPath)
        }
        val saveCollection = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            // 已挂载外部存储时保存到外部存储, 否则保存到内部存储
             MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.INTERNAL_CONTENT_URI
        }
        // insert returns the new row's Uri, or null if the row could not be created.
        return mAct.contentResolver.insert(saveCollection, photoDetail)
    }
}
