/*
 * Helpers shared by the Robolectric tests: a HomeSite started lazily, access to the app's
 * SharedPreferences, activity launch, main-looper pumping with a timeout, and the latest
 * SweetAlert dialog. Every launch calls point first, so each activity starts with urlHome set to
 * the site's address and the allowed domains stored in app_set.
 */
package com.welnera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import cn.pedant.SweetAlert.SweetAlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import site.HomeSite

// Points the app at the home-site stand-in through its own "app_set" settings, as SetAct saves them.
object TestSite {
    /**
     * It starts on first access and is shared by every test in the same JVM.
     */
    val site by lazy { HomeSite().start() }
    val app get() = RuntimeEnvironment.getApplication()

    fun point() {
        // commit writes synchronously, so the values are in place before the activity is built.
        sp("app_set").edit().putString("urlHome", site.url)
            .putString("allowDomains", "[\"127.0.0.1\",\"site-one.example\",\"alipay.com\"]").commit()
    }

    fun sp(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): T {
        point()
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    // Runs the main looper until cond holds, as background threads post their results to it.
    fun waitFor(cond: () -> Boolean) {
        // Gives up after five seconds: a condition that never holds throws "timed out" after at
        // most about 250 rounds of idling and a 20 ms sleep.
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The cast throws if the latest dialog is not a SweetAlertDialog.
     */
    fun alert() = ShadowDialog.getLatestDialog() as SweetAlertDialog

    fun confirm() = alert().findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()

    /**
     * Builds a main-frame GET request for the given url with no gesture, no redirect and no
     * headers.
     */
    fun req(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }
}
