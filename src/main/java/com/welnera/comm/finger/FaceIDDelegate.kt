/*
 * Receives each outcome of a check as a success flag and a message, which is empty on success.
 */
package com.welnera.comm.finger

interface FaceIDDelegate {
    fun faceIDResult(suc: Boolean, msg: String)
}
