/*
 * A typed discovery request: optional mode, name prefixes and timeout, an onDeviceFound listener
 * that DiscoveryCallbackImpl calls once per new address, and success, fail and complete callbacks.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class DiscoveryOptions (

    open var mode: String? = null,

    open var namePrefixes: UTSArray<String>? = null,

    open var timeout: Number? = null,

    open var onDeviceFound: ((PrinterDevice) -> Unit)? = null,

    open var success: ((DiscoveryResult) -> Unit)? = null,

    open var fail: ((ItmiaoPrinterFail) -> Unit)? = null,

    open var complete: ((Any) -> Unit)? = null,

): UTSObject()
