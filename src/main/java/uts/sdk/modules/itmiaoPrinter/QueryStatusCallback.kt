/*
 * Declares the callback pair that a status query reports through.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSJSONObject

interface QueryStatusCallback {
	fun onSuccess(statusMap: UTSJSONObject)
	fun onFail(errCode: Int, errMsg: String)
}
