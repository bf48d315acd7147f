/*
 * Shows a fingerprint prompt and keeps a FingerprintManager scan running only while the dialog is
 * resumed. Callers must call setCipher and setFinger before it resumes, because onResume passes
 * the cipher to authenticate and the lateinit fields throw if unset. Each start makes a new
 * CancellationSignal, which stopListening cancels and clears on pause or on the cancel button. The
 * shared mIsSelfCancelled flag on the finger object tells whether the dialog itself ended the
 * scan.
 */
package com.welnera.comm.finger

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.CancellationSignal
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.welnera.comm.R

import javax.crypto.Cipher

class FingerprintDialog : DialogFragment() {
	private lateinit var mCipher: Cipher
	fun setCipher(cipher: Cipher) {
		mCipher = cipher
	}

	private lateinit var mFinger: FingerPrint
	fun setFinger(finger: FingerPrint) {
		mFinger = finger
	}

	private lateinit var mFingerprintManager: FingerprintManager
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		mFingerprintManager = context!!.getSystemService(FingerprintManager::class.java)
	}

	private lateinit var mErrorMsg: TextView
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.comm_dialog_finger, container, false)
		mErrorMsg = view.findViewById(R.id.error_msg)
		view.findViewById<TextView>(R.id.cancel).setOnClickListener {
			stopListening()
			dismiss()
		}
		// initSize uses window!!, so the dialog's window must already exist when the view is
		// created.
		initSize()
		return view
	}

	private fun initSize() {
		dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		dialog?.window?.decorView?.setBackgroundColor(Color.WHITE)

		val window = dialog?.window
		val lp = window!!.attributes
		lp.width = WindowManager.LayoutParams.MATCH_PARENT
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT
		lp.gravity = Gravity.CENTER
		dialog?.window?.attributes = lp
	}

	override fun onResume() {
		super.onResume()
		startListening(mCipher)
	}

	override fun onPause() {
		super.onPause()
		stopListening()
	}

	private var mCancellationSignal: CancellationSignal? = null
	private fun startListening(cipher: Cipher?) {
		// A cancelled signal stays cancelled, so each start needs a new one.
		mCancellationSignal = CancellationSignal()
		mFinger.mIsSelfCancelled = false
		mFingerprintManager.authenticate(FingerprintManager.CryptoObject(cipher!!), mCancellationSignal,
				0, FingerprintCallback, null)
	}

	private fun stopListening() {
		// Runs only while a scan is pending, so the cancel button followed by onPause cancels only
		// once.
		mCancellationSignal?.let {
			it.cancel()
			mCancellationSignal = null
			mFinger.mIsSelfCancelled = true
		}
	}

}
