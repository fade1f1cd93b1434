/*
 * Forwards connection outcomes to the callbacks held in ConnectOptions. On success it builds a
 * ConnectResult, and on failure an ItmiaoPrinterFailImpl that carries the message. In both cases
 * complete receives that same object after success or fail, and any callback left null is skipped.
 */
package uts.sdk.modules.itmiaoPrinter

/**
 * 连接回调实现，将结果转发给 ConnectOptions 中的回调
 */
open class ConnectCallbackImpl(options: ConnectOptions) : ConnectCallback {
    open lateinit var options: ConnectOptions

    init {
        this.options = options
    }

    override fun onSuccess(deviceId: String, connectedMode: String) {
        val result = ConnectResult(deviceId = deviceId, connectedMode = connectedMode)
        options.success?.invoke(result)
        options.complete?.invoke(result)
    }

    override fun onFail(errCode: Int, errMsg: String) {
        val failObj = ItmiaoPrinterFailImpl(errCode = errCode)
        failObj.errMsg = errMsg
        options.fail?.invoke(failObj)
        options.complete?.invoke(failObj)
    }
}
