package com.welnera.comm.base

// 初始化基类
interface BaseInit {
    /**
     * Does nothing by default; implementers receive the first activity created.
     */
    fun start(act: BaseActivity){
        // app 初始化 override this
    }
}
