/*
 * Drives the AppFun bridge registered as "NativeFun" on the browser's WebView by calling its call
 * method directly, as page script would. Sync actions return JSON with code, msg, cb and a data
 * field that holds a second JSON string. Async actions answer later by evaluating
 * app.Callback(...) in the WebView, which callback() reads from the last evaluated script. Actions
 * that ask first are answered through TestSite.alert and TestSite.confirm, and side effects are
 * read back from shared preferences.
 */
package com.welnera.comm.net

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.app.KeyguardManager
import android.os.Process
import android.webkit.JavascriptInterface
import android.webkit.WebView
import cn.wh.auth.WAuthService
import cn.wh.auth.bean.Result
import com.welnera.TestSite
import com.welnera.TestSite.site
import com.welnera.comm.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class NativeFunTest {
    private val act = TestSite.launch(FullPageBrowser::class.java)
    private val web = act.findViewById<WebView>(R.id.comm_webView)
    private val bridge = shadowOf(web).getJavascriptInterface("NativeFun") as AppFun

    /**
     * cb defaults to an empty callback name.
     */
    private fun call(action: String, json: String = "{}", cb: String = "") = JSONObject(bridge.call(action, json, cb))
    /**
     * data is itself a JSON string, so it is parsed a second time.
     */
    private fun data(res: JSONObject) = JSONObject(res.getString("data"))
    /**
     * Takes the text between the first "(" and the last ")" of the last evaluated script. The
     * assertion message shows the whole script when it is not an app.Callback call.
     */
    private fun callback() = shadowOf(web).lastEvaluatedJavascript.let {
        assertTrue(it, it.startsWith("app.Callback("))
        JSONObject(it.substringAfter("(").substringBeforeLast(")"))
    }

    @Test
    fun syncActionsAnswerWithResultJson() {
        // On success, code is 0, msg is "ok", and the given callback name is echoed back in cb.
        val v = call("versionName", cb = "f1")
        assertEquals(0, v.getInt("code"))
        assertEquals("ok", v.getString("msg"))
        assertEquals("f1", v.getString("cb"))
        assertEquals("2.2.8", data(v).getString("version"))
        // The agree-rule flag reads "0" until the agreeRule action runs and "1" after it.
        assertEquals("0", data(call("getAgreeRule")).getString("agreeRule"))
        call("agreeRule")
        assertEquals("1", data(call("getAgreeRule")).getString("agreeRule"))

        call("saveUser", """{"name":"u1","psd":"p1"}""")
        assertEquals("u1", TestSite.sp("userInfo").getString("name", ""))
        // psd is stored as a 64-character string rather than as the given "p1".
        assertEquals(64, TestSite.sp("userInfo").getString("psd", "")!!.length)
        val missing = call("saveUser", """{"name":"u1"}""")
        // A missing field gives code -1, with the JSONException text as msg.
        assertEquals(-1, missing.getInt("code"))
        assertEquals("No value for psd", missing.getString("msg"))
        assertEquals("未知调用", call("nothing").getString("msg"))
        // A page may leave out the callback name.
        assertTrue(AppFun::class.java.getMethod("call", String::class.java, String::class.java).isAnnotationPresent(JavascriptInterface::class.java))

        // openUrl starts an activity on the given address. alipay wraps the qrcode into an alipays
        // address. wechatShare answers with a not-installed message when WeChat is absent.
        call("openUrl", """{"url":"https://www.site-two.example/a"}""")
        assertEquals("https://www.site-two.example/a", shadowOf(act).nextStartedActivity.dataString)
        call("alipay", """{"qrcode":"q1"}""")
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode=q1", shadowOf(act).nextStartedActivity.dataString)
        val share = call("wechatShare", """{"title":"t","img":"${site.url}/static/img/share.png","url":"u","type":"session","description":"d"}""")
        assertEquals("您还没有安装微信，无法使用分享功能", share.getString("msg"))
    }

    @Test
    fun confirmedActionsAndPrivacyWithdraw() {
        // clearCache only asks first. The history is cleared and the success alert shown only
        // after the confirm.
        call("clearCache")
        assertEquals("确认清除APP缓存吗？", TestSite.alert().titleText)
        TestSite.confirm()
        assertTrue(shadowOf(web).wasClearHistoryCalled())
        assertEquals("成功清除APP缓存", TestSite.alert().titleText)

        web.loadUrl(site.url + "/sky/indicate/1.html")
        // logout without cookies fails with the JSONException text. With cookies it asks for
        // confirmation, the versionName call shows that a sync call still answers while that
        // dialog waits, and the confirm then loads site.url.
        assertEquals("No value for cookies", call("logout").getString("msg"))
        call("logout", """{"cookies":"{\"sid\":\"\"}"}""")
        assertEquals("确认退出当前用户吗？", TestSite.alert().titleText)
        call("versionName")
        TestSite.confirm()
        assertEquals(site.url, shadowOf(web).lastLoadedUrl)

        // With canGoBack true, pageBack calls goBack exactly once.
        shadowOf(web).setCanGoBack(true)
        call("pageBack")
        assertEquals(1, shadowOf(web).goBackInvocations)

        call("exitApp")
        assertEquals("确认退出WelneraAPP吗？", TestSite.alert().titleText)
        // withDraw resets the stored privacy flag from "1" to "0", finishes the activity and kills
        // the process.
        TestSite.sp("app_sets").edit().putString("privacy", "1").commit()
        call("withDraw")
        assertEquals("0", TestSite.sp("app_sets").getString("privacy", ""))
        assertTrue(act.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun asyncActionsAnswerThroughAppCallback() {
        shadowOf(TestSite.app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // With the permissions granted, qrCodeScan starts the scan intent at once. The SCAN_RESULT
        // extra then comes back through app.Callback with cb "onScan".
        call("qrCodeScan", cb = "onScan")
        val scan = shadowOf(act).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "QR-42"))
        TestSite.idle()
        assertEquals("onScan", callback().getString("cb"))
        assertEquals("QR-42", data(callback()).getString("code"))

        call("faceID")
        // With the default shadow nothing is enrolled, so faceID replies with the
        // add-a-fingerprint message. After enrolling and securing the keyguard, a successful
        // session replies "ok".
        assertEquals("您需要至少添加一个指纹", data(callback()).getString("faceID"))
        Shadow.extract<ShadowFingerprintManager>(act.getSystemService(FingerprintManager::class.java)).apply {
            setHasEnrolledFingerprints(true)
            setIsHardwareDetected(true)
        }
        shadowOf(act.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        call("faceID")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        TestSite.idle()
        assertEquals("ok", data(callback()).getString("faceID"))

        call("govAuth")
        TestSite.idle()
        assertEquals("实名认证服务在此不可用", TestSite.alert().titleText)
        // Without sTestResult, govAuth shows an alert. With a result set, authData is a JSON
        // string whose idCardAuthData is the result's card value.
        WAuthService.sTestResult = Result("C0000000", "", Result.ResultData("card-1"))
        call("govAuth")
        TestSite.idle()
        assertEquals("card-1", JSONObject(data(callback()).getString("authData")).getString("idCardAuthData"))
    }

    @Test
    fun upgradeAppAsksAndReports() {
        call("upgradeApp")
        TestSite.idle()
        val dlg = org.robolectric.shadows.ShadowDialog.getShownDialogs().last { it.findViewById<android.view.View>(R.id.txtAppVer) != null }
        assertTrue(dlg.isShowing)
        // A second upgradeApp right after the first is refused with an alert rather than a second
        // check.
        call("upgradeApp")
        TestSite.idle()
        assertEquals("不必频繁检查更新", TestSite.alert().titleText)
    }
}
