/*
 * A typed init request: an optional debug flag and preferred mode, with success receiving an
 * InitResult and fail an ItmiaoPrinterFail.
 */
package uts.sdk.modules.itmiaoPrinter

import io.dcloud.uts.UTSObject

open class InitOptions (

    open var debug: Boolean? = null,

    open var preferredMode: String? = null,

    open var success: ((InitResult) -> Unit)? = null,

    open var fail: ((ItmiaoPrinterFail) -> Unit)? = null,

    open var complete: ((Any) -> Unit)? = null,

): UTSObject()
