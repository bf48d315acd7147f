/*
 * Converts sp and dp to pixels with the activity's display metrics and reports the screen size
 * from system resources.
 */
package com.welnera.comm.utils

import android.content.res.Resources
import android.util.TypedValue
import com.welnera.comm.base.BaseActivity

class Screen(act: BaseActivity) {

    private val mAct: BaseActivity
    init {
        mAct = act
    }


    fun sp2Px(spValue: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, spValue, mAct.resources.displayMetrics
        ).toInt()
    }

    fun widthPx() = Resources.getSystem().displayMetrics.widthPixels
    fun heightPx() = Resources.getSystem().displayMetrics.heightPixels

    fun dp2Px(dipValue: Float): Int {
        val scale: Float = mAct.resources.displayMetrics.density
        // Adding 0.5 rounds to nearest: 10dp at density 2.75 gives 28, while sp2Px truncates.
        return (dipValue * scale + 0.5f).toInt()
    }
}
