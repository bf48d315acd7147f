/*
 * Moves a touched view with the finger inside its container's bounds, and treats a small total
 * movement as a click. Down records the start point and the finger's offset from the view's
 * corner. Move re-lays the view using that offset. Up may fire a click and then always calls the
 * container's end hook. Each event overwrites the shared view and event fields before its handler
 * runs.
 */
package com.welnera.lib.view

import android.view.MotionEvent
import android.view.View
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.Screen
import kotlin.math.abs

class DragListener(mAct: BaseActivity, private val mParent: DragContainer) : View.OnTouchListener {
    private lateinit var mView: View
    private lateinit var mEvent: MotionEvent
    private var mOriginalX = 0f
    private var mOriginalY = 0f
    private var mDistanceX = 0f
    private var mDistanceY = 0f
    private val mScreenUtils = Screen(mAct)

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        mView = v
        mEvent = event
        when (event.action) {
            MotionEvent.ACTION_DOWN -> onTouchDown()
            MotionEvent.ACTION_MOVE -> onTouchMove()
            MotionEvent.ACTION_UP -> onTouchUp()
        }
        // Returning true consumes every event, so the move and up events keep arriving.
        return true
    }

    private fun onTouchDown() {
        mOriginalX = mEvent.rawX
        mOriginalY = mEvent.rawY
        // This offset stays fixed for the drag, so the view's corner keeps the same distance from
        // the finger.
        mDistanceX = mEvent.rawX - mView.left
        mDistanceY = mEvent.rawY - mView.top
    }

    private fun onTouchMove() {
        val rectangle = mParent.bounds()
        var left = (mEvent.rawX - mDistanceX).toInt()
        var top = (mEvent.rawY - mDistanceY).toInt()
        var right = left + mView.width
        var bottom = top + mView.height
        // Each clamp moves both edges so the size is kept; e.g. left -20, bounds x 0, width 100
        // gives left 0, right 100.
        if (left < rectangle.x) {
            left = rectangle.x
            right = left + mView.width
        }
        if (top < rectangle.y) {
            top = rectangle.y
            bottom = top + mView.height
        }
        if (right > rectangle.x + rectangle.width) {
            right = rectangle.x + rectangle.width
            left = right - mView.width
        }
        if (bottom > rectangle.y + rectangle.height) {
            bottom = rectangle.y + rectangle.height
            top = bottom - mView.height
        }
        mView.layout(left, top, right, bottom)
    }

    private fun onTouchUp() {
        if (isClick()) {
            mView.performClick()
        }
        mParent.onDragEnd(mView, mEvent)
    }

    private fun isClick(): Boolean {
        // The view counts as clicked if it moved less than 5 dp on each axis from the down point.
        val distance: Float = mScreenUtils.dp2Px(5f).toFloat()
        return abs(mEvent.rawX - mOriginalX) < distance && abs(mEvent.rawY - mOriginalY) < distance
    }
}
