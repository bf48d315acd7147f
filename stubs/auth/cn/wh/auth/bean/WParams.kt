// Stand-in for the identity sign-in SDK's request parameters (see cn.wh.auth.WAuthService).
package cn.wh.auth.bean

class WParams(val orgId: String, val appId: String, val bizSeq: String, val mode: Int)
