/*
 * Keeps one name-to-value cookie map for the whole process, held in the companion object and
 * shared by every instance. It is loaded once from a SharedPreferences store named "cookies" and
 * saved back by toSp. fromJS merges in values from an Intent extra. The map is then copied to
 * GlobalData, to WebView's CookieManager for each allowed domain, or into a header-style string.
 * fromSp replaces the map on its first call, so entries merged by fromJS before that are lost.
 */
package com.welnera.comm.net

import android.content.Intent
import android.webkit.CookieManager
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.data.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/*
用于在允许的域名间共享Cookie
 */
class Cookies(private val mAct: BaseActivity) {

    private val mName = "cookies"
    private val mSp = SharedPreferences(mAct, mName)
    private var mDomain = ""

    companion object {
        /**
         * Set after the first load, so later fromSp calls leave the in-memory map as is.
         */
        private var mFromSp = false
        private var mCookies: MutableMap<String, String> = mutableMapOf()
    }

    fun fromSp() {
        if (!mFromSp) {
            mCookies = mSp.read()
            mFromSp = true
        }
    }

    fun toSp() {
        mSp.write(mCookies)
    }

    fun initFromSp() {
        fromSp()
        toGlobalData()
    }

    fun toWebView() {
        val cm = CookieManager.getInstance()
        // The empty callback means the removal is not awaited before the setCookie calls below.
        cm.removeSessionCookies {}
        cm.setAcceptCookie(true)
        val domains = JSONArray(GlobalData.get("app_allowDomains"))
        mCookies.forEach { cookie ->
            val key = cookie.key
            val value = cookie.value
            for (i in 0 until domains.length()) {
                val d = domains.get(i)
                // One call per cookie per domain, so 2 cookies and 3 domains give 6 calls; the
                // leading-dot Domain covers subdomains, and Max-Age 8640000 seconds is 100 days.
                cm.setCookie(
                    "http://www.$d", "$key=$value;Max-Age=8640000;Domain=.$d;Path=/"
                )
            }
        }
        cm.flush()
    }


    fun toStr(): String {
        val builder = StringBuilder()
        mCookies.forEach {
            val key = it.key
            val value = it.value
            // Each pair ends in "; ", so {a=1, b=2} gives "a=1; b=2; " and an empty map gives "".
            builder.append("$key=$value; ")
        }
        return builder.toString()
    }

    fun fromJS(intent: Intent?): String {
        // Keys in the JSON overwrite existing ones and the rest are kept; a missing intent or
        // extra parses as "{}" and returns "OK". On an error the message is returned, and keys
        // already copied stay.
        return try {
            val jsonStr = intent?.getStringExtra(mName) ?: "{}"
            val json = JSONObject(jsonStr)
            for (key in json.keys()) {
                mCookies[key] = json.getString(key)
            }
            "OK"
        } catch (e: Exception) {
            e.message ?: "发错错误"
        }
    }

    fun toGlobalData() {
        mCookies.forEach {
            val k = it.key
            val v = it.value
            GlobalData.set(k, v)
        }
    }

}
