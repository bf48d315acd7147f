/*
 * Callback through which asynchronous features return a result string and status code.
 */
package com.welnera.comm.net

interface AppFunDelegate {

    fun appFunResult(str: String, code: Int)

}
