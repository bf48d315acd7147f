/*
 * Exposes one JavaScript entry point through which a WebView page runs named native actions and
 * gets back a JSON envelope. call resets the per-call state, parses the parameters, dispatches the
 * action and returns code, msg, optional data and optional cb. Synchronous actions fill mData
 * before the envelope is built. Scanning, face checks and government auth instead answer later
 * through appFunResult, which pushes the envelope into the page with app.Callback. All of this
 * state lives on the instance, so a newer call replaces what an older asynchronous result reports.
 */
package com.welnera.comm.net

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import cn.wh.auth.WAuthService
import cn.wh.auth.bean.Result
import cn.wh.auth.bean.WParams
import com.welnera.comm.ActCollector
import com.welnera.comm.FunRouter
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.data.SharedPreferences
import com.welnera.comm.finger.FaceID
import com.welnera.comm.qrcode.Scan
import com.welnera.comm.utils.ApkUtils
import com.welnera.comm.view.Msg
import com.welnera.comm.view.PrivacyView
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class AppFun (val mAct: BaseActivity, val mWebView: WebView): AppFunDelegate {

    /**
     * Held in a field so the scanner stays referenced while the camera runs.
     */
    private var mQrCodeScan : Scan? = null
    private var mData = JSONObject()
    private lateinit var mResult: JSONObject
    private lateinit var mIntent: Intent
    private lateinit var mParaObj: JSONObject
    private lateinit var mCb: String
    private lateinit var mAction: String

    // Entry point called from JavaScript; returns the result as a JSON string
    @JavascriptInterface
    @JvmOverloads
    fun call(action: String, json: String, cb: String = ""): String {
        // The result and data are cleared first, so a failed call never returns a previous call's
        // data.
        mResult = JSONObject()
        mData = JSONObject()
        mCb = cb
        try{
            mAction = action
            // Malformed JSON throws here and becomes code -1 with the parser's message.
            mParaObj = JSONObject(json)
            mIntent = Intent()
            callAppFun()
            genResult()
        }catch (e: Exception) {
            genResult(-1, e.message ?: "发错未知错误")
        }
        return mResult.toString()
    }

    private fun callAppFun(){
        // Each branch key is the exact action string sent from JavaScript, so a new action needs
        // an entry here.
        when(mAction) {
            "versionName"->versionName()
            "setCookies"->setCookies()
            "openUrl"->openUrl()
            "saveUser"->saveUser()
            "exitApp"->exitApp()
            "clearCache"->clearCache()
            "logout"->logout()
            "alipay"->alipay()
            "wechatShare"->wechatShare()
            "faceID"->faceID()
            "qrCodeScan"->qrCodeScan()
            "govAuth"->govAuth()
            "getAgreeRule"->getAgreeRule()
            "agreeRule"->agreeRule()
            "pageBack"->pageBack()
            "upgradeApp"->upgradeApp()
            "withDraw"->withDraw()
            else->throw Exception("未知调用")
        }
    }

    private fun saveUser(){
        val sp = SharedPreferences(mAct, "userInfo")
        sp.set("name", getVal("name"))
        // Only a SHA-256 digest of the password is kept, never the password itself.
        val digest = MessageDigest.getInstance("SHA-256").digest(getVal("psd").toByteArray())
        // Each byte becomes two lowercase hex characters, for example 0x0a gives "0a", which makes
        // a 64-character string.
        sp.set("psd", digest.joinToString("") { "%02x".format(it) })
    }

    private fun withDraw(){
        PrivacyView(mAct).withDraw()
    }

    private fun pageBack(){
        // JavascriptInterface methods run off the UI thread, so UI work is posted to it.
        mAct.runOnUiThread{ mAct.onKeyCodeBack() }
    }

    private fun upgradeApp(){
        ApkUtils(mAct).upgrade()
    }

    private fun exitApp(){
        ActCollector(mAct).exit()
    }

    private fun logout(){
        genIntent(arrayOf("cookies"))
        // The confirm runs later; it keeps this call's intent, not the parameters of a newer call.
        val intent = mIntent
        val msg = Msg(mAct)
        mAct.runOnUiThread{
            msg.confirm("确认退出当前用户吗？"){
                FunRouter(mAct).start("comm.Cookies.FromJS", intent)
                // After the cookies are replaced, the page is reloaded at the home URL.
                mWebView.loadUrl(GlobalData.get("app_urlHome"))
            }
        }
    }

    private fun clearCache(){
        val msg = Msg(mAct)
        mAct.runOnUiThread {
            msg.confirm( "确认清除APP缓存吗？") {
                mWebView.clearCache(true)
                mWebView.clearHistory()
                Msg(mAct).succ("成功清除APP缓存")
            }
        }
    }

    private fun govAuth() {
        // The same sequence is sent to the service and returned with the auth data, so both sides
        // can match them.
        val seq = genBizSeq()
        val params = WParams("ORG_ID_PLACEHOLDER", "APP_ID_PLACEHOLDER", seq, 0)
        val wAuthService = WAuthService(mAct, params)
        wAuthService.getAuthResult { result: Result ->
            if ("C0000000" == result.resultCode) {
                val resultData = result.resultData
                val cardAuth = resultData.idCardAuthData
                val authData = JSONObject(mapOf<String, String>(
                    "idCardAuthData" to cardAuth,
                    "seq" to seq
                )).toString()
                this.appFunResult(authData, 0)
            } else {
                val failMsg: String = result.resultDesc
                val msg = Msg(mAct)
                mAct.runOnUiThread { msg.err(failMsg) }
            }
        }
    }

    // Business sequence: prefix + timestamp + six random digits
    private fun genBizSeq(): String {
        val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS")
        // The range is inclusive, so this always gives exactly six digits after the 17-character
        // timestamp.
        val digits = (100000..999999).random()
        return "sampleco00${sdf.format(Date())}$digits"
    }

    private fun getAgreeRule(){
        val sp = SharedPreferences(mAct, "app_sets")
        // Reads "0" until agreeRule has stored "1".
        mData.put("agreeRule", sp.read("agreeRule", "0"))
    }

    private fun agreeRule(){
        val sp = SharedPreferences(mAct, "app_sets")
        sp.set("agreeRule", "1")
    }

    private fun versionName(){
        mData.put("version", GlobalData.get("app_versionName"))
    }

    private fun qrCodeScan(){
        mQrCodeScan = Scan(mAct)
        // Scan reports its result through this object's appFunResult.
        mQrCodeScan!!.camera(this)
    }

    private fun faceID(){
        FaceID(mAct).start(this)
    }

    private fun evalJs(jsStr: String){
        // evaluateJavascript must run on the UI thread, and its return value is ignored.
        mAct.runOnUiThread { mWebView.evaluateJavascript(jsStr) {} }
    }

    private fun setCookies(){
        callFunRouter("comm.Cookies.FromJS", arrayOf("cookies"))
    }

    private fun openUrl(){
        openOtherView(getVal("url"))
    }

    private fun openOtherView(url: String?){
        // This reuses the call's fresh Intent; if no app can handle the URI, startActivity throws
        // and the call reports code -1.
        mIntent.data = Uri.parse(url)
        mIntent.action = Intent.ACTION_VIEW
        ContextCompat.startActivity(mAct, mIntent, null)
    }

    private fun alipay(){
        var qrcode = getVal("qrcode")
        try {
            openOtherView("alipays://platformapi/startapp?saId=10000007&qrcode=$qrcode")
        }catch (e: Exception){
            // The original error is replaced with this message, which reaches the page as code -1.
            throw Exception("当前手机上面没有安装支付宝？")
        }
    }

    private fun wechatShare(): String{
        return callFunRouter("comm.Share.Wechat", arrayOf("title", "img", "url", "type", "description"))
    }

    /**
     * Copies the named parameters into mIntent as extras, then returns the router's result as
     * text.
     */
    fun callFunRouter(name: String, arr: Array<String>): String{
        genIntent(arr)
        return FunRouter(mAct).start(name, mIntent).toString()
    }

    private fun genResult(code: Int = 0, msg: String = "ok"){
        mResult.put("code", code)
        mResult.put("msg", msg)
        // data is stored as a JSON string rather than a nested object, for example
        // "{\"agreeRule\":\"0\"}".
        if (mData.length() > 0) mResult.put("data", mData.toString())
        if (mCb != "") mResult.put("cb", mCb)
    }


    private fun genIntent(arr: Array<String>){
        // getString throws when a key is absent, which aborts the whole call with code -1.
        for (k in arr) mIntent.putExtra(k, getVal(k))
    }

    private fun getVal(k: String): String{
        return mParaObj.getString(k) ?: ""
    }

    // Asynchronous results are delivered back to the page via app.Callback
    override fun appFunResult(str: String, code: Int) {
        // The action of the most recent call picks the key. The values go into the same mData and
        // mResult that call used, so repeated keys are overwritten.
        if (mAction == "qrCodeScan") {
            mData.put("code", str)
        }else if (mAction == "faceID") {
            if (code == 0) mData.put("faceID", "ok")
            else mData.put("faceID", str)
        }else if (mAction == "govAuth") {
            mData.put("authData", str)
        }
        genResult()
        // The envelope's JSON text is spliced in as an object literal, for example app.Callback(
        // {"code":0,"msg":"ok","data":"{\"faceID\":\"ok\"}"} ).
        evalJs("app.Callback( $mResult )")
    }
}
