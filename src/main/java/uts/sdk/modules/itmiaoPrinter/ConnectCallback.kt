/*
 * Receives a connection attempt's result: device id and mode, or error code and message.
 */
package uts.sdk.modules.itmiaoPrinter

/**
 * 连接回调
 */
interface ConnectCallback {
    fun onSuccess(deviceId: String, connectedMode: String)
    fun onFail(errCode: Int, errMsg: String)
}
