/*
 * Checks that a first launch, before anything has been agreed, shows the privacy dialog at once.
 */
package com.welnera.app

import android.widget.TextView
import com.welnera.TestSite
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class IndexActTest {

    @Test
    fun launcherShowsPrivacyDialogBeforeAgreement() {
        TestSite.launch(IndexAct::class.java)
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dlg.isShowing)
        val content = dlg.findViewById<TextView>(R.id.tv_content)
        // The text is filled in from the background, so the main looper is pumped for up to five
        // seconds, until the text contains the agreement title and no longer contains 下载中.
        TestSite.waitFor { content.text.contains("服务协议及隐私条款") && !content.text.contains("下载中") }
    }
}
