/*
 * Robolectric tests for storage and utilities: MRecord rows in t_note through MTable and
 * MTableCache, preference writes and GlobalData, asset and cache files, and Uri-to-path lookup for
 * file, content and document Uris. They also cover Cron timers, SyncRun and ThreadBean results,
 * and FragX permission requests.
 */
package com.welnera.comm.data

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import com.welnera.TestSite
import com.welnera.comm.net.FullPageBrowser
import com.welnera.comm.utils.Cron
import com.welnera.comm.utils.FragX
import com.welnera.comm.utils.SyncRun
import com.welnera.comm.utils.UriUtils
import com.welnera.comm.utils.UtilFile
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val act = TestSite.launch(FullPageBrowser::class.java)

    /**
     * Each call gives a new record bound to table t_note with the fields title, n and price.
     */
    private fun note() = MRecord(act).apply { setDatas("t_note", "title", "n", "price") }

    @Test
    fun recordsTablesAndCachesKeepRows() {
        // The rows get ids 1 to 3 in insert order, and read(2) below depends on that.
        for (i in 1..3) note().apply { sets(mapOf("title" to "t$i", "n" to i, "price" to i * 1.5)) }.save()
        val table = MTable { note() }
        assertEquals(3, table.count())
        // read takes a where clause, an order and a limit, so n>1 ordered by n desc with a limit
        // of 2 gives t3 and then t2.
        assertEquals(listOf("t3", "t2"), table.read("n>1", "n desc", "2").map { it.str("title") })

        val one = note()
        one.read(2)
        assertEquals("t2", one.str("title"))
        // The price for row 2 is 2 * 1.5 = 3.0.
        assertEquals(3.0, one.double("price"), 0.0)
        // save on an unchanged row reports 0 rows changed, and after s changes a field it reports
        // 1.
        assertEquals(0, one.save())
        one.s("title", "T2")
        assertEquals(1, one.save())
        assertEquals(1, table.count("title='T2'"))
        assertEquals(1, one.delete())
        // The placeholder delete removes row 1. Row 2 was already deleted, so only row 3 is left.
        assertEquals(1, table.delete("n=?", arrayOf("1")))
        assertEquals(1, table.count())

        // mKey makes the cache look rows up by title. A second MTableCache over the same table
        // sees what the first one saved, and an unknown key reads as null.
        val cache = MTableCache({ note().apply { mKey = "title" } })
        assertEquals(1, cache.count())
        cache.save(note().apply { mKey = "title"; s("title", "t9"); s("n", 9) })
        assertEquals(9, MTableCache({ note().apply { mKey = "title" } }).read("t9")!!.int("n"))
        assertNull(cache.read("none"))
        // New rows are cached under their own new id.
        val a = note().apply { s("title", "a") }
        val b = note().apply { s("title", "b") }
        cache.save(a)
        cache.save(b)
        // Each record is read back using its mId as text, which also shows that a and b did not
        // overwrite each other.
        assertEquals(listOf("a", "b"), listOf(a, b).map { cache.read(it.mId.toString())!!.str("title") })
    }

    @Test
    fun preferencesAndGlobalData() {
        val sp = SharedPreferences(act, "s1")
        sp.write(mapOf("a" to "1", "b" to "2"))
        sp.set("c", "3")
        // write replaces all stored values, so after the second write only a=9 is left. b then
        // falls back to the default d, and the c set in between is gone too.
        sp.write(mapOf("a" to "9"))
        assertEquals(mapOf("a" to "9"), sp.read())
        assertEquals("d", sp.read("b", "d"))
        // GlobalData returns the given default for a key that is missing.
        GlobalData.set("k1", "v1")
        assertEquals("v1", GlobalData.get("k1"))
        assertEquals("x", GlobalData.get("none", "x"))
    }

    @Test
    fun filesAndUris() {
        val u = UtilFile(act)
        val db = u.readAssets("databases/welnera.db")
        assertTrue(db.isNotEmpty())
        // A missing asset reads as an empty array, and copying it creates no file.
        assertEquals(0, u.readAssets("none").size)
        u.copyAssets("databases/welnera.db", "db/copy.db")
        assertArrayEquals(db, File(u.filesDir(), "db/copy.db").readBytes())
        u.copyAssets("none", "none")
        assertTrue(!File(u.filesDir(), "none").exists())
        // saveFile creates the missing a/b directories under the cache directory.
        u.saveFile(u.cacheDir() + "/a/b/c.txt", "hello".toByteArray())
        assertEquals("hello", u.readDoc(u.cacheDir() + "/a/b/c.txt"))

        val uris = UriUtils(act)
        // A file Uri gives its path, the photos authority gives the last path segment, and a web
        // Uri gives null.
        assertEquals("/sdcard/a.jpg", uris.toPath(Uri.parse("file:///sdcard/a.jpg")))
        assertEquals("z.jpg", uris.toPath(Uri.parse("content://com.google.android.apps.photos.content/x/z.jpg")))
        assertNull(uris.toPath(Uri.parse("https://www.site-one.example/a.jpg")))
        // data registers a one-row cursor with a _data column for a content Uri. A null value
        // there comes back as an empty string.
        fun data(uri: String, path: String?) = shadowOf(act.contentResolver).setCursor(Uri.parse(uri),
            RoboCursor().apply { setColumnNames(listOf("_data")); setResults(arrayOf(arrayOf<Any?>(path))) })
        data("content://com.welnera.files/1", "/sdcard/DCIM/1.jpg")
        assertEquals("/sdcard/DCIM/1.jpg", uris.toPath(Uri.parse("content://com.welnera.files/1")))
        data("content://com.welnera.files/2", null)
        assertEquals("", uris.toPath(Uri.parse("content://com.welnera.files/2")))

        for (authority in listOf("com.android.providers.downloads.documents", "com.android.externalstorage.documents")) {
            shadowOf(act.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
                ResolveInfo().apply { providerInfo = ProviderInfo().apply { this.authority = authority; packageName = "p" } })
        }
        data("content://downloads/public_downloads/5", "/sdcard/Download/5.pdf")
        assertEquals("/sdcard/Download/5.pdf", uris.toPath(Uri.parse("content://com.android.providers.downloads.documents/document/5")))
        // The document id primary%3ADCIM%2Fa.jpg decodes to primary:DCIM/a.jpg and becomes
        // DCIM/a.jpg under the external storage root.
        assertEquals(Environment.getExternalStorageDirectory().toString() + "/DCIM/a.jpg",
            uris.toPath(Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fa.jpg")))
    }

    @Test
    fun threadsTimersAndFragmentResults() {
        var once = 0
        var repeated = 0
        // start() runs once after the delay and start(3) runs three times. Ten seconds of looper
        // time is enough for both.
        Cron({ once++ }, 1000).start()
        Cron({ repeated++ }, 1000).start(3)
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(1, once)
        assertEquals(3, repeated)

        // Both start calls return mData once the block has set mFinished.
        assertEquals(5, SyncRun().start<Int> { it.mData = 5; it.mFinished = true })
        assertEquals(6, ThreadBean<Int>().start { it.mData = 6; it.mFinished = true })
        var onUi: Boolean? = null
        // uiRun is called from a worker thread and its block runs on the main looper, which
        // waitFor keeps pumping until the result arrives.
        Thread { onUi = SyncRun().uiRun<Boolean>(act) { it.mData = Looper.myLooper() == Looper.getMainLooper(); it.mFinished = true } }.start()
        TestSite.waitFor { onUi != null }
        assertTrue(onUi!!)

        val frag = FragX(act)
        var denied: List<String>? = null
        // An already granted permission is answered with an empty denied list before reqPerms
        // returns.
        shadowOf(TestSite.app).grantPermissions(Manifest.permission.CAMERA)
        frag.reqPerms(arrayListOf(Manifest.permission.CAMERA)) { denied = it }
        assertEquals(listOf<String>(), denied)
        // The callback gets only the permissions whose result is not PERMISSION_GRANTED.
        frag.reqPerms(arrayListOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)) { denied = it }
        val req = shadowOf(act).lastRequestedPermission
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), denied)

        // The attached fragment is made again when its activity is recreated.
        val screen = Robolectric.buildActivity(FullPageBrowser::class.java).setup()
        FragX(screen.get())
        screen.recreate()
    }
}
