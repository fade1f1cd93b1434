/*
 * The UTSJSONObject counterpart of DiscoveryOptions, with the same fields, where onDeviceFound and
 * the result callbacks are untyped UTSCallbacks rather than function types.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DiscoveryOptionsJSONObject : UTSJSONObject() {
    open var mode: String? = null
    open var namePrefixes: UTSArray<String>? = null
    open var timeout: Number? = null
    open var onDeviceFound: UTSCallback? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
