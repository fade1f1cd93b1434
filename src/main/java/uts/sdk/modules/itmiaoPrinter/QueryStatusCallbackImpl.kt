/*
 * Routes a status-query outcome to the caller's QueryStatusOptions callbacks, building a
 * PrinterStatus on success or an ItmiaoPrinterFail on failure.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSJSONObject

open class QueryStatusCallbackImpl : QueryStatusCallback {
	open lateinit var options: QueryStatusOptions

	constructor(options: QueryStatusOptions) {
		this.options = options
	}

	/**
	 * Casts each map value to its field type, so a value of another type throws before any
	 * callback runs.
	 */
	override fun onSuccess(statusMap: UTSJSONObject) {
		val result = PrinterStatus(
			statusMap.get("statusByte") as Number?,
			statusMap.get("outOfPaper") as Boolean?,
			statusMap.get("coverOpen") as Boolean?,
			statusMap.get("overheated") as Boolean?,
			statusMap.get("printing") as Boolean?,
			statusMap.get("model") as String?,
			statusMap.get("raw") as String?
		)
		options.success?.invoke(result)
		options.complete?.invoke(result)
	}

	override fun onFail(errCode: Int, errMsg: String) {
		val fail = ItmiaoPrinterFailImpl(errCode)
		fail.errMsg = errMsg
		options.fail?.invoke(fail)
		options.complete?.invoke(fail)
	}
}
