/*
 * Keeps a table of activity keys for each module and turns a "module.key" string into an explicit
 * Intent. The Intent's component is the app id plus a class name built from the package prefix,
 * the module name and the table entry. A module must call initActs before start or
 * startActForResult can reach its screens.
 */
package com.welnera.comm

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.data.GlobalData
import com.welnera.comm.utils.FragX

/*
 * 所有activity的路由信息在这里集中管理
 *
 * 本APP中的路由是通过根据传递过来的参数直接计算出目标 Activity 的绝对路径实现
 * 实现方式伪代码: "bbs.forum" -> app_pkgPrefix + "." + "bbs" + "." + mActsMap["bbs"]["forum"]
 */
object ActRouter {

  //key为模块名，value为Map<activity的key, activity的实际名称>
  private var mActsMap = mutableMapOf<String, Map<String, String>>()

  // 初始化模块的路由信息
  // acts格式如下：
  //  {
  //    要跳转到的key: 目标activity的类名
  //  }
  //
  // 注: 每个 act 都放到各子模块里，由 comm 模块统一写到总路由表中
  fun initActs(moduleName: String, actsMap: Map<String, String>) {
    // Registering the same module again replaces its whole map rather than merging the two.
    mActsMap.put(moduleName, actsMap)
  }

  @Throws(Exception::class)
  fun start(mAct: BaseActivity, actTo: String, bundle: Bundle = Bundle()) {
    mAct.startActivity(genIntent(actTo, bundle))
  }

  @Throws(Exception::class)
  fun startActForResult(
      actFrom: BaseActivity
      , actTo: String
      , cb: (Int?, Intent?) -> Any
      , bundle: Bundle = Bundle()
  ) {
    val intent = genIntent(actTo, bundle)

    // The built intent and the callback are both handed to FragX.
    FragX(actFrom).reqResult(intent, cb)
  }

  @Throws(Exception::class)
  private fun genIntent(actTo: String, bundle: Bundle): Intent {
    val clsName = genCls(actTo)

    return Intent().let {
      it.component = ComponentName(GlobalData.get("app_id"), clsName)
      it.putExtras(bundle)
    }
  }

  // @return: app_pkgPrefix + ".bbs.Forum"
  @Throws(Exception::class)
  private fun genCls(actTo: String): String {
    val arr = actTo.split(".")

    // For example, "bbs.forum" splits into two parts and passes, while "bbs" or "a.b.c" throw.
    if (arr.size != 2) {
      throw Exception("参数必须长度为2")
    }

    val module = arr[0]
    val actKey = arr[1]
    val errMsg = "要启动的模块不存在"

    // An unknown module and an unknown key throw the same message.
    if (!mActsMap.containsKey(module)) throw Exception(errMsg)

    val acts = mActsMap[module]

    if (!acts!!.containsKey(actKey)) throw Exception(errMsg)

    // With the bbs table, "bbs.forum" becomes prefix + ".bbs.Forum". Comm's entry
    // "net.FullPageBrowser" yields a deeper path.
    return "${GlobalData.get("app_pkgPrefix")}.$module.${acts[actKey]}"
  }
}
