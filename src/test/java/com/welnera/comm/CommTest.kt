/*
 * Robolectric tests for the shared comm layer: the activity and function routers and their error
 * messages, ActCollector, BaseActivity toasts and dialogs, the Msg dialog kinds and their timers,
 * OptDlg, SimpleSpinner and the DateUtils pickers. JUnit makes a new instance for each test, so
 * each test gets its own FullPageBrowser from the field.
 */
package com.welnera.comm

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import cn.pedant.SweetAlert.SweetAlertDialog
import com.welnera.TestSite
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.net.FullPageBrowser
import com.welnera.comm.utils.DateUtils
import com.welnera.comm.view.Msg
import com.welnera.comm.view.OptDlg
import com.welnera.comm.view.SimpleSpinner
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommTest {
    private val act = TestSite.launch(FullPageBrowser::class.java)

    /**
     * Returns an empty string when f succeeds and otherwise the exception's message, so each
     * router error can be compared as text.
     */
    private fun error(f: () -> Unit) = try { f(); "" } catch (e: Exception) { e.message }

    @Test
    fun routersStartActivitiesAndFunctionsOrSayWhy() {
        var got: Intent? = null
        // The callback receives the result intent once receiveResult feeds RESULT_OK back for the
        // started activity.
        ActRouter.startActForResult(act, "comm.web", { _, data -> got = data!! })
        val started = shadowOf(act).nextStartedActivityForResult
        assertEquals(FullPageBrowser::class.java.name, started.intent.component!!.className)
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("r", "1"))
        assertEquals("1", got!!.getStringExtra("r"))
        // A two-part name such as bbs.forum maps to com.welnera.bbs.Forum. An unknown module or
        // activity gives one shared message, and a three-part name is rejected by its length.
        ActRouter.start(act, "bbs.forum")
        assertEquals("com.welnera.bbs.Forum", shadowOf(act).nextStartedActivity.component!!.className)
        assertEquals("要启动的模块不存在", error { ActRouter.start(act, "bbs.none") })
        assertEquals("要启动的模块不存在", error { ActRouter.start(act, "shop.web") })
        assertEquals("参数必须长度为2", error { ActRouter.start(act, "comm.net.web") })

        val fr = FunRouter(act)
        // Function names need exactly three dot-separated parts. The message then differs
        // depending on whether the whole name, the class or the method is missing.
        assertEquals("调用函数的名称长度必须为3", error { fr.start("comm.Cookies") })
        assertEquals("您要调用的函数shop.a.b不存在", error { fr.start("shop.a.b") })
        assertEquals("Pay模拟不存在", error { fr.start("comm.Pay.x") })
        assertEquals("您要调用的函数x不存在", error { fr.start("comm.Cookies.x") })
    }

    @Test
    fun actCollectorClosesExitsAndBaseActivityShowsFromAnyThread() {
        // Back on a second activity finishes only that activity, and the first one stays open.
        val second = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        second.onKeyCodeBack()
        assertTrue(second.isFinishing)
        assertFalse(act.isFinishing)

        // toast is long by default and short when false is passed.
        act.toast("long")
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        act.toast("short", false)
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)

        var confirmed = false
        // showErr and showConfirm are called from a plain thread that is then joined. Idling the
        // main looper shows both dialogs with the confirm one last, and pressing its button runs
        // the callback.
        Thread { act.showErr("e1"); act.showConfirm("c1") { confirmed = true } }.apply { start(); join() }
        TestSite.idle()
        assertEquals("c1", TestSite.alert().titleText)
        TestSite.confirm()
        assertTrue(confirmed)

        // exit asks for confirmation, and confirming it both finishes the activity and kills the
        // process, which ShadowProcess records.
        ActCollector(act).exit()
        assertEquals("确认退出WelneraAPP吗？", TestSite.alert().titleText)
        TestSite.confirm()
        assertTrue(act.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun dialogsShowEachKindAndAnswer() {
        val types = mapOf<String, (Msg) -> Unit>(
            "warn" to { it.warn("w") }, "err" to { it.err("e") }, "progress" to { it.progress("p") },
            "normal" to { it.normal("n") }, "succ" to { it.succ("s") })
        // Each kind is shown through a new Msg, and the dialog it opened is kept for the checks
        // below.
        val shown = types.mapValues { (_, show) -> show(Msg(act)); TestSite.alert() }
        // A message's timer closes that message, not a later one from the same Msg.
        val same = Msg(act)
        same.normal("n2")
        val first = TestSite.alert()
        same.progress("p2")
        val later = TestSite.alert()
        assertEquals(SweetAlertDialog.WARNING_TYPE, shown["warn"]!!.alertType)
        assertEquals(SweetAlertDialog.ERROR_TYPE, shown["err"]!!.alertType)
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, shown["progress"]!!.alertType)
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, shown["succ"]!!.alertType)
        // After three seconds the normal and success dialogs have closed themselves, while the
        // error dialog and the later progress dialog are still showing. first has closed while
        // later stays open.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(shown["normal"]!!.isShowing || shown["succ"]!!.isShowing)
        assertTrue(shown["err"]!!.isShowing && later.isShowing)
        assertFalse(first.isShowing)

        // OptDlg adds a cancel row after the items. Clicking an item passes its TextView to the
        // callback and closes the dialog.
        val opt = OptDlg(act)
        var picked = ""
        opt.addItem("拍照") { picked = it.text.toString() }
        opt.show()
        val wrap = opt.findViewById<LinearLayout>(R.id.comm_dlg_wrap)
        assertEquals("取消", (wrap.getChildAt(wrap.childCount - 1) as TextView).text)
        (wrap.getChildAt(0) as TextView).performClick()
        assertEquals("拍照", picked)
        assertFalse(opt.isShowing)

        val spinner = Spinner(act)
        act.setContentView(spinner)
        val simple = SimpleSpinner(act, spinner)
        simple.adapterData(arrayOf("a", "b"))
        // The selection is only reported once the main looper runs, so the looper is idled before
        // mSelected is read.
        spinner.setSelection(1)
        ShadowLooper.idleMainLooper()
        assertEquals("b", simple.mSelected)

        var date = ""
        // The month is passed on as given, so updateDate(2024, 1, 2) reaches the callback as
        // 2024-1-2, with nothing added to the month.
        DateUtils(act).date { y, m, d -> date = "$y-$m-$d" }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2024, 1, 2)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestSite.idle()
        assertEquals("2024-1-2", date)
        DateUtils(act).time { h, m -> date = "$h:$m" }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // Hour and minute arrive without padding, so 9 and 30 give 9:30.
            updateTime(9, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        TestSite.idle()
        assertEquals("9:30", date)
    }
}
