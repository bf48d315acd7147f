/*
 * Checks a remote apk.json for a newer build, shows an upgrade dialog, downloads the package with
 * a progress bar and hands it to the system installer. Both public entry points first apply a
 * time-based throttle stored in preferences, then run the version check, and only show the dialog
 * on the UI thread when the remote version is higher. The JSON parsed during the check is kept in
 * a field that the dialog and download steps read later, so the check must run before the dialog
 * is built.
 */
package com.welnera.comm.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.data.SharedPreferences
import com.welnera.comm.data.ThreadBean
import com.welnera.comm.net.Ajax
import com.welnera.comm.view.FullScreenDialog
import com.welnera.comm.view.Msg
import com.welnera.lib.comm.Utils
import com.welnera.lib.utils.DownUtils

import java.io.File
import java.io.IOException

import kotlin.text.Charsets

import org.json.JSONObject

class ApkUtils(private val mAct: BaseActivity) {
  /**
   * Filled by the worker in isNewVersion; the dialog reads version, size, versionName, tip and url
   * from it.
   */
  private lateinit var mApkJson: JSONObject
  private lateinit var mThreadBean: ThreadBean<Boolean>
  private lateinit var mDialog: FullScreenDialog
  /**
   * Root view of the dialog; startDownApp looks up the progress bar and progress text inside it.
   */
  private lateinit var mView: View

  /**
   * The throttle is tested first, so its timestamp is stored even when the version check then
   * finds nothing new.
   */
  fun upgrade() {
    if (checkedEarly()) {
      showMsg("不必频繁检查更新")
      return
    } else if (isNewVersion()) {
      showMsg("当前即为最新版本，无须更新")
      return
    }
    mAct.runOnUiThread {
      showUpgradeDlg()
    }
  }

  /**
   * Same flow as upgrade, but gives no message when throttled or already current.
   */
  fun silenceUpgrade() {
    if (checkedEarly()) {
      return
    } else if (isNewVersion()) {
      return
    }
    mAct.runOnUiThread {
      showUpgradeDlg()
    }
  }

  /**
   * Msg is built on the calling thread and only its display is posted to the UI thread, so this
   * can be called from a worker.
   */
  private fun showMsg(msg: String) {
    val msgs = Msg(mAct)
    mAct.runOnUiThread {
      msgs.succ(msg)
    }
  }

  //指定时间内已检查过则返回 true，否则记录本次检查时间
  private fun checkedEarly(secs: Int = 300): Boolean {
    val key = "lastCheckUpgrade"
    val app = SharedPreferences(mAct, "app_set")
    // A missing key reads as "0", which makes the gap as large as the current time.
    val lastCheckUpgrade= (app.read()[key] ?: "0").toLong()
    val now = Utils(mAct).timeMs()
    // secs is in seconds and the times are in ms: with the default 300, last 1,000,000 and now
    // 1,200,000, the gap 200,000 is within 300,000, so it returns true and the stored time stays
    // unchanged.
    if (now-lastCheckUpgrade <= secs*1000) {
      return true
    }
    app.set(key, now.toString())
    return false
  }

  //检查 apk 版本
  private fun isNewVersion(): Boolean {
    mThreadBean = ThreadBean()
    // Starts as true, meaning no update; the worker sets it to false only when the JSON parses and
    // its version is higher than app_version.
    mThreadBean.mData = true
    mThreadBean.start {
      val url = GlobalData.get("app_urlHome")
      val jsonUrl = url+"/app/apk.json"
      val ajax = Ajax(mAct)
      val data = ajax.getByteArray(jsonUrl)
      val apkJsonTxt = String(data, Charsets.UTF_8)
      it.mFinished = true
      try {
        mApkJson = JSONObject(apkJsonTxt)
        val newVer = mApkJson.getInt("version")
        val vers = GlobalData.get("app_version", "1")
        // For example, remote 12 against local "11" gives false, so the caller shows the dialog;
        // an equal or lower version keeps true.
        if (newVer > vers.toInt()) {
          it.mData = false
        }
      } catch (ex: Exception) {
        // A parse or number error only shows a toast and leaves mData true, so no dialog follows.
        mAct.runOnUiThread {
          mAct.toast(ex.toString())
        }
      }
    }
    // Returns whatever mData holds when start returns; both this result and mApkJson depend on the
    // worker having run by then.
    return mThreadBean.mData!!
  }

  //显示升级窗口
  private fun showUpgradeDlg() {
    mDialog = FullScreenDialog(mAct)
    mView = mDialog.show(R.layout.comm_dlg_upgrade)
    val btnUpgrade = mView.findViewById<View>(R.id.btnUpgrade)
    val txtAppSize = mView.findViewById<TextView>(R.id.txtAppSize)
    val txtAppVer = mView.findViewById<TextView>(R.id.txtAppVer)
    val txtTip = mView.findViewById<TextView>(R.id.txtTip)
    val ivClose = mView.findViewById<ImageView>(R.id.ivClose)
    // size is the byte count from the JSON, turned into K or M by genAppSize.
    txtAppSize.text = "新版本大小：${genAppSize(mApkJson.getInt("size"))}"
    var verTip = "是否从${GlobalData.get("app_versionName")}升级到"
    txtAppVer.text = "$verTip${mApkJson.getString("versionName")}版本?"
    txtTip.text = mApkJson.getString("tip")
    btnUpgrade.setOnClickListener {
      // The button is hidden on tap so it cannot be tapped again.
      btnUpgrade.visibility = View.INVISIBLE
      val url = mApkJson.getString("url")
      startDownApp(url)
    }
    ivClose.setOnClickListener {
      mDialog.dismiss()
    }
  }

  //开始下载
  private fun startDownApp(url: String) {
    // The progress widgets live in the dialog view, so showUpgradeDlg must have set mView first.
    val bar = mView.findViewById<ProgressBar>(R.id.progressBar)
    val txtProgress = mView.findViewById<TextView>(R.id.txtProgress)
    bar.max = 100
    bar.progress = 0
    txtProgress.text = "0%"
    bar.visibility = View.VISIBLE
    // The download runs on a plain thread; each progress update is posted back to the UI thread.
    Thread {
      val utils = DownUtils(mAct)
      utils.mUrl = url
      // The same file name in the app's external downloads directory is used on every run.
      utils.mFile = File(mAct.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "qbtt.apk")
      utils.mDown = object : DownHandler(mAct) {
        override fun onReceive(len: Int) {
          super.onReceive(len)
          // super.onReceive adds len first; e.g. 512 of 2048 bytes gives 51200/2048 = 25. The 100L
          // keeps the product in Long.
          val per = (mCurrentSize*100L/mContentLen).toInt()
          mAct.runOnUiThread {
            bar.progress = per
            txtProgress.text = "${per}%"
          }
        }

        override fun onComplete() {
          super.onComplete()
          install(utils.mFile!!)
        }

        override fun onError(readSize: Int) {
          mAct.runOnUiThread {
            mAct.toast("下载发生错误")
          }
        }
      }
      utils.start(false)
    }.start()
  }

  //生成文件大小
  private fun genAppSize(size: Int): String {
    val apkSize = size*1.0f
    val kb = 1024.0f
    // Sizes above 1024*1024 bytes are shown in M, others in K: 5,242,880 gives 5.00M, 2048 gives
    // 2.00K, and exactly 1,048,576 gives 1024.00K.
    val sizeStr = if (apkSize > kb*kb) {
      String.format("%.2fM", apkSize/kb/kb)
    } else {
      String.format("%.2fK", apkSize/kb)
    }
    return sizeStr
  }

  //安装apk文件
  internal fun install(file: File) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    var fileUri: Uri = Uri.fromFile(file)
    // From Android N a file URI cannot be passed to another app, so a FileProvider content URI
    // with authority app_id + ".fileProvider" and a read grant is used; that authority must match
    // a provider declared by the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      fileUri = FileProvider.getUriForFile(mAct, GlobalData.get("app_id")+".fileProvider", file)
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
      // On older versions the installer reads the file path directly, so the file's mode is
      // changed to 777.
      chmod(file.absolutePath, "777")
    }
    intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
    mAct.startActivity(intent)
    // Closes the dialog created by showUpgradeDlg.
    mDialog.dismiss()
  }

  // 更改文件权限
  private fun chmod(path: String, mod: String) {
    // The command is built by concatenation and run without a shell; an IOException is only
    // printed.
    val cmd = "chmod " + mod + " " + path
    val runtime = Runtime.getRuntime()
    try {
      runtime.exec(cmd)
    } catch (e: IOException) {
      e.printStackTrace()
    }

  }
}
