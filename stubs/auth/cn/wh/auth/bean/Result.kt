// Stand-in for the identity sign-in SDK's answer (see cn.wh.auth.WAuthService).
package cn.wh.auth.bean

class Result(val resultCode: String, val resultDesc: String, val resultData: ResultData) {
    class ResultData(val idCardAuthData: String)
}
