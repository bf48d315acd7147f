package com.welnera

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.HomeSite

// Points the app at the home-site stand-in through its own "app_set" settings, as SetAct saves them.
object TestSite {
    val site by lazy { HomeSite().start() }

    fun point() {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_set", Context.MODE_PRIVATE).edit()
            .putString("urlHome", site.url)
            .putString("allowDomains", "[\"127.0.0.1\",\"site-one.example\",\"alipay.com\"]")
            .commit()
    }

    // Runs the main looper until cond holds, as background threads post their results to it.
    fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
