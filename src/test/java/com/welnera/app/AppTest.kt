/*
 * Robolectric tests of the app module. They cover settings loaded into GlobalData from app_set or
 * from resource defaults, IndexAct's network dialog, privacy dialog and back key, the welnera
 * scheme router, SetAct's save, and TestAct's scan result and model rows. Each test that changes
 * urlHome sets it back to the site's address at the end, which leaves app_set pointing at the site
 * for later tests.
 */
package com.welnera.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.welnera.TestSite
import com.welnera.TestSite.site
import com.welnera.comm.ActCollector
import com.welnera.comm.data.GlobalData
import com.welnera.comm.data.MTable
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startPutsSettingsInGlobalDataFromAppSetOrResources() {
        val act = TestSite.launch(SetAct::class.java)
        // app_id and app_name are expected from resources, urlHome from what point saved, and
        // urlApi is urlHome plus /api.
        assertEquals("com.welnera.app", GlobalData.get("app_id"))
        assertEquals("Welnera", GlobalData.get("app_name"))
        assertEquals(site.url, GlobalData.get("app_urlHome"))
        assertEquals(site.url + "/api", GlobalData.get("app_urlApi"))
        assertTrue(GlobalData.get("app_allowDomains").contains("127.0.0.1"))

        // Clearing app_set and running initSet(false) again shows the fallback: with no saved
        // urlHome, the default address is used and also written back to app_set.
        TestSite.sp("app_set").edit().clear().commit()
        AppSet(act).initSet(false)
        assertEquals("https://www.site-one.example", GlobalData.get("app_urlHome"))
        assertEquals("https://www.site-one.example/api", GlobalData.get("app_urlApi"))
        assertEquals("https://www.site-one.example", TestSite.sp("app_set").getString("urlHome", ""))
        // Puts the site's address back.
        AppSet(act).setUrlHome(site.url)
    }

    @Test
    fun indexActWaitsForNetworkDialogAndBackLeavesPageThenExits() {
        val cm = TestSite.app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        // A null active network makes Status report no connection, so IndexAct shows the settings
        // dialog first and no WebView exists yet.
        shadowOf(cm).setActiveNetworkInfo(null)
        val act = TestSite.launch(IndexAct::class.java)
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("当前没有网络连接，请先设置网络", shadowOf(dlg).message)
        assertNull(act.findViewById<WebView>(R.id.comm_webView))
        // Dismissing the dialog runs its callback, and after the looper is idled the latest dialog
        // is the one with tv_content.
        dlg.dismiss()
        TestSite.idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById<android.view.View>(R.id.tv_content) != null)

        shadowOf(cm).setActiveNetworkInfo(network)
        // With privacy set to "1" in app_sets, the next IndexAct goes straight to a page with a
        // WebView.
        TestSite.sp("app_sets").edit().putString("privacy", "1").commit()
        ActCollector(act).finishAll()
        val home = TestSite.launch(IndexAct::class.java)
        val web = home.findViewById<WebView>(R.id.comm_webView)
        shadowOf(web).setCanGoBack(true)
        // Back goes back in history while the WebView can go back. With no history, the first
        // press only shows a toast, and the second press finishes the activity.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        home.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertEquals("确认退出程序？请再按一次返回", ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertTrue(home.isFinishing)
    }

    @Test
    fun schemeOpensSetActAndSetActSavesANewAddressOnly() {
        fun scheme(uri: String) = TestSite.launch(Scheme::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        val s = scheme("welnera://admin/appset")
        assertEquals(SetAct::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        scheme("welnera://other/appset")
        TestSite.idle()
        assertEquals("传入的参数有问题，无对应处理模块", TestSite.alert().titleText)
        scheme("welnera://admin/nothing")
        TestSite.idle()
        assertEquals("传入的path部分有问题，无对应处理函数", TestSite.alert().titleText)

        // SetAct starts filled with the current urlHome. Saving the same address is refused, and a
        // different address is written to both GlobalData and app_set.
        val set = TestSite.launch(SetAct::class.java)
        val txt = set.findViewById<EditText>(R.id.txtUrl)
        assertEquals(site.url, txt.text.toString())
        set.findViewById<Button>(R.id.btnOk).performClick()
        assertEquals("当前设置的网址与之前的是一样的", TestSite.alert().titleText)
        txt.setText("https://www.site-two.example")
        set.findViewById<Button>(R.id.btnOk).performClick()
        assertEquals("设置保存成功，重新打开app即可", TestSite.alert().titleText)
        assertEquals("https://www.site-two.example", GlobalData.get("app_urlHome"))
        assertEquals("https://www.site-two.example", TestSite.sp("app_set").getString("urlHome", ""))
        AppSet(set).setUrlHome(site.url)
    }

    @Test
    fun testActScansAndModelsSaveRows() {
        val act = TestSite.launch(TestAct::class.java)
        // btn_test1 asks for CAMERA. Feeding back all zeros, which is PERMISSION_GRANTED, makes it
        // start a ZXing SCAN intent for a result.
        act.findViewById<Button>(R.id.btn_test1).performClick()
        val req = shadowOf(act).lastRequestedPermission
        assertTrue(req.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(TestSite.app).grantPermissions(*req.requestedPermissions)
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        val scan = shadowOf(act).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        // The scan result is printed to System.out, so stdout is captured around receiveResult and
        // restored in finally even if that call throws. The check then looks for "QR-70" in what
        // was printed.
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        try {
            shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "QR-7"))
        } finally {
            System.setOut(old)
        }
        assertTrue(out.toString().contains("QR-70"))

        // save returns the new row's id, which read uses to load the same row back.
        val borrow = LTestModel(act)
        borrow.sets(mapOf("memo" to "m1", "type" to "t", "userId" to 3, "amount" to 2.5))
        val id = borrow.save()
        val read = LTestModel(act)
        read.read(id)
        assertEquals("m1", read.str("memo"))
        assertEquals(2.5, read.double("amount"), 0.0)
        val cache = THttpCacheModel(act)
        cache.sets(mapOf("fileName" to "/static/a.js", "query" to "2301010000"))
        cache.save()
        // The where clause matches the saved row, and its key() returns the fileName value.
        val rows = MTable { THttpCacheModel(act) }.read("fileName='/static/a.js'")
        assertEquals("/static/a.js", rows.single().key())
    }
}
