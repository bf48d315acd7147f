/*
 * Wraps a Spinner so callers can fill it from a string array and read the current choice as plain
 * text through mSelected. The selection listener is attached in init, so mSelected follows the
 * selection from construction onward. adapterData can be called at any time and also applies mTip
 * as the prompt.
 */
package com.welnera.comm.view

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.welnera.comm.R
import com.welnera.comm.base.BaseActivity

class SimpleSpinner(private val mAct: BaseActivity, private val mSpinner: Spinner) {
    //提示
    var mTip = "请选择..."
    /**
     * Text of the selected row, or empty when nothing is selected.
     */
    var mSelected = ""

    init {
        startListen()
    }

    /**
     * Each string becomes one row, using the comm_spinner_item layout. Set mTip before calling
     * this, because the prompt copies it here.
     */
    fun adapterData(d: Array<String>){
        //设置adapter
        mSpinner.adapter =
            ArrayAdapter(
                mAct.applicationContext, R.layout.comm_spinner_item, d
            )

        //默认提示文本
        mSpinner.prompt = mTip
    }

    //****************
    //    监听事件
    //****************
    private fun startListen(){
        mSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                view?.run {
                    // Reads the text from the row view, so the root of comm_spinner_item must be a
                    // TextView. A null view leaves the previous value in place.
                    mSelected = (view as TextView).text.toString()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                mSelected = ""
            }
        }
    }
}
