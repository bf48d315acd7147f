/*
 * Stores the latest angle from OrientationEventListener, 0 until the first event, for
 * getOrientation to return later.
 */
package com.welnera.comm.media

import android.view.OrientationEventListener

import com.welnera.comm.base.BaseActivity

class MyOrientationListener(private val mAct: BaseActivity) : OrientationEventListener(mAct) {
	private var orientation: Int = 0
	override fun onOrientationChanged(orientation: Int) {
		this.orientation = orientation
	}

	fun getOrientation(): Int {
		return orientation
	}
}
