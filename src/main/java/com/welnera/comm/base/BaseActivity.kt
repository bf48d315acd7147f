/*
 * Base activity that adds each instance to an ActCollector in onCreate and removes it in
 * onDestroy. On the first onCreate in the process it runs the GlobalData init handlers, and it
 * sends the back key to an overridable hook.
 */
package com.welnera.comm.base

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.welnera.comm.ActCollector
import com.welnera.comm.data.GlobalData
import com.welnera.comm.view.Msg

open class BaseActivity : AppCompatActivity(){
    companion object {
        /**
         * Shared by every subclass and instance, so initAll runs at most once per process; it is
         * set before initAll is called.
         */
        private var mFunRouterInited = false
    }

    protected var mActs = ActCollector(this)

    private fun funRouterInit(){
        // 单例模式 全局初始化
        if( !mFunRouterInited ){
            mFunRouterInited = true
            GlobalData.initAll(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        this.mActs.add()

        this.funRouterInit()
    }
    override fun onDestroy() {
        this.mActs.remove()
        super.onDestroy()
    }
    /**
     * Always returns true, so each key counts as handled; BACK reaches only onKeyCodeBack and
     * never super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onKeyCodeBack()
        } else {
            super.onKeyDown(keyCode, event)
        }
        return true
    }

    open fun showErr(msg:String){
        val msgs = Msg(this)
        this.runOnUiThread {
            msgs.err(msg)
        }
    }

    open fun showConfirm(msg:String,cb:()->Unit){
        val msgs = Msg(this)
        this.runOnUiThread{
            msgs.confirm(msg,cb)
        }
    }

    open fun onKeyCodeBack(){
        this.mActs.pageBack()
    }

    fun toast(msg: String, longTime: Boolean = true){
        if(longTime){
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }else if(!longTime){
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
