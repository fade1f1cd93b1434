/*
 * Mirrors SendPrintDataOptions as a UTSJSONObject, with callbacks held as UTSCallback instead of
 * Kotlin function types.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SendPrintDataOptionsJSONObject : UTSJSONObject() {
	/**
	 * Because data is lateinit, reading it before assignment throws.
	 */
	open lateinit var data: Any
	open var format: String? = null
	open var mode: String? = null
	open var checkStatusBefore: Boolean? = null
	open var timeout: Number? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
