/*
 * Covers cookies passed through FunRouter, Ajax requests, the APK upgrade check, download and
 * install, and the privacy dialog on IndexAct. These run against TestSite.site, which records the
 * headers of the last API request. Each instance launches a FullPageBrowser and points the app
 * home at site.url, so components built from act talk to that server. oldSite starts a second
 * HomeSite from a temp folder to cover the no-newer-version and failed-privacy-download paths.
 */
package com.welnera.comm.net

import android.content.Intent
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.welnera.TestSite
import com.welnera.TestSite.site
import com.welnera.app.AppSet
import com.welnera.app.IndexAct
import com.welnera.comm.FunRouter
import com.welnera.comm.R
import com.welnera.comm.data.GlobalData
import com.welnera.comm.utils.ApkUtils
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import site.HomeSite

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val act = TestSite.launch(FullPageBrowser::class.java).also { AppSet(it).setUrlHome(site.url) }

    // A second stand-in whose app/apk.json is the app's own version, and which has no privacy.txt.
    private fun oldSite(): HomeSite {
        // Its apk.json reports versionName 2.2.8, the same as the app version, so no upgrade is
        // offered from it.
        val dir = Files.createTempDirectory("site").toFile()
        File(dir, "app").mkdirs()
        File(dir, "app/apk.json").writeText("""{"version": 200228, "versionName": "2.2.8", "size": 1, "tip": "", "url": ""}""")
        return HomeSite(dir).start()
    }

    /**
     * Matches upgrade dialogs by their txtAppVer view and counts only those still showing.
     */
    private fun upgradeDialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing && it.findViewById<View>(R.id.txtAppVer) != null }

    @Test
    fun cookiesFromPageReachStorageGlobalDataAndAjax() {
        val router = FunRouter(act)
        // The cookie JSON is stored in the "cookies" preferences and in GlobalData. ToStr joins
        // them as "name=value; " with a trailing space after each.
        router.start("comm.Cookies.FromJS", Intent().putExtra("cookies", """{"sid":"abc","uid":"7"}"""))
        assertEquals("abc", TestSite.sp("cookies").getString("sid", ""))
        assertEquals("7", GlobalData.get("uid"))
        assertEquals("sid=abc; uid=7; ", router.start("comm.Cookies.ToStr"))

        // The server echoes the m/c/v route and the params, with the quote escaped in the data
        // JSON. The Referer is site.url plus "/", and the Cookie header drops ToStr's trailing
        // space.
        val res = JSONObject(Ajax(act).start(mapOf("m" to "pub", "c" to "query", "v" to "iptolng"), mapOf("ip" to "127.0.2.2", "q" to "a\"b")))
        assertEquals("pub/query/iptolng", "${res["m"]}/${res["c"]}/${res["v"]}")
        assertEquals("""{"ip":"127.0.2.2","q":"a\"b"}""", res.getString("data"))
        assertEquals(site.url + "/", site.lastApiHeaders["Referer"])
        assertEquals("sid=abc; uid=7;", site.lastApiHeaders["Cookie"])
        assertArrayEquals(File("stubs/site/www/static/img/share.png").readBytes(), Ajax(act).getByteArray(site.url + "/static/img/share.png"))
        // An unreachable port yields an empty array rather than an exception.
        assertEquals(0, Ajax(act).getByteArray("http://127.0.0.1:1/none").size)
    }

    @Test
    fun apkUtilsChecksDownloadsAndInstalls() {
        // The site offers 2.3.0 with a size shown as 2.00K. A second silent check does not open a
        // second dialog.
        ApkUtils(act).silenceUpgrade()
        val dlg = upgradeDialogs().single()
        assertEquals("是否从2.2.8升级到2.3.0版本?", dlg.findViewById<TextView>(R.id.txtAppVer).text)
        assertEquals("新版本大小：2.00K", dlg.findViewById<TextView>(R.id.txtAppSize).text)
        ApkUtils(act).silenceUpgrade()
        assertEquals(1, upgradeDialogs().size)

        // The button downloads to qbtt.apk in the external downloads folder and shows 100%. It
        // then starts an install through the file provider URI, and the dialog closes afterwards.
        dlg.findViewById<View>(R.id.btnUpgrade).performClick()
        TestSite.waitFor { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals("100%", dlg.findViewById<TextView>(R.id.txtProgress).text)
        val apk = File(act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "qbtt.apk")
        assertArrayEquals(File("stubs/site/www/app/app.apk").readBytes(), apk.readBytes())
        val install = shadowOf(act).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.welnera.app.fileProvider/download/qbtt.apk", install.dataString)
        TestSite.waitFor { !dlg.isShowing }

        AppSet(act).setUrlHome(oldSite().url)
        // Removing lastCheckUpgrade before each call lets that call check again against the old
        // site.
        TestSite.sp("app_set").edit().remove("lastCheckUpgrade").commit()
        ApkUtils(act).silenceUpgrade()
        // When versions match, the silent check shows nothing, while the explicit upgrade reports
        // that the app is already the latest version.
        assertTrue(upgradeDialogs().isEmpty())
        TestSite.sp("app_set").edit().remove("lastCheckUpgrade").commit()
        ApkUtils(act).upgrade()
        assertEquals("当前即为最新版本，无须更新", TestSite.alert().titleText)
    }

    @Test
    fun privacyViewAgreesOnlyWithTextAndTickedBox() {
        val index = TestSite.launch(IndexAct::class.java)
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        val content = dlg.findViewById<TextView>(R.id.tv_content)
        // Waits until the privacy text has loaded and no download notice remains.
        TestSite.waitFor { content.text.contains("服务协议及隐私条款") && !content.text.contains("下载中") }

        // The two links open indicate pages 1 and 36 on the home site.
        dlg.findViewById<View>(R.id.comm_privacy_agreement).performClick()
        assertEquals(site.url + "/sky/indicate/1.html", shadowOf(index).nextStartedActivity.dataString)
        dlg.findViewById<View>(R.id.comm_privacy_privacy).performClick()
        assertEquals(site.url + "/sky/indicate/36.html", shadowOf(index).nextStartedActivity.dataString)

        // Closing with the box unticked first asks for confirmation, and the confirm ticks the
        // box. A second close then dismisses the dialog, stores privacy "1" and loads the home
        // page.
        dlg.findViewById<View>(R.id.tv_close).performClick()
        TestSite.idle()
        TestSite.confirm()
        assertTrue(dlg.findViewById<CheckBox>(R.id.checkBox).isChecked)
        dlg.findViewById<View>(R.id.tv_close).performClick()
        assertFalse(dlg.isShowing)
        assertEquals("1", TestSite.sp("app_sets").getString("privacy", ""))
        assertEquals(site.url, shadowOf(index.findViewById<WebView>(R.id.comm_webView)).lastLoadedUrl)
    }

    @Test
    fun privacyViewRefusesEarlyCloseAndExitsOnRefusal() {
        AppSet(act).setUrlHome(oldSite().url)
        // urlHome is written into the "app_set" preferences so the freshly built IndexAct reads
        // the old site, which lacks the privacy file.
        TestSite.sp("app_set").edit().putString("urlHome", GlobalData.get("app_urlHome")).commit()
        val index = org.robolectric.Robolectric.buildActivity(IndexAct::class.java).setup().get()
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        // The failed download opens a newer dialog over the privacy one. Closing early is refused
        // while the dialog stays showing, and cancelling with a confirm finishes the activity.
        TestSite.waitFor { ShadowDialog.getLatestDialog() != dlg }
        assertEquals("下载协议文件出件，请确保您已经连接网络", TestSite.alert().titleText)
        dlg.findViewById<View>(R.id.tv_close).performClick()
        TestSite.idle()
        assertEquals("协议还在下载中，所以不能提前关闭", TestSite.alert().titleText)
        assertTrue(dlg.isShowing)

        dlg.findViewById<View>(R.id.tv_cancer).performClick()
        TestSite.idle()
        TestSite.confirm()
        assertTrue(index.isFinishing)
    }
}
