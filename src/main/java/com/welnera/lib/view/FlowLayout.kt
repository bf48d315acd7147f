/*
 * Arranges children in a grid of square cells, mCols per row, and reorders them by drag. The list
 * mViews holds children in grid order, and childLayout derives a cell from an index. Reordering
 * therefore rewrites that list and re-lays the views in between. When a drag ends, the drop point
 * is mapped to a cell index. initItemWidth needs maxWidth from a measure pass.
 */
package com.welnera.lib.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.solver.widgets.Rectangle
import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.utils.Screen

class FlowLayout(context: Context, attrs: AttributeSet?)
    : ViewGroup(context, attrs), DragContainer {
    private val mAct: BaseActivity
    private var maxWidth = 0
        private lateinit var mScreenUtils: Screen
    private var mCols = 3
    var mItemWidth: Int = 0
    private var mColSpace: Int = 0
    private var mRowSpace: Int = 0
    private val mViews = ArrayList<View>()

    init {
        mAct = context as BaseActivity
        mScreenUtils = Screen(mAct)
        val array = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout)
        // Columns default to 2 when unset; spacings are read as dp and converted to pixels.
        mCols = array.getInt(R.styleable.FlowLayout_cols, 2)
        mColSpace = mScreenUtils.dp2Px(array.getInt(R.styleable.FlowLayout_colSpace, 10).toFloat())
        mRowSpace = mScreenUtils.dp2Px(array.getInt(R.styleable.FlowLayout_rowSpace, 10).toFloat())
        array.recycle()

        Log.e("FlowLayout", "constructor")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(maxWidth, genTotalHeight())
    }

    /**
     * Only this overload appends to mViews, and that order decides each child's cell.
     */
    override fun addView(child: View) {
        mViews.add(child)
        super.addView(child)
    }

    fun initItemWidth() {
        if (mItemWidth == 0) {
            // Set once while it is 0; e.g. width 330, no padding, 3 columns, 15 px spacing gives
            // (330-30)/3 = 100.
            mItemWidth = (maxWidth - paddingLeft - paddingRight - mColSpace * (mCols - 1)) / mCols
        }
    }

    /**
     * Counts rows of square cells; e.g. 7 children, 3 columns, mItemWidth 100, mRowSpace 10 gives
     * 110*3 + paddingTop.
     */
    private fun genTotalHeight(): Int = if (childCount == 0) {
        paddingTop
    } else {
        val child = mViews[childCount - 1]
        child.measure(0, 0)
        (mItemWidth + mRowSpace) * ((childCount - 1) / mCols + 1) + paddingTop
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) return
        // Only the last child is placed here; the other children keep positions from earlier
        // layouts.
        childLayout(childCount - 1)
    }

    override fun removeView(view: View?) {
        super.removeView(view)
        // After the list entry is removed, each later view moves back one cell.
        val idx = findViewIdx(view!!)
        if (idx >= 0) {
            mViews.removeAt(idx)
            for (i in idx until mViews.size) {
                childLayout(mViews[i], i)
            }
        }
    }

    private fun moveToHead(idxFrom: Int, idxTo: Int) {
        // Ascending order reads each slot before the previous move overwrites it.
        for (idx in idxFrom..idxTo) {
            childLayout(mViews[idx], idx - 1)
        }
    }

    private fun moveToTail(idxFrom: Int, idxTo: Int) {
        // Descending order shifts views one cell later without overwriting any view not yet moved.
        for (idx in idxTo downTo idxFrom) {
            childLayout(mViews[idx], idx + 1)
        }
    }

    private fun childLayout(idx: Int) {
        val child = mViews[idx]
        // Column is idx % mCols and row is idx / mCols; e.g. idx 4 with 3 columns is row 1, column
        // 1.
        val left = paddingLeft + (mItemWidth + mColSpace) * (idx % mCols)
        val top = paddingTop + (mItemWidth + mRowSpace) * (idx / mCols)
        child.layout(left, top, left + mItemWidth, top + mItemWidth)
    }

    private fun childLayout(v: View, idx: Int) {
        val left = paddingLeft + (mItemWidth + mColSpace) * (idx % mCols)
        val top = paddingTop + (mItemWidth + mRowSpace) * (idx / mCols)
        v.layout(left, top, left + mItemWidth, top + mItemWidth)
        // Also stores v in its new slot, keeping mViews in grid order.
        mViews[idx] = v
    }

    /**
     * The drag area is the padded interior, given in this layout's own coordinates.
     */
    override fun bounds(): Rectangle {
        val rc = Rectangle()
        rc.x = paddingLeft
        rc.y = paddingTop
        rc.width = width - paddingLeft - paddingRight
        rc.height = height - paddingTop - paddingBottom
        return rc
    }

    override
    fun onDragEnd(v: View, event: MotionEvent) {
        val idx = findViewIdx(v)
        val pos = IntArray(2).also { getLocationOnScreen(it) }
        // Finger offset from this layout's corner, divided by cell plus spacing; e.g. x offset 230
        // with 110 gives column 2.
        val colNew = (((event.rawX - pos[0] - paddingLeft) / (mItemWidth + mColSpace)).toInt()) % mCols
        val rowNew = (((event.rawY - pos[1] - paddingTop) / (mItemWidth + mRowSpace)).toInt())
        val idxNew = colNew + rowNew * mCols
        // A drop beyond the last child, or on its own cell, snaps the view back to its old cell.
        if (idxNew != idx && idxNew < mViews.size) {
            changeViewPos(v, idx, idxNew)
        } else {
            childLayout(idx)
        }
    }

    private fun findViewIdx(v: View): Int {
        for ((i, child) in mViews.withIndex()) {
            if (v == child) return i
        }
        return -1
    }

    private fun changeViewPos(v: View, idx: Int, idxNew: Int) {
        // When v moves later, the views between shift one cell earlier; otherwise they shift one
        // cell later; then v fills the target.
        if (idxNew > idx) moveToHead(idx + 1, idxNew)
        else moveToTail(idxNew, idx - 1)
        childLayout(v, idxNew)
    }
}
