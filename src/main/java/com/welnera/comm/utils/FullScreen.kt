/*
 * Lets an activity's content draw under a transparent status bar: newVersion clears the
 * translucent flag, sets the layout-stable, layout-fullscreen and light-status-bar visibility
 * flags and lets the window paint bar backgrounds, then start makes the bar colour transparent.
 */
package com.welnera.comm.utils

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.welnera.comm.base.BaseActivity

class FullScreen(activity: BaseActivity) {

    private val mActivity = activity
    fun start(light: Boolean = false) {

        newVersion(light)

        // 最后将状态栏设为透明
        mActivity.window.statusBarColor = Color.TRANSPARENT
    }

    private fun newVersion(light: Boolean) {
        val decorView = mActivity.window.decorView
        mActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The light status bar flag makes the status bar icons dark, while LAYOUT_STABLE and
        // LAYOUT_FULLSCREEN place the content under the bar.
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // A transparent statusBarColor only takes effect with this flag set and
        // FLAG_TRANSLUCENT_STATUS cleared.
        mActivity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    private fun kitKat() {
        mActivity.window.let {
            val lps = it.attributes
            lps.flags = lps.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            it.attributes = lps
        }
    }

    private fun addMarginTop() {
        val content = mActivity.window.findViewById<ViewGroup>(android.R.id.content)
        val viewGroup = content.getChildAt(0)
        if (MARGIN_ADDED_TAG == viewGroup.tag)
            return

        val lp = viewGroup.layoutParams as FrameLayout.LayoutParams
        lp.topMargin += getStatusBarHeight(mActivity.applicationContext)
        viewGroup.layoutParams = lp

        viewGroup.tag = MARGIN_ADDED_TAG
    }

    /**
     * Reads the platform status_bar_height dimen and returns 0 if the resource id cannot be found.
     */
    private fun getStatusBarHeight(context: Context): Int {
        val resId =  context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0)
            context.resources.getDimensionPixelSize(resId)
        else 0
    }

    fun setStatusTextColor(isGray: Boolean) {
        if (isGray)
            // Assigns rather than ORs, so the layout flags set by start are replaced as well;
            // false clears every flag.
            mActivity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else
            mActivity.window.decorView.systemUiVisibility = 0
    }

    companion object {
        private val MARGIN_ADDED_TAG = "marginAdded"
    }

}
