package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 连接选项
 */
open class ConnectOptions(
	@JsonNotNull
	open var device: PrinterDevice,
	open var mode: String? = null,
	open var timeout: Number? = null,
	open var success: ((res: ConnectResult) -> Unit)? = null,
	open var fail: ((err: ItmiaoPrinterFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
