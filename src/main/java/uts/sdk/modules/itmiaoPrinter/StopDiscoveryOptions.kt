package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSObject

/**
 * 停止蓝牙发现请求参数。
 */
open class StopDiscoveryOptions(
        var success : (() -> Unit)? = null,
        var fail : ((ItmiaoPrinterFail) -> Unit)? = null,
        var complete : ((Any) -> Unit)? = null
) : UTSObject()
