/*
 * Declares the success and failure callbacks that a print send reports through.
 */
package uts.sdk.modules.itmiaoPrinter

interface SendCallback {
	fun onSuccess(
		bytesSent: Int,
		ackResponse: String?,
		effectiveMode: String,
		supportsControl: Boolean,
		supportsStatusQuery: Boolean,
		statusBefore: String?
	)
	fun onFail(errCode: Int, errMsg: String)
}
