/*
 * Holds connect settings as a UTSJSONObject. Reading device before it is set throws because it is
 * lateinit, and the callbacks are untyped UTSCallbacks.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ConnectOptionsJSONObject : UTSJSONObject() {
    open lateinit var device: PrinterDevice
    open var mode: String? = null
    open var timeout: Number? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
