/*
 * Covers the scan screen with four translucent black strips around a centred square that is 80% of
 * the shorter side of mask_ct, and places the hint text just below that square. start reads the
 * container's measured size, so it must run after layout; before that width and height are 0 and
 * every size works out to 0.
 */
package com.welnera.comm.qrcode

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.Screen

/**
 * 画扫描框蒙版
 */
class DrawMask(private val mAct: BaseActivity) {
    // 蒙版 view
    private var mMaskCt : FrameLayout = mAct.findViewById(R.id.mask_ct)
    // 扫描区域提示文字
    private val mTxtScanTip : TextView = mAct.findViewById(R.id.txt_scan_tip)

    fun start() {
        val screen = Screen(mAct)

        // view 本身的大小
        val vW = mMaskCt.width
        val vH = mMaskCt.height
        // Worked example: a 1080×1920 container gives vMini 1080, a 864-pixel square, marLeft 108
        // and marTop 528.
        val vMini = if (vW > vH) vH.toDouble() else vW.toDouble()

        // 扫描框大小
        val fW = vMini * 0.8
        val fH = fW

        // 扫描框的 top 和 left
        val widthFrame = fW.toInt()
        val heightFrame = fH.toInt()
        val marLeft = (vW - widthFrame) / 2
        val marTop = (vH - heightFrame) / 2

        // One LayoutParams object is changed between the four addMask calls, each time setting the
        // height, width and top or left margin for that strip.
        val lp = LinearLayout.LayoutParams(0, 0)
        // 顶部蒙版
        lp.height = marTop
        lp.width = vW
        lp.setMargins(0, 0, 0, 0)
        addMask(lp)
        // 底部蒙版
        lp.setMargins(0, marTop + heightFrame, 0, 0)
        addMask(lp)
        // 左边蒙版
        lp.width = marLeft
        lp.height = heightFrame
        lp.setMargins(0, marTop, 0, 0)
        addMask(lp)
        // 右边蒙版
        lp.setMargins(marLeft + widthFrame, marTop, 0, 0)
        addMask(lp)

        // 提示文字
        val tipParams = FrameLayout.LayoutParams(vW, screen.sp2Px(39f))
        // The hint sits 20 pixels below the bottom edge of the square and spans the full container
        // width.
        tipParams.setMargins(0, marTop + heightFrame + 20, 0, 0)
        mTxtScanTip.layoutParams = tipParams
    }

    private fun addMask(lp: LinearLayout.LayoutParams) {
        val view = View(mAct)
        // Alpha 60 out of 255 gives a light black tint over the camera preview.
        view.setBackgroundColor(Color.argb(60, 0, 0, 0))
        view.layoutParams = lp
        mAct.findViewById<FrameLayout>(R.id.mask_ct).addView(view)
    }
}
