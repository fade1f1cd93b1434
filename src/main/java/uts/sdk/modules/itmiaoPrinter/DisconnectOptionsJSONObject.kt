/*
 * Has the same disconnect fields as DisconnectOptions, but on a UTSJSONObject, where each callback
 * is an untyped UTSCallback instead of a typed function.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DisconnectOptionsJSONObject : UTSJSONObject() {
    open var deviceId: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
