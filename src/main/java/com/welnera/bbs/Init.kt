/*
 * Registers the bbs module's screens so ActRouter can resolve "bbs.forum" to Forum and "bbs.index"
 * to BbsIndex.
 */
package com.welnera.bbs

import com.welnera.comm.ActRouter
import com.welnera.comm.base.BaseActivity
import com.welnera.comm.base.BaseInit

/*
 * 初始化此模块路由信息，每个模块都得有
 */
class Init : BaseInit {

  override fun start(act: BaseActivity) {
    super.start(act)

    val actsMap = mapOf(
        "forum" to "Forum"
        , "index" to "BbsIndex"
    )

    ActRouter.initActs("bbs", actsMap)
  }

}
