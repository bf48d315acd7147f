/*
 * Gives a drag area rectangle and an end-of-drag hook that by default does nothing.
 */
package com.welnera.lib.view

import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.solver.widgets.Rectangle

interface DragContainer {
    fun bounds(): Rectangle
    fun onDragEnd(v: View, event: MotionEvent){

    }
}
