/*
 * Small helpers bound to an activity: the current wall-clock time in milliseconds, and
 * parent-directory creation handed to UtilFile.
 */
package com.welnera.lib.comm

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.UtilFile

class Utils(private val mAct: BaseActivity) {

    fun timeMs(): Long = System.currentTimeMillis()

    // 建立文件路径的上级目录
    fun createDir(filePath: String) = UtilFile(mAct).createDir(filePath)
}
