/*
 * Scans a code through an external SCAN intent and passes the text to an AppFunDelegate. camera
 * and album first request permissions through FragX and continue only when the permission callback
 * gets an empty list. Every result goes through qrCodeGet, which forwards it to the delegate that
 * camera stored.
 */
package com.welnera.comm.qrcode

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.util.Log
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.net.AppFunDelegate
import com.welnera.comm.utils.FragX

class Scan(private val mAct: BaseActivity) : QrCodeScanDelegate {
    /**
     * Set only by camera; until then qrCodeGet logs the code but forwards nothing.
     */
    private var mAppFunDelegate: AppFunDelegate? = null
    private val mFrag = FragX(mAct)
    /**
     * Holds the last camera result; album reports this value, so it is empty until a camera scan
     * has finished.
     */
    private var mResult = ""        // 扫码结果

    /**
     * 打开 camara
     */
    fun camera(delegate: AppFunDelegate) {
        this.mAppFunDelegate = delegate
        mFrag.reqPerms(arrayListOf(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (it.isEmpty()) {
                scanQrCode()
            }
        }
    }

    /**
     * 通过扫码
     */
    private fun scanQrCode() {
        val i = Intent()
        i.action = "com.google.zxing.client.android.SCAN"
        mFrag.reqResult(i) { resultCode, data ->
            mResult = when {
                // A cancelled or failed scan, or a missing intent, becomes an empty string, and so
                // does a missing SCAN_RESULT extra, so the delegate always gets a non-null string.
                resultCode != RESULT_OK || null == data -> ""
                else -> data.getStringExtra("SCAN_RESULT") ?: ""
            }
            qrCodeGet(mResult)
        }
    }

    /**
     * 相册入口：获取存储权限后返回当前扫码结果
     */
    fun album() {
        mFrag.reqPerms(arrayListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (it.isEmpty()) {
                scanFromAlbum()
            }
        }
    }

    private fun scanFromAlbum() {
        qrCodeGet(mResult)
    }

    override fun qrCodeGet(code: String) {
        // The second argument is always 0 here.
        mAppFunDelegate?.appFunResult(code, 0)
        Log.e("qrcode", code)
    }
}
