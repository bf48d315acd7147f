/*
 * Callback that receives a scanned code as a string.
 */
package com.welnera.comm.qrcode

interface QrCodeScanDelegate {
    fun qrCodeGet(code: String)
}
