/*
 * Holds a print send's required data plus optional format, mode, status-check flag, timeout and
 * callbacks.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * complete is typed Any since it receives either the SendResult or the failure object.
 */
open class SendPrintDataOptions(
	/** 打印数据 */
	@JsonNotNull
	open var data: Any,
	/** 数据格式 */
	open var format: String? = null,
	/**
	* 模式: control(一票一控), normal_status(有状态), normal(无状态)
	*/
	open var mode: String? = null,
	/** 前置状态检查 */
	open var checkStatusBefore: Boolean? = null,
	/** 超时时间(ms) */
	open var timeout: Number? = null,
	/** 成功回调 */
	open var success: ((result: SendResult) -> Unit)? = null,
	/** 失败回调 */
	open var fail: ((error: ItmiaoPrinterFail) -> Unit)? = null,
	/** 完成回调 */
	open var complete: ((result: Any) -> Unit)? = null
) : UTSObject()
