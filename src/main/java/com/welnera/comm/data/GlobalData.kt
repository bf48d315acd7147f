/*
 * Process-wide store of string pairs and BaseInit handlers; handlers must be added before the
 * first BaseActivity.onCreate, since initAll is called only from there, once.
 */
package com.welnera.comm.data

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.base.BaseInit

/*
* 对外的全局数据
* */
object GlobalData {
    private val mData = LinkedHashMap<String,String>()

    private val mInitHandles : MutableSet<BaseInit> = mutableSetOf()

    fun addInitHandle(h:BaseInit){
        mInitHandles.add(h)
    }
    fun initAll(act: BaseActivity){
        for (init in mInitHandles){
            init.start(act)
        }
    }

    fun set(k:String, v:String){
        mData[k] = v
    }

    fun get(k:String, v:String = ""):String{
        return mData[k] ?: v
    }
}
