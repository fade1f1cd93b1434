/*
 * Turns a print send's outcome into SendPrintDataOptions callbacks. On success it builds a
 * SendResult, logs the mode, capability flags, prior status and byte count, then calls success and
 * complete. On failure it logs an error and passes an ItmiaoPrinterFail to fail and complete.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.console

open class SendCallbackImpl : SendCallback {
	open lateinit var options: SendPrintDataOptions

	constructor(options: SendPrintDataOptions) {
		this.options = options
	}

	override fun onSuccess(
		bytesSent: Int,
		ackResponse: String?,
		effectiveMode: String,
		supportsControl: Boolean,
		supportsStatusQuery: Boolean,
		statusBefore: String?
	) {
		val result = SendResult(
			bytesSent,
			ackResponse,
			effectiveMode,
			supportsControl,
			supportsStatusQuery,
			statusBefore
		)
		// 结构化日志：一目了然看清最终走了哪条分支、响应了什么
		console.log("===== sendPrintData 结果 =====")
		console.log("  effectiveMode=$effectiveMode (control=一票一控, normal_status=状态前置检查, normal=纯发送)")
		console.log("  能力探测: supportsControl=$supportsControl, supportsStatusQuery=$supportsStatusQuery")
		console.log("  发送前状态: ${statusBefore ?: "未检测（非 normal_status 模式）"}")
		// ackResponse is left out of the line when it is null, so 12 bytes with no ack logs "
		// bytesSent=12".
		val logLine = "  bytesSent=$bytesSent" + (if (ackResponse != null) ", ackResponse=$ackResponse" else "")
		console.log(logLine)
		options.success?.invoke(result)
		options.complete?.invoke(result)
	}

	override fun onFail(errCode: Int, errMsg: String) {
		console.error("sendPrintData 失败: errCode=$errCode, errMsg=$errMsg")
		val fail = ItmiaoPrinterFailImpl(errCode)
		fail.errMsg = errMsg
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
	}
}
