/*
 * Exercises device helpers under Robolectric: fingerprint and biometric checks, the older
 * fingerprint dialog, notifications, keyboard hiding, full-screen window flags, dp and sp
 * conversion, the Db demo screen and the Dync drag layout. Every fingerprint outcome goes through
 * one FaceIDDelegate, which appends "success:message" to a shared results list. Assertions
 * therefore compare the whole ordered list, and the list is cleared between phases. The
 * FingerprintManager shadow is extracted once and toggled between start calls, so the order of the
 * setters and the starts decides which message each start reports.
 */
package com.welnera.comm.finger

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.welnera.TestSite
import com.welnera.comm.R
import com.welnera.comm.device.KeyBoard
import com.welnera.comm.net.FullPageBrowser
import com.welnera.comm.test.Db
import com.welnera.comm.utils.FullScreen
import com.welnera.comm.utils.Screen
import com.welnera.comm.utils.SendNotification
import com.welnera.lib.view.FlowLayout
import com.welnera.test.Dync
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own launched
     * activity and an empty results list.
     */
    private val act = TestSite.launch(FullPageBrowser::class.java)
    private val results = mutableListOf<String>()
    /**
     * An empty message still leaves the colon, so a failure without text is recorded as "false:".
     */
    private val delegate = object : FaceIDDelegate {
        override fun faceIDResult(suc: Boolean, msg: String) { results.add("$suc:$msg") }
    }
    /**
     * Every FingerPrint built from act sees setter changes made here from that point on, which is
     * why each start below reflects only the setters called before it.
     */
    private val fm = Shadow.extract<ShadowFingerprintManager>(act.getSystemService(FingerprintManager::class.java))

    @Test
    fun fingerprintSupportChecksAndPromptResults() {
        // Traced against the assertion below: with nothing enrolled, the first start reports the
        // add-a-fingerprint message. Once fingerprints are enrolled but no hardware is detected,
        // the second reports no support. With hardware present but the keyguard not secure, the
        // third reports the lock-screen message.
        FingerPrint(act).start(delegate)
        fm.setHasEnrolledFingerprints(true)
        fm.setIsHardwareDetected(false)
        FingerPrint(act).start(delegate)
        fm.setIsHardwareDetected(true)
        FingerPrint(act).start(delegate)
        assertEquals(listOf("false:您需要至少添加一个指纹", "false:您的手机不支持指纹功能", "false:请您先设置锁屏并添加指纹"), results)
        results.clear()

        // A secure keyguard, together with the enrolled fingerprints and detected hardware set
        // above, lets start get past the checks to a BiometricPrompt session that the shadow can
        // drive.
        shadowOf(act.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        val finger = FingerPrint(act)
        finger.start(delegate)
        // The failed attempt records "false:" with no text. The help call records "false:" plus
        // its text. The success records "true:". idle runs the posted callbacks so the entries
        // land in this order.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        TestSite.idle()
        BiometricCallback.onAuthenticationHelp(1, "按紧一些")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        TestSite.idle()
        // A second start on the same FingerPrint opens a new session, and the lockout error's text
        // comes back as the message.
        finger.start(delegate)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "锁定")
        TestSite.idle()
        // A user cancel on FingerNew yields two entries in this order: the user-cancel message,
        // then the "Authentication canceled" error that arrives after idle.
        FingerNew(act, finger).apply { start(); FingerNew.UserCancelled(this).onClick(null, 0) }
        TestSite.idle()
        assertEquals(listOf("false:", "false:按紧一些", "true:", "false:锁定", "false:您取消指纹/面部验证", "false:Authentication canceled"), results)

        results.clear()
        // Without the fingerprint service in the base context, start reports the same no-support
        // message as undetected hardware.
        Shadow.extract<ShadowContextImpl>(act.baseContext).removeSystemService(Context.FINGERPRINT_SERVICE)
        FingerPrint(act).start(delegate)
        assertEquals(listOf("false:您的手机不支持指纹功能"), results)
    }

    @Test
    fun olderFingerprintDialogReportsAndCancels() {
        // start first so this FingerPrint has the delegate; clear then drops whatever the support
        // check reported.
        val finger = FingerPrint(act)
        finger.start(delegate)
        results.clear()
        // Robolectric has no Android key store: FingerOld stops at its key step.
        assertTrue(runCatching { FingerOld(act, finger).start() }.exceptionOrNull() is RuntimeException)
        // This cipher comes from a plain generated AES key, so the dialog can be driven directly
        // even though FingerOld cannot reach this point under Robolectric.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding").apply { init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey()) }
        val dlg = FingerprintDialog().apply { setCipher(cipher); setFinger(finger) }
        dlg.show(act.supportFragmentManager, "FingerPrintDialog")
        TestSite.idle()
        // A failure followed by a success adds "false:" then "true:" through the dialog's
        // callbacks.
        fm.authenticationFails()
        fm.authenticationSucceeds()
        TestSite.idle()
        // The cancel button marks the FingerPrint as self-cancelled. After that, the CANCELED
        // error adds nothing to results, while the LOCKOUT error still adds its text, as the final
        // list shows.
        dlg.requireView().findViewById<TextView>(R.id.cancel).performClick()
        assertTrue(finger.mIsSelfCancelled)
        FingerprintCallback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "取消")
        FingerprintCallback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "锁定")
        assertEquals(listOf("false:", "true:", "false:锁定"), results)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun notificationKeyboardFullScreenAndScreen() {
        // The test expects exactly one posted notification, with the given title and content, the
        // app logo as its small icon, and a content intent that reopens FullPageBrowser.
        SendNotification(act).apply { mTitle = "标题"; mContent = "内容" }.start()
        val n = shadowOf(act.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("标题", shadowOf(n).contentTitle)
        assertEquals("内容", shadowOf(n).contentText)
        assertEquals(R.mipmap.comm_logo_alpha, n.smallIcon.resId)
        assertEquals(FullPageBrowser::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        val imm = act.getSystemService(InputMethodManager::class.java)
        // The soft input is shown first so that hide has visible input to clear.
        imm.showSoftInput(act.window.decorView, 0)
        KeyBoard(act).hide()
        assertFalse(shadowOf(imm).isSoftInputVisible)

        // start makes the status bar transparent and sets the layout-fullscreen flag.
        // setStatusTextColor(false) then leaves systemUiVisibility at 0.
        FullScreen(act).start()
        assertEquals(Color.TRANSPARENT, act.window.statusBarColor)
        assertTrue(act.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
        FullScreen(act).setStatusTextColor(false)
        assertEquals(0, act.window.decorView.systemUiVisibility)

        // At xhdpi the density is 2, so 10.3 gives 20.6. dp2Px returns 21, so it rounds, while
        // sp2Px returns 20, so it drops the fraction.
        assertEquals(21, Screen(act).dp2Px(10.3f))
        assertEquals(20, Screen(act).sp2Px(10.3f))
    }

    @Test
    fun dbScreenRunsItsStatements() {
        val db = TestSite.launch(Db::class.java)
        val input = db.findViewById<EditText>(R.id.txtInput)
        // press puts text in the input and then clicks the button. Leaving out the text keeps what
        // the input already holds.
        fun press(id: Int, text: String = input.text.toString()) { input.setText(text); db.findViewById<Button>(id).performClick() }
        // Traced: create t.db, create table notes, insert n1 and n2. The query then lists rows as
        // "id*name" lines, with ids 1 and 2 in insert order. After n1 is deleted, only "2*n2" is
        // left.
        press(R.id.btnCreateDb, "t.db")
        press(R.id.btnCreateTable, "notes")
        press(R.id.btnInsert, "n1")
        press(R.id.btnInsert, "n2")
        press(R.id.btnQuery)
        assertEquals("1*n1\n2*n2\n", db.findViewById<EditText>(R.id.txtMult).text.toString())
        press(R.id.btnDel, "n1")
        press(R.id.btnQuery)
        assertEquals("2*n2\n", db.findViewById<EditText>(R.id.txtMult).text.toString())

        // The first edit press writes a non-empty init.db. After that file is deleted, a second
        // press does not bring it back.
        press(R.id.btnEdit)
        val initDb = db.getDatabasePath("init.db")
        assertTrue(initDb.length() > 0)
        initDb.delete()
        press(R.id.btnEdit)
        assertFalse(initDb.exists())
    }

    @Test
    fun dyncAddsDeletesAndDragsItems() {
        val dync = TestSite.launch(Dync::class.java)
        val layout = dync.findViewById<FlowLayout>(R.id.ll_outer)
        // Four clicks add four items labelled "1" to "4". Each item is a RelativeLayout holding an
        // EditText at index 0 and, at index 1, a RelativeLayout whose first TextView deletes the
        // item.
        repeat(4) { dync.findViewById<Button>(R.id.button).performClick(); TestSite.idle() }
        val items = (0 until layout.childCount).map { layout.getChildAt(it) as RelativeLayout }
        assertEquals(listOf("1", "2", "3", "4"), items.map { (it.getChildAt(0) as EditText).text.toString() })
        val box = items[0].getChildAt(0) as EditText
        assertEquals(InputType.TYPE_CLASS_TEXT, box.inputType and InputType.TYPE_MASK_CLASS)
        ((items[3].getChildAt(1) as RelativeLayout).getChildAt(0) as TextView).performClick()
        assertEquals(3, layout.childCount)

        var clicked = false
        items[0].setOnClickListener { clicked = true }
        // w is the distance the final assertion expects between the left edges of neighbouring
        // items.
        val w = layout.mItemWidth + 10
        // Pressed as a finger does: through the window, at the item's centre.
        val pos = IntArray(2).also { items[0].getLocationInWindow(it) }
        val x = pos[0] + layout.mItemWidth / 2f
        val y = pos[1] + layout.mItemWidth / 2f
        fun touch(action: Int, dx: Float) = dync.dispatchTouchEvent(
            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x + dx, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        // A one-pixel move between DOWN and UP still counts as a click.
        touch(MotionEvent.ACTION_UP, 1f)
        assertTrue(clicked)
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Dragging item 0 right by 2w moves it to the third slot and shifts the other two left,
        // giving lefts of 2w, 0 and w.
        touch(MotionEvent.ACTION_MOVE, 2f * w)
        touch(MotionEvent.ACTION_UP, 2f * w)
        assertEquals(listOf(2 * w, 0, w), items.take(3).map { it.left })
    }
}
