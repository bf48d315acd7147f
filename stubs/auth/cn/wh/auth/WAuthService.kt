// Stand-in for the identity sign-in SDK (cn.wh.auth), which no registry here serves. It has only
// the members AppFun.govAuth calls and always answers that the service is not available here;
// only a test may set another answer through sTestResult.
package cn.wh.auth

import android.app.Activity
import cn.wh.auth.bean.Result
import cn.wh.auth.bean.WParams

class WAuthService(private val mActivity: Activity, private val mParams: WParams) {
    companion object {
        var sTestResult: Result? = null
    }

    fun getAuthResult(cb: (Result) -> Unit) {
        cb(sTestResult ?: Result("E0000001", "实名认证服务在此不可用", Result.ResultData("")))
    }
}
