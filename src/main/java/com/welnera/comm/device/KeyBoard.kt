/*
 * Hides the soft keyboard for the activity given at construction by asking the input method
 * service to close it for the window's decor view.
 */
package com.welnera.comm.device

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.welnera.comm.base.BaseActivity

/*
    software keyboard manager
*/

class KeyBoard {
    private val mAct : BaseActivity

    /*
        hide the soft keyboard
    */
    fun hide() {
        val imm = mAct.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null when the window has no decor view yet, and the hide request
        // is then skipped.
        val decorView = mAct.window.peekDecorView()
        if (null != decorView) {
            imm.hideSoftInputFromWindow(decorView.windowToken, 0)
        }
    }

    constructor(mAct: BaseActivity) {
        this.mAct = mAct
    }
}
