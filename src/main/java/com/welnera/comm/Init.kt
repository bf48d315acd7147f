/*
 * Registers the comm module's screens with ActRouter and its function handler with FunRouter. It
 * then serves calls such as "comm.Cookies.Read" by branching on the sub-module and function names
 * that FunRouter stored.
 */
package com.welnera.comm

import android.content.Intent

import com.welnera.comm.base.BaseActivity
import com.welnera.comm.base.BaseInit
import com.welnera.comm.net.Cookies
import com.welnera.comm.net.WechatShare

/*
 * 初始化此模块路由信息，每个模块都得有
 */
class Init : BaseInit {

  override fun start(act: BaseActivity) {
    super.start(act)

    val actsMap = mapOf(
      "web" to "net.FullPageBrowser"
      , "qrCodeScan" to "test.QRCode"
    )

    ActRouter.initActs("comm", actsMap)

    // The bound reference ties the "comm" entry to this Init instance's funRouter.
    FunRouter(act).initFun("comm", this::funRouter)
  }

  // 当前模块函数调用路由表，所有函数都通过此方法调取
  // 格式： module.subModule.functioName
  // 注意：此方法一般放到模块初始化文件中封装，里面再根据子模块名称调用各自相关实际函数
  private fun funRouter(
      funRouter: FunRouter
      , act: BaseActivity
      , intent: Intent?
  ): Any {
    val subModule = funRouter.subModule
    val fn = funRouter.funName
    // Matching is case-sensitive, and any sub-module other than Share or Cookies throws.
    val res = when (subModule) {
      "Share" -> share(fn, act, intent)
      "Cookies" -> cookies(fn, act, intent)
      else -> throw Exception("${subModule}模拟不存在")
    }

    return res
  }

  @Throws(Exception::class)
  private fun share(name: String, act: BaseActivity, intent: Intent?): Any {
    return when (name) {
      "Wechat" -> WechatShare(act).share(intent!!)
      else -> throw  Exception("您要调用的函数${name}不存在")
    }
  }

  @Throws(Exception::class)
  private fun cookies(name: String, act: BaseActivity, intent: Intent?): Any {
    val cookies = Cookies(act)

    return when (name) {
      "Read" -> cookies.fromSp()
      "ToStr" -> cookies.toStr()
      "FromJS" -> cookies.let {
        // FromJS loads cookies from the intent, then writes them to each store in this order. The
        // let block returns toGlobalData's result.
        it.fromJS(intent)
        it.toSp()
        it.toWebView()
        it.toGlobalData()
      }
      "ToWebView" -> cookies.toWebView()
      "toGlobalData" -> cookies.toGlobalData()
      else -> throw Exception("您要调用的函数${name}不存在")
    }
  }
}
