package com.welnera.app

import android.app.Dialog
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.welnera.TestSite
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

// The README's start: the launcher run as Android runs it, here in Robolectric, against the
// home-site stand-in; it walks the first run as a user does and prints what the screen shows.
// Not part of the default test run: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        println("site: ${TestSite.site.url}")
        val act = TestSite.launch(IndexAct::class.java)
        println("network connected: ${com.welnera.comm.net.Status(act).isNetworkConnected()}")

        val privacy = ShadowAlertDialog.getLatestAlertDialog()
        val content = privacy.findViewById<TextView>(R.id.tv_content)
        TestSite.waitFor { !content.text.contains("下载中") }
        println("privacy text from the site:\n${content.text.toString().trim()}")

        val upgrade = upgradeDialog()
        if (upgrade == null) println("upgrade check: up to date, no dialog")
        else {
            println("upgrade dialog: " + listOf(R.id.txtAppVer, R.id.txtAppSize, R.id.txtTip)
                .joinToString(" | ") { upgrade.findViewById<TextView>(it).text })
            upgrade.findViewById<android.view.View>(R.id.ivClose).performClick()
            println("upgrade dialog closed")
        }

        privacy.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        privacy.findViewById<TextView>(R.id.tv_close).performClick()
        TestSite.waitFor { !privacy.isShowing }
        println("privacy box ticked, dialog closed")

        val web = act.findViewById<WebView>(R.id.comm_webView)
        println("home loaded: ${shadowOf(web).lastLoadedUrl}")
    }

    // The silent upgrade check shows its dialog from a background thread, when apk.json is newer.
    private fun upgradeDialog(): Dialog? {
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            TestSite.idle()
            ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.findViewById<TextView>(R.id.txtAppVer) != null }?.let { return it }
            Thread.sleep(50)
        }
        return null
    }
}
