/*
 * The UTSJSONObject form of InitOptions: it has the same debug and preferredMode fields, but its
 * callbacks are untyped UTSCallbacks.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InitOptionsJSONObject : UTSJSONObject() {
    open var debug: Boolean? = null
    open var preferredMode: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
