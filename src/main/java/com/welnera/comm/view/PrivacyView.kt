/*
 * Shows a modal consent dialog for the service agreement and privacy policy, stores acceptance as
 * the "privacy" flag in the "app_sets" preferences, and runs a caller-supplied callback once the
 * user accepts. show() must be called before any other use: it saves the callback, inflates the
 * layout, builds the dialog, starts a background download of the policy text and then wires the
 * buttons, and it is the only place the lateinit views are set. Closing is allowed only after the
 * downloaded text has replaced the placeholder and the checkbox is ticked. Refusing closes every
 * activity through ActCollector, and isShowed and withDraw read and reset the same flag.
 */
package com.welnera.comm.view

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.welnera.comm.ActCollector
import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.data.SharedPreferences
import com.welnera.comm.utils.Screen
import com.welnera.lib.utils.DownUtils

class PrivacyView(private val mAct: BaseActivity) {
    private val mSp: SharedPreferences
    /**
     * Placeholder shown until the download finishes; the close button compares the text against it
     * to tell whether the policy has arrived.
     */
    private val orgTip = "服务协议及隐私条款正在下载中，请稍候..."
    private lateinit var mDialog: AlertDialog
    private lateinit var mContentView: View
    private lateinit var mTvContent: TextView
    private lateinit var mBtnClose: Button
    private lateinit var mBtnCancel: Button
    internal lateinit var mCheckBox: CheckBox
    /**
     * Callback passed to show(); it is invoked only after acceptance and its return value is
     * ignored.
     */
    private lateinit var mAction: () -> Any
    private lateinit var mTxtAgreement: TextView //协议
    private lateinit var mTxtPrivacy: TextView //隐私权政策

    init {
        mSp = SharedPreferences(mAct, "app_sets")
    }

    /** 是否显示过了 */
    fun isShowed(): Boolean {
        // A missing key reads as "0", so a fresh install counts as not yet accepted.
        return mSp.read("privacy", "0") == "1"
    }
    /** 销毁APP */
    fun withDraw(){
        // Resetting the flag makes isShowed return false, so the dialog is needed again before
        // further use.
        mSp.set("privacy", "0")
        ActCollector(mAct).finishAll()
    }

    /** 显示 */
    fun show(action: () -> Any) {
        // Order matters: showDialog needs the view from doInflate, and loadPrivacy and the
        // listeners touch the lateinit views it assigns.
        mAction = action
        doInflate()                 //加载子页面
        showDialog()                //装载对话框
        loadPrivacy()               //加载隐私协议
        btnCloseListen()            //关闭窗口
        btnCancelListen()           //拒绝按钮
        otherListen()               //协议&隐私权
    }

    /** 监听协议和隐私权政策 */
    private fun otherListen() {
        mTxtAgreement.setOnClickListener {
            openUrl("1.html")
        }
        mTxtPrivacy.setOnClickListener {
            openUrl("36.html")
        }
    }

    private fun openUrl(u: String) {
        //加载网络路径
        val h = GlobalData.get("app_urlHome")
        // Builds <app_urlHome>/sky/indicate/<page>, for example ".../sky/indicate/1.html" for the
        // agreement.
        val url = h + "/sky/indicate/" + u
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
        }
        // Any app that handles ACTION_VIEW for the URL, usually a browser, opens the page.
        mAct.startActivity(intent)
    }

    /** 本页关闭按钮监听 */
    private fun btnCloseListen() {
        mBtnClose.setOnClickListener {
            // Text still equal to the placeholder, or empty, means the download has not replaced
            // it yet.
            if (mTvContent.text == orgTip || mTvContent.text == "") {
                mAct.showErr("协议还在下载中，所以不能提前关闭")
                return@setOnClickListener
            }
            if (mCheckBox.isChecked) {
                // The flag is written before the callback runs, so isShowed already returns true
                // inside mAction.
                mSp.set("privacy", "1")
                mDialog.dismiss()
                mAction()
            } else {
                // Confirming only ticks the box; the user must press close again to accept.
                mAct.showConfirm("很抱歉，应监管要求，您必须勾选同意才能继续，点击确认将为您勾选。") {
                    mCheckBox.isChecked = true
                }
            }
        }
    }

    /** 拒绝按钮监听 */
    private fun btnCancelListen() {
        mBtnCancel.setOnClickListener {
            mAct.showConfirm("很抱歉，应监管要求，您必须勾选同意才能继续使用，点确认将退出本APP。") {
                ActCollector(mAct).finishAll()
            }
        }
    }

    /** 加载隐私协议 */
    private fun loadPrivacy() {
        //后台线程下载隐私权政策
        Thread {
            // The network read runs on a worker thread, and the view update is posted with
            // runOnUiThread because views may only be changed on the UI thread.
            val html = readPrivacy()
            if(html!=""){
                mAct.runOnUiThread{
                    mTvContent.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    // Makes the anchors in the rendered HTML clickable.
                    mTvContent.movementMethod = LinkMovementMethod.getInstance() //网址必须
                }
            }else{
                mAct.showErr("下载协议文件出件，请确保您已经连接网络")
            }

        }.start()
    }

    /** 加载页面 */
    private fun doInflate() {
        val layoutInflater = LayoutInflater.from(mAct)
        mContentView = layoutInflater.inflate(R.layout.comm_privacy, null)
        mTvContent = mContentView.findViewById(R.id.tv_content)
        mTvContent.text = orgTip
        mBtnClose = mContentView.findViewById(R.id.tv_close)
        mBtnCancel = mContentView.findViewById(R.id.tv_cancer)
        mCheckBox = mContentView.findViewById(R.id.checkBox)
        mTxtAgreement = mContentView.findViewById(R.id.comm_privacy_agreement)
        mTxtPrivacy = mContentView.findViewById(R.id.comm_privacy_privacy)
    }

    /** 显示对话框 */
    private fun showDialog() {
        val dialogBuilder = AlertDialog.Builder(mAct)
        // Builder.show() returns a dialog that is already visible, so the window attributes are
        // adjusted afterwards.
        mDialog = dialogBuilder.setView(mContentView).show()
        val screen = Screen(mAct)
        //窗体设置
        val dialogWindow = mDialog.window
        val lp = dialogWindow?.attributes
        mDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is the screen size minus 100 px in width and 200 px in height, so a 1080x2340
        // screen gives 980x2140.
        lp?.width = (screen.widthPx() - 100)
        lp?.height = (screen.heightPx() - 200)
        mDialog.window?.attributes = lp
        mDialog.setCanceledOnTouchOutside(false)
        mDialog.window?.run {
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }


    /** 读取隐私权协议 */
    private fun readPrivacy(): String {
        //加载隐私权政策
        val h = GlobalData.get("app_urlHome")
        val url = h + "/app/privacy.txt"
        val down = DownUtils(mAct)
        down.mUrl = url
        // loadPrivacy treats an empty result as a failed download.
        return down.rmtDoc()
    }
}
