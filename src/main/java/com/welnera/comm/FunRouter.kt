/*
 * Dispatches "module.subModule.function" strings to a handler registered for each module in a
 * shared companion map. Before invoking the handler, start stores the second and third parts on
 * this instance, and the handler reads them back.
 */
package com.welnera.comm

import android.content.Intent

import com.welnera.comm.base.BaseActivity

/*
 * 函数路由，保存所有要在各个模块间调取的函数的相关信息
 */
class FunRouter(private val mAct: BaseActivity) {
  lateinit var subModule: String
    private set

  lateinit var funName: String
    private set

  fun initFun(k: String, f: (FunRouter, BaseActivity, Intent?) -> Any) {
    sModuleMap.put(k, f)
  }

  fun start(funStr: String, intent: Intent? = null): Any {
    val arr = funStr.split(Regex("\\."))

    if (arr.size != 3) {
      throw Exception("调用函数的名称长度必须为3")
    }

    val module = arr[0]
    // These must be assigned before the handler runs, because lateinit properties throw if they
    // are read while unassigned.
    subModule = arr[1]
    funName = arr[2]
    val errMsg = "您要调用的函数${funStr}不存在"

    if (!sModuleMap.containsKey(module)) throw Exception(errMsg)

    // The handler's return value is passed back to the caller unchanged.
    val res = sModuleMap[module]!!.invoke(this, mAct, intent)

    return res
  }

  companion object {
    // < 模块名
    //   , (at.子模块名.函数名, context, intent) -> Any>
    val sModuleMap: MutableMap<String, (FunRouter, BaseActivity, Intent?) -> Any> = mutableMapOf()
  }
}
