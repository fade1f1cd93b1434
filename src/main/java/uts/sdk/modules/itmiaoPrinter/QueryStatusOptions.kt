/*
 * Collects a status query's type, timeout and callbacks, all defaulting to null; complete is typed
 * Any because it receives either the PrinterStatus or the failure.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSObject

open class QueryStatusOptions (
	/** 状态查询类型 */
	open var type: String? = null,
	/** 超时时间(ms) */
	open var timeout: Number? = null,
	/** 成功回调 */
	open var success: ((result: PrinterStatus) -> Unit)? = null,
	/** 失败回调 */
	open var fail: ((error: ItmiaoPrinterFail) -> Unit)? = null,
	/** 完成回调 */
	open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
