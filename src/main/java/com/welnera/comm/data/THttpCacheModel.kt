/*
 * Record bound to table t_httpcache, with fileName as its key column.
 */
package com.welnera.comm.data

import com.welnera.comm.base.BaseActivity

// 用来做http请求本地缓存
class THttpCacheModel(mAct: BaseActivity): MRecord(mAct) {
    init {
        setDatas("t_httpcache","fileName,query","size,timestamp")
        mKey = "fileName"
    }
}
