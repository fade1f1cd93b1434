/*
 * A typed disconnect request: an optional device id plus callbacks. success takes no argument,
 * fail gets an ItmiaoPrinterFail and complete gets Any.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSObject

open class DisconnectOptions (

    open var deviceId: String? = null,

    open var success: (() -> Unit)? = null,

    open var fail: ((ItmiaoPrinterFail) -> Unit)? = null,

    open var complete: ((Any) -> Unit)? = null,

): UTSObject()
